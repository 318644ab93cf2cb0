package qa.ctrl.sms;

import android.content.Context;
import android.content.Intent;

public class Util {
    /**
     * Action of the logging broadcasts that MainActivity shows. It is not "qa.ctrl.sms", which
     * RebootReceiver answers by starting the service.
     */
    public static final String LOGGING_ACTION = "qa.ctrl.sms.LOGGING";
    public static final String EXTRA_MESSAGE = "message";

    public static void broadcastForLogging(Context context, String message) {
        Intent intent = new Intent(LOGGING_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
