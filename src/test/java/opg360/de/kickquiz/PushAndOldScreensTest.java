package opg360.de.kickquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import io.elrarel.androidsdk.messaging.ElrarelGcmListenerService;

import opg360.de.kickquiz.activities.fragments.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Push messages and tracking; the older generation of screens around MenuMainActivity. */
public class PushAndOldScreensTest extends AppTest {

    @Test
    public void pushShowsNotificationAndItsTapIsTrackedAndOpensTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, ElrarelGcmListenerService.class).putExtra("from", "100000000001")
                .putExtra("title", "Neues Duell").putExtra("message", "Franz fordert dich heraus")
                .putExtra("message_id", "4711").putExtra("target", "main");
        Robolectric.buildService(ElrarelGcmListenerService.class, push).create().startCommand(0, 1);

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Neues Duell", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Franz fordert dich heraus", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        shown.get(0).contentIntent.send();
        waitFor(() -> server.track.eventNames().contains("ack.4711"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void screenEventsReachTrackingSignedAndAWrongSignatureIsRefused() throws Exception {
        loggedIn("Tracker");
        launchMain();
        waitFor(() -> server.track.eventNames().contains("view.main"));

        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("elrarel.server_url")).openConnection();
        post.setDoOutput(true);
        post.setRequestMethod("POST");
        post.setRequestProperty("Authorization", "0000000000000000000000000000000000000000");
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"event\":\"view.forged\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(401, post.getResponseCode());
        assertFalse(server.track.eventNames().contains("view.forged"));
    }
}
