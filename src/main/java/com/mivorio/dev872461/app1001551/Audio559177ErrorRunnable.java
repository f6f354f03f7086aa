/*
 * Ends a failed Audio559177 info request: it drops progress dialog 3 and shows a long toast that
 * the track info could not be got.
 */
package com.mivorio.dev872461.app1001551;

import android.widget.Toast;

final class Audio559177ErrorRunnable implements Runnable {

    final Audio559177 outer;

    Audio559177ErrorRunnable(Audio559177 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();


    }



}
