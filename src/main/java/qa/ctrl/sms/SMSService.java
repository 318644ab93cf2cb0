/*
 * Runs as a foreground service that polls an HTTP API for pending text messages, sends them one at
 * a time through the phone's SMS stack, and reports each outcome back to the API. Control cycles
 * from fetchSMSRequests, which loads a batch into smsRequests, to handleSMSRequests, which
 * schedules sending the batch head after two seconds, then to sendSMS and the sent-result
 * receiver. The receiver calls updateSMSStatusAndProceed, which drops the head, PATCHes its status
 * and returns to handleSMSRequests; an empty batch triggers a new fetch, and an empty server
 * result polls again after fifteen seconds. A shared last-activity timestamp feeds a watchdog that
 * stops the service when the cycle stalls, and a partial wake lock is held from creation until
 * onDestroy.
 */
package qa.ctrl.sms;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSService extends Service {
    private static final String TAG = "tag_" + SMSService.class.getSimpleName();

    private static final String CHANNEL_ID = "channel_01";
    private static final int NOTIFICATION_ID = 887392923;

    /**
     * Action of the broadcast that sendSMS requests for each message's last part and that the
     * receiver registered in onCreate filters on; both sides must use the same value.
     */
    private final String SMS_SENT_ACTION = "SMS_SENT";

    /**
     * scheduledExecutorService runs the delayed fetches and sends on one background thread, so at
     * most one such task runs at a time; the watchdog has its own thread so a slow task does not
     * delay its check.
     */
    private ScheduledExecutorService scheduledExecutorService, watchdogScheduledExecutorService;
    /**
     * Current batch from the last fetch; element 0 is the request being sent, and it is removed
     * only in updateSMSStatusAndProceed once its result is known.
     */
    private JSONArray smsRequests;

    private NotificationManager mNotificationManager;
    private RequestQueue requestQueue;
    private BroadcastReceiver smsSentReceiver;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Shared by both the GET and the PATCH: a 60000 ms timeout and zero retries, so each request
     * is tried once.
     */
    private final int VOLLEY_REQUEST_TIMEOUT = 60000;
    private final int VOLLEY_RETRY_COUNT = 0;
    /**
     * Wall-clock milliseconds of the last parsed fetch response or queue removal; the watchdog
     * compares the current time against it to detect a stalled cycle.
     */
    private long smsRequestsLastRetrievedOrRemovedTimestamp = 0;

    private PowerManager.WakeLock wakeLock = null;

    private void broadcastForLogging(String message) {
        Util.broadcastForLogging(getApplicationContext(), message);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");

        // Starts the watchdog clock at creation so the first check does not compare against the
        // default 0 and stop the service at once.
        smsRequestsLastRetrievedOrRemovedTimestamp = new Date().getTime();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The notification names CHANNEL_ID, so on O and later the channel created just above must
        // exist before this call.
        startForeground(NOTIFICATION_ID, getNotification());

        Log.i(TAG, "Starting foreground service");
        broadcastForLogging("Starting service");

        startForeground(NOTIFICATION_ID, getNotification());

        // Held until onDestroy so polling and sending keep running while the screen is off.
        acquireWakeLock();

        // Receives one broadcast per message, since sendSMS passes the SMS_SENT_ACTION intent with
        // its last part only. Each broadcast reports the result and advances the queue.
        smsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isSmsSent = false;
                String logMessage;
                String senderErrorMessage = "";

                // The result code is the one the SMS stack set on the sent PendingIntent;
                // RESULT_OK is the only branch counted as sent, and every other code, including
                // unlisted ones, is reported as a failure with its name in senderErrorMessage.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        isSmsSent = true;
                        logMessage = "SMS sent";
                        break;

                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        logMessage = "Failed sending SMS";
                        senderErrorMessage += "RESULT_ERROR_GENERIC_FAILURE";

                        // Extra details are read only for a generic failure; a missing errorCode
                        // extra becomes an empty string, so the text still carries an "extraInfo :
                        // " field.
                        String errorCode = intent.getStringExtra("errorCode");
                        if (errorCode == null) {
                            errorCode = "";
                        }

                        senderErrorMessage += "\n\t  extraInfo : " + errorCode;
                        senderErrorMessage += "\n\t  noDefault : " + intent.getBooleanExtra("noDefault", false);
                        break;

                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        logMessage = "Failed sending SMS";
                        senderErrorMessage += "RESULT_ERROR_NO_SERVICE";
                        break;

                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        logMessage = "Failed sending SMS";
                        senderErrorMessage += "RESULT_ERROR_NULL_PDU";
                        break;

                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        logMessage = "Failed sending SMS";
                        senderErrorMessage += "RESULT_ERROR_RADIO_OFF";
                        break;

                    case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                        logMessage = "Failed sending SMS";
                        senderErrorMessage += "RESULT_ERROR_SHORT_CODE_NOT_ALLOWED";
                        break;

                    case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                        logMessage = "Failed sending SMS";
                        senderErrorMessage += "RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED";
                        break;

                    default:
                        logMessage = "Failed sending SMS";
                        senderErrorMessage += "UNKNOWN";
                        break;
                }

                // On success senderErrorMessage stays empty and is not appended; e.g.
                // RESULT_ERROR_RADIO_OFF logs "Failed sending SMS\n\t RESULT_ERROR_RADIO_OFF".
                if (!isSmsSent) {
                    logMessage += "\n\t " + senderErrorMessage;
                }

                Log.i(TAG, logMessage);

                broadcastForLogging(logMessage);

                // Hands the outcome to the queue step, which removes the head request and, after
                // the status PATCH, moves on to the next one.
                updateSMSStatusAndProceed(isSmsSent, senderErrorMessage);
            }
        };

        registerReceiver(smsSentReceiver, new IntentFilter(SMS_SENT_ACTION));


        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        watchdogScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

        requestQueue = Volley.newRequestQueue(getApplicationContext());

        // Starts the cycle two seconds after creation; every later fetch is triggered from within
        // the cycle itself.
        fetchSMSRequestsAfterDelay(2);

        // Every 5 seconds, after a first 5-second wait, checks how long the timestamp has been
        // still; e.g. last activity at 0 ms and a check at 65000 ms gives 65000 > 60000, so the
        // service stops and onDestroy runs.
        watchdogScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                long diff = new Date().getTime() - smsRequestsLastRetrievedOrRemovedTimestamp;

                if (diff > 60000) {
                    broadcastForLogging("Stopping with the intent to be restarted automatically");
                    Log.i(TAG, "Stopping with the intent to be restarted automatically");
                    stopForeground(true);
                    stopSelf();
                }
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service onStartCommand");

        //START_REDELIVER_INTENT - service will be restarted if killed by the system, and the last intent redelivered.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onBind()");

        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "Service onRebind()");

        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Service onUnbind");

        // Returning true makes Android call onRebind rather than onBind when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "Service onDestroy");

        broadcastForLogging("Stopping service");

        releaseWakeLock();

        // shutdownNow cancels pending delayed fetches and sends so no cycle step runs after
        // teardown; the isTerminated checks in handleSMSRequests and fetchSMSRequestsAfterDelay
        // test this executor.
        scheduledExecutorService.shutdownNow();

        watchdogScheduledExecutorService.shutdownNow();

        requestQueue.stop();

        Intent broadcastIntent;

        // On O and later the broadcast names RebootReceiver explicitly, because implicit
        // broadcasts are not delivered to manifest-declared receivers there; earlier versions send
        // the "qa.ctrl.sms" action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            broadcastIntent = new Intent(this, RebootReceiver.class);
        } else {
            broadcastIntent = new Intent("qa.ctrl.sms");
        }

        sendBroadcast(broadcastIntent);

        // Unregistered last; a sent result arriving after this point is not handled.
        unregisterReceiver(smsSentReceiver);

    }

    public class LocalBinder extends Binder {
        SMSService getService() {
            // Return this instance of SMSService so clients can call its methods
            return SMSService.this;
        }
    }

    /**
     * Builds the ongoing status notification; tapping it opens MainActivity, and statusMessage
     * becomes the content text, such as the current recipient or an error.
     */
    private Notification getNotification(String statusMessage) {
        CharSequence CONTENT_TITLE = "SMS Gateway Running";

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setContentTitle(CONTENT_TITLE)
                .setContentText(statusMessage)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(CONTENT_TITLE)
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }


        return builder.build();
    }

    private Notification getNotification() {
        // The default text is the current date and time in the locale's format, shown at startup.
        return getNotification(DateFormat.getDateTimeInstance().format(new Date()));
    }

    private void sendSMS(String to, String message) {
        Log.i(TAG, "sendSMS : " + to);

        // Adds a leading plus only when the number has none anywhere; e.g. "123" becomes "+123",
        // while a number containing "+" at any position is left unchanged.
        if (!to.contains("+")) {
            to = "+" + to;
        }

        broadcastForLogging("Sending SMS to : " + to);
        // Reusing NOTIFICATION_ID replaces the foreground notification's text with the recipient
        // instead of posting a second notification.
        mNotificationManager.notify(NOTIFICATION_ID, getNotification("To : " + to));

        try {
            SmsManager sms = SmsManager.getDefault();

            PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(SMS_SENT_ACTION), 0);

            // divideMessage splits text too long for one SMS; a short message yields a single
            // part.
            ArrayList<String> messageParts = sms.divideMessage(message);
            int numberOfParts = messageParts.size();

            // Only the last part carries the sent intent, so the sent receiver gets one result per
            // message.
            ArrayList<PendingIntent> sentPendingIntents = new ArrayList<>(numberOfParts);

            // E.g. three parts give [null, null, sentPI], and one part gives [sentPI].
            for (int c = 0; c < numberOfParts; c++) {
                sentPendingIntents.add(c == numberOfParts - 1 ? sentPI : null);
            }

            sms.sendMultipartTextMessage(to, null, messageParts, sentPendingIntents, null);
        } catch (Exception ex) {
            // An exception from the send path is handled like a failed result:
            // updateSMSStatusAndProceed runs directly, so the head is still removed and the cycle
            // continues without any sent broadcast.
            String errorMessage;

            if (ex.getMessage() != null) {
                errorMessage = ex.getMessage();
            } else {
                errorMessage = "Unknown Error";
            }

            Log.e(TAG, errorMessage);

            broadcastForLogging(errorMessage);
            mNotificationManager.notify(NOTIFICATION_ID, getNotification(errorMessage));

            updateSMSStatusAndProceed(false, errorMessage);
        }
    }

    /**
     * Removes element 0 of smsRequests, refreshes the watchdog timestamp, and PATCHes the record
     * at url_sms_api/<_id>; either response, or a JSON error while building the body, continues
     * with handleSMSRequests. Because the head is removed before the PATCH, a failed PATCH still
     * advances the queue. An empty batch makes getJSONObject(0) throw JSONException, which lands
     * in the catch below.
     */
    private void updateSMSStatusAndProceed(final boolean status, final String errorReason) {
        try {
            final JSONObject smsRequest = smsRequests.getJSONObject(0);

            smsRequests.remove(0);
            smsRequestsLastRetrievedOrRemovedTimestamp = new Date().getTime();

            broadcastForLogging("Going to update SMS request status");

            String smsUrl = getString(R.string.url_sms_api) + "/" + smsRequest.getString("_id");

            // Example body for a failure with RESULT_ERROR_NO_SERVICE:
            // {"sent":false,"$inc":{"attemptCount":1},"$push":{"failureReasons":"RESULT_ERROR_NO_SERVICE"}};
            // a success omits $push.
            JSONObject params = new JSONObject();
            params.put("sent", status);

            JSONObject incParams = new JSONObject();
            incParams.put("attemptCount", 1);
            params.put("$inc", incParams);

            if (!status) {
                JSONObject errParams = new JSONObject();
                errParams.put("failureReasons", errorReason);
                params.put("$push", errParams);
            }

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PATCH, smsUrl, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    broadcastForLogging("Updated SMS request status");
                    Log.i(TAG, "Response: " + response.toString());

                    handleSMSRequests();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //This code is executed if there is an error.
                    broadcastForLogging("Error: " + error.toString());
                    error.printStackTrace();
                    handleSMSRequests();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // The token string resource is sent as the Authorization header on every
                    // status update.
                    params.put("Authorization", getString(R.string.sms_api_token));
                    return params;
                }
            };

            jsObjRequest.setShouldRetryServerErrors(false);
            jsObjRequest.setShouldCache(false);
            // One attempt with a 60000 ms timeout; with zero retries the backoff multiplier never
            // applies.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(VOLLEY_REQUEST_TIMEOUT, VOLLEY_RETRY_COUNT, 1.0f));

            requestQueue.add(jsObjRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            handleSMSRequests();
        }
    }

    /**
     * Reads without removing: schedules sending of element 0 two seconds later, or fetches a new
     * batch when the array is empty. The delay spaces consecutive messages two seconds apart. The
     * head stays in place until its sent result arrives, so a second call before that result would
     * schedule the same head twice.
     */
    private void handleSMSRequests() {
        broadcastForLogging("handleSMSRequests: " + smsRequests.length() + " sms requests");

        if (smsRequests.length() == 0) {
            // An empty batch is refetched at once rather than through the delayed scheduler; the
            // HTTP request itself runs on Volley's queue.
            fetchSMSRequests();
        } else {
            try {
                final JSONObject smsRequest = smsRequests.getJSONObject(0);

                if (scheduledExecutorService.isTerminated()) {
                    broadcastForLogging("Terminated; ignoring further requests");
                } else {
                    scheduledExecutorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final String to = smsRequest.getString("to");
                                final String message = smsRequest.getString("message");

                                sendSMS(to, message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handleSMSRequests();
                            }
                        }
                    }, 2, TimeUnit.SECONDS);
                }
            } catch (JSONException e) {
                broadcastForLogging(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs fetchSMSRequests on the scheduler thread after delay seconds; used for the 2-second
     * start and the 15-second waits.
     */
    private void fetchSMSRequestsAfterDelay(int delay) {
        if (scheduledExecutorService.isTerminated()) {
            broadcastForLogging("Terminated; ignoring further fetches");
        } else {
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    fetchSMSRequests();
                }
            }, delay, TimeUnit.SECONDS);
        }
    }

    private void fetchSMSRequests() {
        broadcastForLogging("Going to fetch SMS requests");

        try {
            String countryCode = "974";
            // The query asks for records whose "to" matches the regex "974", not yet sent, and
            // whose attemptCount is not at least 10, selecting createdAt, to and message, newest
            // createdAt first, at most 10. Each status PATCH adds one to attemptCount, which this
            // filter compares against 10.
            String smsUrl = getString(R.string.url_sms_api) + "?to[$regex]=" + countryCode
                    + "&to[$options]=1&sent[$ne]=true&attemptCount[$not][$gte]=10&$select[createdAt]=1&$select[to]=1&$select[message]=1&=&$sort[createdAt]=-1&$limit=10";

            URL url = new URL(smsUrl);
            // Rebuilding through the multi-argument URI constructor percent-encodes characters not
            // allowed in a URI before Volley uses the string.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            smsUrl = uri.toURL().toString();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, smsUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // "total" picks the branch: zero polls again after 15 seconds, while any
                        // other value replaces smsRequests with the "data" array and starts
                        // sending.
                        int totalRequests = response.getInt("total");
                        broadcastForLogging("Total requests: " + totalRequests);
                        Log.i(TAG, response.toString());

                        // Refreshed on every parsed response, including an empty one, so an idle
                        // but reachable server keeps the watchdog from stopping the service.
                        smsRequestsLastRetrievedOrRemovedTimestamp = new Date().getTime();

                        if (totalRequests == 0) {
                            fetchSMSRequestsAfterDelay(15);
                        } else {
                            smsRequests = response.getJSONArray("data");
                            // Logs createdAt of the first element, which under the descending sort
                            // is the newest request.
                            broadcastForLogging(smsRequests.getJSONObject(0).getString("createdAt"));
                            handleSMSRequests();
                        }
                    } catch (JSONException e) {
                        // A parse error here schedules no further fetch; the watchdog then stops
                        // the service once 60 seconds pass without activity.
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //This code is executed if there is an error.
                    broadcastForLogging("Error: " + error.toString());
                    error.printStackTrace();

                    // Network or HTTP errors poll again after fifteen seconds; they do not refresh
                    // the timestamp, so about a minute of consecutive failures lets the watchdog
                    // stop the service.
                    fetchSMSRequestsAfterDelay(15);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Authorization", getString(R.string.sms_api_token));
                    return params;
                }
            };

            jsObjRequest.setShouldRetryServerErrors(false);
            jsObjRequest.setShouldCache(false);
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(VOLLEY_REQUEST_TIMEOUT, VOLLEY_RETRY_COUNT, 1.0f));

            requestQueue.add(jsObjRequest);
        } catch (Exception e) {
            // An exception while building the URL or the request schedules nothing further,
            // leaving the watchdog to end the service.
            broadcastForLogging(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Acquires a partial wake lock with no timeout, keeping the CPU running while the screen may
     * be off; it is released only through releaseWakeLock in onDestroy.
     */
    private void acquireWakeLock() {
        Log.i(TAG, "Acquiring PartialWakeLock");

        try {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();

            if ((wakeLock != null) && (wakeLock.isHeld())) {
                Log.i(TAG, "WakeLock Acquired");
            } else {
                Log.i(TAG, "WakeLock Not Acquired");
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    private void releaseWakeLock() {
        // The isHeld check prevents calling release on a lock that was never acquired or was
        // already released, which would throw.
        if ((wakeLock != null) && (wakeLock.isHeld())) {
            Log.i(TAG, "Releasing WakeLock");
            wakeLock.release();
            Log.i(TAG, "Released WakeLock");
        }
    }
}
