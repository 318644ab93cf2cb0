/*
 * Asks the user for SEND_SMS and starts SMSService as a foreground service once it is granted. The
 * start happens either at once in onCreate or later from the permission callback. Each logging
 * broadcast's message is appended to a text view by a receiver that lives from onCreate to
 * onDestroy.
 */
package qa.ctrl.sms;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The launcher: asks for SEND_SMS, starts SMSService once it is granted and shows the service's
 * log lines.
 */
public class MainActivity extends Activity {
    /**
     * Lets onRequestPermissionsResult tell this request's answer apart from any other.
     */
    private static final int SEND_SMS_REQUEST_CODE = 1;

    private TextView logView;

    /**
     * Appends one line per broadcast; a broadcast without the message extra appends the text
     * "null".
     */
    private final BroadcastReceiver loggingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logView.append(intent.getStringExtra(Util.EXTRA_MESSAGE) + "\n");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        logView = findViewById(R.id.log);

        // Registered before the service can be started, so lines the service broadcasts after
        // starting reach the view.
        registerReceiver(loggingReceiver, new IntentFilter(Util.LOGGING_ACTION));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            startSMSService();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, SEND_SMS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults can be empty when the request is cancelled. On a denial the service is not
        // started, and nothing asks again until the activity is created anew.
        if (requestCode == SEND_SMS_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSMSService();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the activity's receiver would leak.
        unregisterReceiver(loggingReceiver);
        super.onDestroy();
    }

    private void startSMSService() {
        // On newer Android this is a foreground start, so the service has to call startForeground
        // soon after it starts.
        ContextCompat.startForegroundService(this, new Intent(this, SMSService.class));
    }
}
