/*
 * Stand-in for the phone's radio: a Robolectric shadow of SmsManager, named in
 * robolectric.properties. Robolectric has no telephony service, so this gives the default manager
 * a subscription id of its own, lets the real divideMessage split the text, checks a message as
 * SmsManager does, and fires each sent PendingIntent it is handed with a result code: RESULT_OK
 * unless a test's own call sets another.
 */
package qa.ctrl.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SmsManager.class)
public class ShadowRadio {
    /** The result code that each sent part reports. */
    public static volatile int resultCode = Activity.RESULT_OK;
    /** Every message the radio took, as "destination [part, part…]". */
    public static final List<String> sent = new CopyOnWriteArrayList<>();

    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }

    @Implementation
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) throws PendingIntent.CanceledException {
        if (TextUtils.isEmpty(destinationAddress)) {
            throw new IllegalArgumentException("Invalid destinationAddress");
        }
        if (parts == null || parts.isEmpty() || TextUtils.isEmpty(parts.get(0))) {
            throw new IllegalArgumentException("Invalid message body");
        }
        sent.add(destinationAddress + " " + parts);
        for (PendingIntent sentIntent : sentIntents) {
            if (sentIntent != null) {
                sentIntent.send(resultCode);
            }
        }
    }
}
