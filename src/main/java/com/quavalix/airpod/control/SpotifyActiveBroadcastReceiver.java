/*
 * Receives broadcasts and only logs each intent's action under an empty tag.
 */
package com.quavalix.airpod.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SpotifyActiveBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("", "########## onReceive: Spotify " + intent.getAction());
    }
}
