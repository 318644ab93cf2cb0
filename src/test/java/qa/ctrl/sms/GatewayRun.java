package qa.ctrl.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.net.URL;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs the app with Robolectric as its Android host, against the API that url_sms_api
 * names (the stand-in of stubs/ by default), for -Dgateway.seconds (60 by default):
 * mvn -q test -Dtest=GatewayRun. It does the host's part and no more, and the tests use it too.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRun {
    static {
        try {
            // A phone's HttpURLConnection is OkHttp's, which has PATCH; the JVM's has not.
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadyInstalledInThisJvm) {
            // The factory can be set once per JVM.
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<SMSService> service;

    /** Launches MainActivity as the launcher does. */
    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Grants what the activity asked for, as a user's tap on "Allow" would. */
    void allow(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // All zero: PERMISSION_GRANTED.
        int[] grantResults = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
    }

    /**
     * Keeps the main looper going until done holds or millis have passed: creates the service that
     * the app asked to start, and destroys one that stopped itself.
     */
    void runUntil(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                service = Robolectric.buildService(SMSService.class, started).create().startCommand(0, 1);
            }
            Thread.sleep(20);
        }
    }

    void stop() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void run() throws InterruptedException {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(intent.getStringExtra(Util.EXTRA_MESSAGE));
            }
        }, new IntentFilter(Util.LOGGING_ACTION));
        allow(launch());
        runUntil(Long.getLong("gateway.seconds", 60) * 1000, () -> false);
        stop();
    }
}
