package qa.ctrl.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SMSGatewayTest {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SMSService.class.getName(), started.getComponent().getClassName());
        ServiceController<SMSService> controller = Robolectric.buildService(SMSService.class, started).create();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("SMS Gateway Running", notification.extras.getString(Notification.EXTRA_TITLE));
        controller.destroy();
    }
}
