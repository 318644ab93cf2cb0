/*
 * Answers any broadcast it receives by starting SMSService again in the foreground. This brings
 * the gateway back after the service is destroyed, as the watchdog test checks by waiting for a
 * new service instance.
 */
package qa.ctrl.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Starts SMSService again once it has stopped; SMSService.onDestroy broadcasts to it.
 */
public class RebootReceiver extends BroadcastReceiver {
    private static final String TAG = "tag_" + RebootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Restarting SMSService");

        ContextCompat.startForegroundService(context, new Intent(context, SMSService.class));
    }
}
