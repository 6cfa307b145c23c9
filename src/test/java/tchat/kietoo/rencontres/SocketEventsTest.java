/*
 * Tests that drive MyService through Socket.IO traffic. Before each test a session and the French
 * language are stored and the service is launched. A second client with its own session then
 * connects to the event server at app_url, port 8333, and emits events. Helpers poll the main
 * looper until a notification or a preference appears, and both sockets are disconnected after
 * each test. The checks cover the socket's lifecycle, the notification content, and which events
 * post nothing.
 */
package tchat.kietoo.rencontres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** MyService started by the launcher with a session; runs under stubs/run, the stand-in event and photo servers. */
@RunWith(RobolectricTestRunner.class)
public class SocketEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    private MyService service;
    private Socket peer;

    @Before
    public void connect() throws Exception {
        prefs.edit().putString("session", "s1").putString("language", "fr").apply();
        service = MyServiceTest.launch();
        IO.Options options = new IO.Options();
        // forceNew gives the peer its own manager instead of sharing one with the service's socket
        // to the same URL.
        options.forceNew = true;
        options.query = "id_session=s2";
        peer = IO.socket("https://www." + app.getString(R.string.app_url) + ":8333", options).connect();
    }

    @After
    public void disconnect() throws Exception {
        peer.disconnect();
        // Closing the service's socket after each test keeps its connection from carrying events
        // into the next test.
        service.monsocket.disconnect();
    }

    /**
     * Reads ClientNode's private socket field by reflection so tests can watch its connected
     * state.
     */
    private static Socket socket(ClientNode node) throws Exception {
        Field socket = ClientNode.class.getDeclaredField("socket");
        socket.setAccessible(true);
        return (Socket) socket.get(node);
    }

    private List<Notification> notifications() {
        return shadowOf(manager).getAllNotifications();
    }

    /** Notifications are posted in the order of their events, so once this one is there, any before it are too. */
    private boolean posted(String title) {
        for (Notification notification : notifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return true;
            }
        }
        return false;
    }

    /** Emits the event, if any, again until the condition holds: the service drops a repeat of the last one. */
    private void emitUntil(String event, Object data, BooleanSupplier arrived) throws InterruptedException {
        // Polls up to 400 times at 50 ms, about 20 seconds. It re-emits every tenth pass, that is
        // every half second, and drains the looper each time so main-thread work runs.
        for (int i = 0; i < 400 && !arrived.getAsBoolean(); i++) {
            if (event != null && i % 10 == 0) {
                peer.emit(event, data);
            }
            Thread.sleep(50);
            MyServiceTest.idle();
        }
        // The failure message names the event and its data; with a null event the loop only waits.
        assertTrue(event + " " + data, arrived.getAsBoolean());
    }

    private static JSONArray message(String pseudo, String action, String ladate) throws Exception {
        // The message event carries an array holding one object, while alerte carries a bare
        // object that uses p instead of pseudo.
        return new JSONArray().put(new JSONObject().put("pseudo", pseudo).put("action", action).put("to", "alice").put("ladate", ladate));
    }

    private static JSONObject alerte(String pseudo, String action) throws Exception {
        return new JSONObject().put("p", pseudo).put("action", action).put("from", "alice");
    }

    @Test
    public void launcherStartsTheServiceWhichReadsTheSession() {
        assertEquals("s1", service.id_session);
        assertNotNull(service.monsocket);
    }

    @Test
    public void restartAndDestroyCloseTheLastSocket() throws Exception {
        Socket first = socket(service.monsocket);
        emitUntil(null, null, first::connected);
        // Start id 2 must close the first socket before a second is opened, and onDestroy must
        // close that second one.
        service.onStartCommand(null, 0, 2);
        emitUntil(null, null, () -> !first.connected());
        Socket second = socket(service.monsocket);
        emitUntil(null, null, second::connected);
        service.onDestroy();
        emitUntil(null, null, () -> !second.connected());
    }

    @Test
    public void messageEventPostsItsNotificationOnce() throws Exception {
        emitUntil("message", message("bob", "crac", "1"), () -> posted("Coup de cœur"));
        // get(0) relies on the manager starting empty in each test, so the first notification is
        // the crac one.
        Notification notification = notifications().get(0);
        assertEquals("Coup de cœur", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("bob a eu un coup de cœur pour vous", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_favorite_black_24dp, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("rencontre/bob", prefs.getString("url", null));
        // Re-sending the same message is the repeat the service drops. The next distinct event,
        // visite, is processed after it, so a count of 2 shows the repeat posted nothing.
        peer.emit("message", message("bob", "crac", "1"));
        emitUntil("message", message("bob", "visite", "2"), () -> posted("Visite"));
        assertEquals(2, notifications().size());
    }

    @Test
    public void alerteInvitationPostsAndChatWhileRunningDoesNot() throws Exception {
        // With running set, the msg alerte only updates the action preference; invitation still
        // posts and alone makes the count 1.
        prefs.edit().putBoolean("running", true).apply();
        emitUntil("alerte", alerte("carol", "msg"), () -> "msg".equals(prefs.getString("action", null)));
        emitUntil("alerte", alerte("carol", "invitation"), () -> posted("Invitation"));
        assertEquals(1, notifications().size());
        // Unlike the message case, this notification carries no large icon.
        assertNull(notifications().get(0).getLargeIcon());
    }

    @Test
    public void unknownActionPostsNothingAndMalformedEventComesBackAsToast() throws Exception {
        emitUntil("message", message("bob", "inconnue", "1"), () -> "inconnue".equals(prefs.getString("action", null)));
        // A non-JSON payload comes back as a toast prefixed with error message : instead of a
        // notification.
        emitUntil("message", "pas du json", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("error message : "));
        emitUntil("message", message("bob", "connexion", "2"), () -> posted("Connexion"));
        // Only connexion posts, so the unknown action and the malformed payload add no
        // notification.
        assertEquals(1, notifications().size());
    }
}
