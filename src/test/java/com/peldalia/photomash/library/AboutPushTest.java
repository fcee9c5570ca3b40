/*
 * Robolectric tests that drive the about screen, push registration, push messages and analytics
 * through the real activities and broadcasts. Each test runs tasks inline, starts a
 * RegistrationServer and points the "photomash.c2dm.url" system property at it; tearDown clears
 * the property and stops the server. Results are read back from shared preferences, the
 * notification manager's shadow, the server's recorded forms and log lines under the "photomash"
 * tag.
 */
package com.peldalia.photomash.library;

import static com.peldalia.photomash.library.Screens.cameraScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldalia.photomash.library.activities.About;
import com.peldalia.photomash.library.activities.MainActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import pushserver.RegistrationServer;

/** Jobs 23 and 25 to 27: the about screen, push registration and messages, analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class AboutPushTest {

    private Application app;
    private SharedPreferences prefs;
    private RegistrationServer server;

    @Before
    public void setUp() throws Exception {
        Screens.runTasksInline();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        server = new RegistrationServer(0);
        // A system property is JVM-wide, so tearDown must clear it to keep this address out of
        // later tests.
        System.setProperty("photomash.c2dm.url", server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("photomash.c2dm.url");
        server.stop();
    }

    @Test
    public void aboutShowsTheVersionAndChangesTheSettings() {
        // The About screen is built from the very intent the main screen's about button started,
        // so that intent is tested too.
        ActivityController<MainActivity> main = Screens.start(Screens.launchIntent());
        main.get().findViewById(R.id.aboutButton).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        About about = Robolectric.buildActivity(About.class, open).setup().get();
        // The expected text is the version code this test build reports.
        assertEquals("Photomash version 1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        about.findViewById(R.id.about_push).performClick();
        // One click turns push from its default true to false; idle lets the background commit
        // land before the preference is read.
        Screens.idle();
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_c2dm_enabled), true));

        // The layout choice is committed at once, so its asserts need no idle.
        about.findViewById(R.id.about_alt_layout).performClick();
        assertTrue(prefs.getBoolean("alt-layout", false));
        assertTrue(prefs.getBoolean("user-modified-alt-layout", false));
        Intent restart = shadowOf(about).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(restart, 0).activityInfo.name);
        // The test expects the restart intent to finish the running main screen and start a fresh
        // launcher intent. The new screen then uses the short layout, with the lens view inside a
        // LinearLayout.
        main.newIntent(restart);
        assertTrue(main.get().isFinishing());
        Intent launcher = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        MainActivity again = Screens.start(launcher).get();
        assertTrue(again.findViewById(R.id.lensview).getParent() instanceof LinearLayout);
    }

    /**
     * Imitates the registration answer as a broadcast limited to the app's package and category;
     * idle lets the receiver's background work finish before any assert.
     */
    private void registration(String extra, String value) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName()).putExtra(extra, value);
        app.sendBroadcast(intent);
        Screens.idle();
    }

    private SharedPreferences c2dm() {
        // Registration state lives in its own private preferences file, apart from the default
        // preferences.
        return app.getSharedPreferences("lwc2dmpref", 0);
    }

    @Test
    public void registrationReachesTheServerAndIsRemembered() {
        // With push enabled by default, launching the main screen must start the REGISTER service
        // with the sender extra.
        Screens.start(Screens.launchIntent());
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("push-sender@example.com", register.getStringExtra("sender"));

        // An empty registration id counts as an error answer, so nothing is marked registered.
        registration("registration_id", "");
        assertFalse("an error answer is not remembered", c2dm().getBoolean("c2dmHasBeenRegistered", false));
        registration("registration_id", "device-token-1");
        assertEquals("device-token-1", c2dm().getString("c2dmRegistrationKey", null));
        // Exactly one form reaches the server, carrying the app code, the token and the app's
        // version name.
        assertEquals(1, server.registrations().size());
        Map<String, String> form = server.registrations().get(0);
        assertEquals("pm", form.get("app"));
        assertEquals("device-token-1", form.get("token"));
        assertEquals("1.0", form.get("appVer"));
        assertTrue(c2dm().getBoolean("c2dmHasBeenRegistered", false));

        // A later error answer leaves the stored key untouched.
        registration("error", "SERVICE_NOT_AVAILABLE");
        assertEquals("device-token-1", c2dm().getString("c2dmRegistrationKey", null));

        prefs.edit().putBoolean(app.getString(R.string.pref_c2dm_enabled), false).commit();
        // Cleared first, so the next started service is the new UNREGISTER request and not the
        // earlier REGISTER.
        shadowOf(app).clearStartedServices();
        Screens.start(Screens.launchIntent());
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
        // The unregistered answer names the app's package and removes the stored key.
        registration("unregistered", app.getPackageName());
        assertNull(c2dm().getString("c2dmRegistrationKey", null));
    }

    /**
     * Extras come as alternating keys and values: ("message", "Mash today", "title", "Daily")
     * gives two extras. An odd count throws on the last key. Returns the notification posted under
     * id, or null if none was posted.
     */
    private Notification message(int id, String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        Screens.idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void messagesBecomeNotifications() {
        // A message with a link is posted under id 2 and views that link; a plain message uses id
        // 1 and opens MainActivity with its title.
        Notification link = message(2, "message", "New templates", "link", "http://127.0.0.1/news");
        Intent view = shadowOf(link.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/news"), view.getData());

        Notification plain = message(1, "message", "Mash today", "title", "Daily");
        assertEquals(MainActivity.class.getName(),
                shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Daily", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled first, so a null result means nothing new was posted rather than finding the
        // earlier notification.
        manager.cancelAll();
        // Without a "message" extra nothing is shown, and with push turned off even a full message
        // shows nothing.
        assertNull(message(1, "title", "nothing to show"));
        prefs.edit().putBoolean(app.getString(R.string.pref_c2dm_enabled), false).commit();
        assertNull(message(1, "message", "Mash today"));
    }

    private static boolean logged(String message) {
        // Only whole-message matches under the "photomash" tag count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("photomash")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void screensAndActionsReachAnalytics() {
        ActivityController<About> about = Robolectric.buildActivity(About.class).setup();
        // The session calls are checked through log lines that name the screen's class.
        assertTrue(logged("Flurry session start: About"));
        about.pause().stop();
        assertTrue(logged("Flurry session end: About"));

        MainActivity main = cameraScreen();
        main.findViewById(R.id.trashButton).performClick();
        ((ViewGroup) Screens.popupContent()).getChildAt(2).performClick();
        assertTrue(logged("Flurry event: Button - Open Gallery"));
    }
}
