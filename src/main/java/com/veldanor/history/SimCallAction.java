/*
 * Handles "answer" and "end" broadcasts for the telephony call whose id is in the "call" extra,
 * acting through the live SimInCallService and doing nothing when that service or call is missing.
 */
package com.veldanor.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.Call;
import android.telecom.VideoProfile;

public final class SimCallAction extends BroadcastReceiver {
    public void onReceive(Context c, Intent i) {
        SimInCallService s = SimInCallService.live;
        if (s == null) return;
        Call call = s.call(i.getIntExtra("call", -1));
        if (call == null) return;
        // Answer is ignored unless the call is still ringing, so a late broadcast cannot re-answer
        // a call.
        if ("answer".equals(i.getAction()) && call.getState() == Call.STATE_RINGING) {
            call.answer(VideoProfile.STATE_AUDIO_ONLY);
            s.show(call);
        } else if ("end".equals(i.getAction())) {
            // A ringing call is rejected; any other state is disconnected.
            if (call.getState() == Call.STATE_RINGING) call.reject(false, null);
            else call.disconnect();
        }
    }
}
