/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev872461.app1001551;

import android.widget.Toast;

final class Audio559168ErrorRunnable implements Runnable {
    final Audio559168 owner;

    Audio559168ErrorRunnable(Audio559168 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
