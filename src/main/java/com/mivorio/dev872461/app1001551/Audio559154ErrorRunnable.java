/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev872461.app1001551;

import android.widget.Toast;

final class Audio559154ErrorRunnable implements Runnable {
    final Audio559154 owner;

    Audio559154ErrorRunnable(Audio559154 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
