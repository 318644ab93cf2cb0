/*
 * Runs the gateway end to end under Robolectric, with a JDK HttpServer on localhost:3030 playing
 * the API. The server records every call's method, URI, Authorization header, body and arrival
 * time, and it answers fetches from a queue the test fills. Each test starts the app through
 * GatewayRun and pumps the main looper until a condition holds. It then checks the recorded calls,
 * ShadowRadio's sent list and the notification. Setup resets ShadowRadio's static state, and
 * teardown destroys the service before the server stops.
 */
package qa.ctrl.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** The gateway at work, run through GatewayRun against an API server inside the test. */
@RunWith(RobolectricTestRunner.class)
public class SMSGatewayTest {
    /**
     * Compared as one whole string with the received URI, so any change in the order or encoding
     * of the service's parameters fails the fetch test.
     */
    private static final String FETCH_QUERY = "to[$regex]=974&to[$options]=1&sent[$ne]=true&attemptCount[$not][$gte]=10"
            + "&$select[createdAt]=1&$select[to]=1&$select[message]=1&=&$sort[createdAt]=-1&$limit=10";
    /**
     * A page with total 0 and empty data, served whenever fetchAnswers has run out.
     */
    private static final String EMPTY = page();

    /**
     * at is wall-clock milliseconds on arrival; the timing assertions subtract these values.
     */
    record Call(String method, String uri, String authorization, String body, long at) {
    }

    private final GatewayRun host = new GatewayRun();
    /**
     * Written by the server's handler thread while the test thread reads it, hence a copy-on-write
     * list.
     */
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    /** Answers to the fetches in turn, "500" for a server error; then EMPTY. */
    private final Queue<String> fetchAnswers = new ConcurrentLinkedQueue<>();
    /**
     * Set by the test thread and read by the server thread; it is the status of every PATCH
     * answer.
     */
    private volatile int patchStatus = 200;
    private HttpServer server;

