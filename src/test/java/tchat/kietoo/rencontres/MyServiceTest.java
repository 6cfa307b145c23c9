/*
 * Robolectric tests of MyService as started from MainActivity. Each test sets the shadow location
 * providers or the shared preferences, launches the activity and the service through launch, and
 * drains the main looper with idle. It then checks preferences, shadow listeners, toasts, dialogs
 * or registered receivers. The preferences file named after app_name is the state the service and
 * the tests share. SocketEventsTest reuses launch and idle.
 */
package tchat.kietoo.rencontres;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's LocationManager, used to switch providers on and off, seed
     * last-known fixes and push simulated locations.
     */
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    private void providers(boolean gps, boolean network) {
        locations.setProviderEnabled(GPS_PROVIDER, gps);
        locations.setProviderEnabled(NETWORK_PROVIDER, network);
    }

    /**
     * time is in milliseconds; the tests choose values whose gaps fall on either side of the
     * two-minute rule.
     */
    private static Location fix(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    /**
     * Runs every task queued on the paused main looper, so broadcasts, posted callbacks and
     * dialogs take effect before the assertions.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches MainActivity, then starts MyService from the intent that it sent, as Android would. */
    static MyService launch() {
        // setup drives the activity through create, start and resume, so its receiver is
        // registered and its startService call is recorded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(MyService.class.getName(), intent.getComponent().getClassName());
        // create then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1, as the system would after startService.
        MyService service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    @Test
    public void languagePreferenceOverridesTheDeviceLanguage() {
        prefs().edit().putString("language", "fr").apply();
        // Each assertion launches a new service, so the preference written just before it is the
        // one applied.
        assertEquals("Coup de cœur", launch().getResources().getString(R.string.notif_crac));
        prefs().edit().putString("language", "en").apply();
        assertEquals("Crush", launch().getResources().getString(R.string.notif_crac));
    }

    @Test
    public void providerOnRequestsUpdatesAndSeedsThePosition() {
        providers(true, true);
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 48.85, 2.35, 1000));
        MyService service = launch();
        assertTrue(prefs().getBoolean("location", false));
        assertEquals(48.85, service.latitude, 0);
        assertEquals(2.35, service.longitude, 0);
        // Exactly one listener per enabled provider; requesting updates twice would break these
        // counts.
        assertEquals(1, locations.getLocationUpdateListeners(GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(NETWORK_PROVIDER).size());
        // Seeding from the last known fix sets the fields but leaves the latitude preference
        // unwritten.
        assertNull(prefs().getString("latitude", null));
    }

    @Test
    public void noProviderShowsTheGpsAlert() {
        providers(false, false);
        launch();
        assertFalse(prefs().getBoolean("location", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.gps_title), shadowOf(dialog).getTitle());
    }

    @Test
    public void fixesAreSavedAndNetworkFixesWithinTwoMinutesDropped() {
        providers(true, true);
        MyService service = launch();
        // Trace: the GPS fix at 1,000,000 ms is saved. The network fix at 1,100,000 ms comes
        // 100,000 ms later, under 120,000, and is dropped. The one at 1,120,001 ms comes 120,001
        // ms later and replaces it.
        locations.simulateLocation(fix(GPS_PROVIDER, 45.76, 4.83, 1_000_000));
        idle();
        assertEquals("45.76", prefs().getString("latitude", null));
        assertEquals("4.83", prefs().getString("longitude", null));
        service.onLocationChanged(fix(NETWORK_PROVIDER, 43.3, 5.37, 1_100_000));
        assertEquals("45.76", prefs().getString("latitude", null));
        service.onLocationChanged(fix(NETWORK_PROVIDER, 43.3, 5.37, 1_120_001));
        assertEquals("43.3", prefs().getString("latitude", null));
    }

    @Test
    public void providerTurnedOffReadsTheProvidersAgain() {
        providers(true, false);
        launch();
        // The provider change reaches the service through the main looper, hence idle before the
        // check.
        providers(false, false);
        idle();
        assertFalse(prefs().getBoolean("location", true));
    }

    @Test
    public void broadcastCommands() {
        providers(false, false);
        MyService service = launch();
        app.sendBroadcast(new Intent("showToast").putExtra("toast", "bonjour"));
        idle();
        assertEquals("bonjour", ShadowToast.getTextOfLatestToast());
        // GPS is enabled before the getPosition_service broadcast, so a true location flag shows
        // the broadcast made the service check the providers again.
        providers(true, false);
        app.sendBroadcast(new Intent("getPosition_service"));
        idle();
        assertTrue(prefs().getBoolean("location", false));
        app.sendBroadcast(new Intent("stopService"));
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyReleasesTheReceiversAndLocationUpdates() {
        providers(true, true);
        launch().onDestroy();
        // The one receiver left is MainActivity's alertProvider receiver, since the activity is
        // not destroyed here.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(locations.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
        assertTrue(locations.getLocationUpdateListeners(NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void noSessionOpensNoSocket() {
        MyService service = launch();
        // This test stores no session preference, so the service reports that by toast and leaves
        // monsocket null.
        assertEquals("id_session inconnu", ShadowToast.getTextOfLatestToast());
        assertNull(service.monsocket);
    }

    @Test
    public void receiversAreRegisteredNotExported() {
        launch();
        List<String> actions = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            actions.add(wrapper.intentFilter.getAction(0));
            assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags);
        }
        // The order follows registration: the activity's receiver first, then the service's three.
        assertEquals(Arrays.asList("alertProvider", "showToast", "stopService", "getPosition_service"), actions);
    }
}