    @Before
    public void startApi() throws Exception {
        // These statics outlive a test within the JVM, so each test starts from RESULT_OK and an
        // empty sent list.
        ShadowRadio.resultCode = Activity.RESULT_OK;
        ShadowRadio.sent.clear();
        // Fixed port, so the app has to be pointed at this address for any call to be recorded;
        // creating the server fails if the port is taken. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 3030), 0);
        server.createContext("/sms", exchange -> {
            String method = exchange.getRequestMethod();
            // Recorded before the answer is written, so a test waiting on calls sees the call even
            // if answering it fails.
            calls.add(new Call(method, exchange.getRequestURI().toString(), exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), System.currentTimeMillis()));
            // A GET takes the next queued answer and a PATCH gets "{}". For example, with the
            // queue holding EMPTY then "500", the first GET gets 200 with an empty page, the
            // second gets 500, and the third gets 200 with EMPTY again.
            String answer = method.equals("GET") ? fetchAnswers.poll() : "{}";
            answer = answer == null ? EMPTY : answer;
            int status = method.equals("GET") ? (answer.equals("500") ? 500 : 200) : patchStatus;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        host.stop();
        server.stop(0);
    }

    /**
     * total always equals the number of requests; page() with no arguments yields a total of 0 and
     * an empty data array.
     */
    private static String page(String... requests) {
        return "{\"total\":" + requests.length + ",\"limit\":10,\"skip\":0,\"data\":[" + String.join(",", requests) + "]}";
    }

    /**
     * Values are spliced in raw, so a message must not contain quotes or backslashes.
     */
    private static String request(String id, String to, String message) {
        return "{\"_id\":\"" + id + "\",\"to\":\"" + to + "\",\"message\":\"" + message + "\",\"createdAt\":\"2026-12-01T10:00:00.000Z\"}";
    }

    private List<Call> calls(String method) {
        return calls.stream().filter(call -> call.method().equals(method)).collect(Collectors.toList());
    }

    /**
     * The returned time is taken after the service was created and serves as the zero point of the
     * fetch-delay check.
     */
    private long startGateway() throws InterruptedException {
        host.allow(host.launch());
        // Waits up to 5 s for the started service to be created.
        host.runUntil(5000, () -> host.service != null);
        return System.currentTimeMillis();
    }

    private String notificationText() {
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // Reads the first posted notification; this throws if none has been posted.
        return shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void launcherAsksForSendSmsThenStartsTheServiceInTheForegroundAndShowsItsLog() throws Exception {
        MainActivity activity = host.launch();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Before the grant, the activity has asked for no service start.
        assertNull(shadowOf(host.app).peekNextStartedService());

        host.allow(activity);
        TextView log = activity.findViewById(R.id.log);
        // The broadcasts and the service creation only happen while runUntil idles the looper, so
        // the log text is waited for here rather than read at once.
        host.runUntil(5000, () -> log.getText().toString().contains("Starting service"));

        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("SMS Gateway Running", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("channel_01", notification.getChannelId());
        assertEquals(host.app.getString(R.string.app_name),
                host.app.getSystemService(NotificationManager.class).getNotificationChannel("channel_01").getName());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(log.getText().toString().contains("Starting service"));
    }

    @Test
    public void fetchAsksTwoSecondsAfterTheStartForTenUnsentRequestsTo974WithTheToken() throws Exception {
        long started = startGateway();
        host.runUntil(10000, () -> !calls.isEmpty());

        Call fetch = calls.get(0);
        assertEquals("GET", fetch.method());
        assertEquals("/sms?" + FETCH_QUERY, fetch.uri());
        assertEquals(host.app.getString(R.string.sms_api_token), fetch.authorization());
        // 1900 leaves 100 ms of slack below the two seconds in the test's name.
        assertTrue(fetch.at() - started >= 1900);
    }

    @Test
    public void eachRequestIsSentTwoSecondsAfterTheOtherAndReportedOnceEvenInSeveralParts() throws Exception {
        // A 200-character message, which divideMessage splits into parts of 153 and 47 characters.
        String longMessage = "0123456789".repeat(20);
        // The first number has no "+" and the second has one; the expected sent list shows both
        // with "+".
        fetchAnswers.add(page(request("a1", "97455550001", longMessage), request("a2", "+97455550002", "Hi")));
        startGateway();
        // The second GET follows the handling of the first page, so by then both requests have
        // been sent and reported.
        host.runUntil(20000, () -> calls("GET").size() >= 2);

        assertEquals(List.of("+97455550001 [" + longMessage.substring(0, 153) + ", " + longMessage.substring(153) + "]",
                "+97455550002 [Hi]"), ShadowRadio.sent);
        List<Call> patches = calls("PATCH");
        assertEquals(2, patches.size());
        // One PATCH per request, although the long message went out in two parts.
        String sent = "{\"sent\":true,\"$inc\":{\"attemptCount\":1}}";
        assertEquals("/sms/a1 " + sent, patches.get(0).uri() + " " + patches.get(0).body());
        assertEquals("/sms/a2 " + sent, patches.get(1).uri() + " " + patches.get(1).body());
        assertTrue(patches.get(1).at() - patches.get(0).at() >= 1900);
        // After both sends, the notification shows the last recipient.
        assertEquals("To : +97455550002", notificationText());
    }

    @Test
    public void failuresPushTheirReasonAndTheNextRequestFollowsAFailedReport() throws Exception {
        // Every part the radio takes reports radio off, and every PATCH gets a 500 answer.
        ShadowRadio.resultCode = SmsManager.RESULT_ERROR_RADIO_OFF;
        patchStatus = 500;
        // b1 has an empty body, so ShadowRadio throws "Invalid message body" and that text becomes
        // the reason. b2 reaches the radio and fails with RESULT_ERROR_RADIO_OFF. The second PATCH
        // still happens although the first was answered with 500.
        fetchAnswers.add(page(request("b1", "97455550001", ""), request("b2", "97455550002", "Hi")));
        startGateway();
        host.runUntil(10000, () -> calls("PATCH").size() >= 1);
        // Checked between the two reports, while the notification still shows the first failure.
        assertEquals("Invalid message body", notificationText());
        host.runUntil(10000, () -> calls("PATCH").size() >= 2);

        List<Call> patches = calls("PATCH");
        assertEquals("/sms/b1 {\"sent\":false,\"$inc\":{\"attemptCount\":1},\"$push\":{\"failureReasons\":\"Invalid message body\"}}",
                patches.get(0).uri() + " " + patches.get(0).body());
        assertEquals("/sms/b2 {\"sent\":false,\"$inc\":{\"attemptCount\":1},\"$push\":{\"failureReasons\":\"RESULT_ERROR_RADIO_OFF\"}}",
                patches.get(1).uri() + " " + patches.get(1).body());
    }

    @Test
    public void emptyAnswersAndServerErrorsAreFetchedAgainAfter15sUntilTheWatchdogStopsAndRebootReceiverRestarts() throws Exception {
        // One empty page, then ten server errors; any fetch after these gets EMPTY.
        fetchAnswers.add(EMPTY);
        for (int i = 0; i < 10; i++) {
            fetchAnswers.add("500");
        }
        startGateway();
        SMSService first = host.service.get();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Waits up to 90 s until a different SMSService instance is running, meaning the first one
        // was destroyed and started again.
        host.runUntil(90000, () -> host.service != null && host.service.get() != first);
        long restarted = System.currentTimeMillis();

        List<Call> fetches = calls("GET");
        assertTrue(fetches.size() >= 3);
        // 14900 allows 100 ms of slack below the 15 s pause between fetches.
        assertTrue(fetches.get(1).at() - fetches.get(0).at() >= 14900);
        assertTrue(fetches.get(2).at() - fetches.get(1).at() >= 14900);
        assertTrue(restarted - fetches.get(0).at() > 60000);
        // The wake lock taken by the first service is released once that service is destroyed.
        assertFalse(wakeLock.isHeld());
        assertTrue(host.service.get() != first);
    }

    @Test
    public void aBoundClientGetsTheServiceAndLaterBindsGoThroughOnRebind() {
        // Built outside the host, so host.service stays null and teardown leaves this controller
        // alone; it is destroyed here instead.
        ServiceController<SMSService> controller = Robolectric.buildService(SMSService.class).create();
        SMSService service = controller.get();
        Intent intent = new Intent(host.app, SMSService.class);

        assertSame(service, ((SMSService.LocalBinder) service.onBind(intent)).getService());
        // Returning true makes the system call onRebind, not onBind, for later binds.
        assertTrue(service.onUnbind(intent));
        controller.destroy();
    }
}
