/*
 * Runs a started, never bound service that does two jobs: it tracks the device location, and it
 * turns socket events into notifications. onCreate registers three local broadcast receivers and
 * applies the stored language, in that order. Each onStartCommand then reads the session, starts
 * location updates and opens a ClientNode connection, in that order. Location fixes are written as
 * strings to SharedPreferences named after app_name. Socket events are filtered for duplicates,
 * their target path is stored under "url", and they are passed to sendNotification. onDestroy
 * undoes the registrations, the location updates and the connection.
 */
package tchat.kietoo.rencontres;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyService extends Service implements LocationListener {
    protected LocationManager locationManager;
    /**
     * These flags are recomputed on every getLocation call from the LocationManager's provider
     * state.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean isPassiveEnabled = false;
    Location location;
    String provider;
    public double latitude, longitude;
    /**
     * Holds the timestamp in ms of the last accepted fix. It starts at 0, so the first network fix
     * passes the two-minute filter in onLocationChanged.
     */
    long lastLocation;
    /**
     * This stays empty until onStartCommand reads the stored session. While it is empty,
     * initSocket opens no connection.
     */
    String id_session = "";
    ClientNode monsocket=null;
    /**
     * Holds the SharedPreferences file name. It is set in onCreate, which Android runs before
     * onStartCommand, and every preference access in the class depends on it.
     */
    String MY_PREFS;
    @Override
    public IBinder onBind( Intent intent) {
        // Returning null means clients cannot bind, so the service only runs through startService
        // and stops through stopSelf.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 33 the receivers are registered as not exported through ApiHelper. Older
        // releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiHelper.registerReceiver(this,showToast,new IntentFilter("showToast"), Context.RECEIVER_NOT_EXPORTED);
            ApiHelper.registerReceiver(this,stopService,new IntentFilter("stopService"), Context.RECEIVER_NOT_EXPORTED);
            ApiHelper.registerReceiver(this,getPosition,new IntentFilter("getPosition_service"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(showToast,new IntentFilter("showToast"));
            registerReceiver(stopService,new IntentFilter("stopService"));
            registerReceiver(getPosition,new IntentFilter("getPosition_service"));
        }
        MY_PREFS=this.getResources().getString(R.string.app_name);
        SharedPreferences prefs = this.getSharedPreferences(MY_PREFS,MODE_PRIVATE);
        // When no language has been saved, the current default locale's language is used, so the
        // system language is kept.
        String str_lang = prefs.getString("language", Locale.getDefault().getLanguage());
        Locale locale = new Locale(str_lang);
        Locale.setDefault(locale);
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // After this update, getString calls in this service, such as the notification titles,
        // resolve in the stored language.
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The session is read again on each start, so a new start after a new session has been
        // saved connects with it.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        id_session = prefs.getString("session", "");
        getLocation();
        initSocket();
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // argument is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each receiver registered in onCreate is unregistered here, which keeps registration and
        // removal paired.
        unregisterReceiver(showToast);
        unregisterReceiver(stopService);
        unregisterReceiver(getPosition);
        stopUsingGPS();
        if(monsocket != null) monsocket.disconnect();
        super.onDestroy();
    }

    /**
     * Removes every update request made with this listener, covering both GPS and network. A
     * failure is only logged.
     */
    public void stopUsingGPS(){
        if(locationManager != null){
            try {
                locationManager.removeUpdates(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * A "getPosition_service" broadcast re-runs getLocation. That call requests updates again and
     * reloads the last known coordinates.
     */
    private final BroadcastReceiver getPosition = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getLocation();
        }
    };
    private final BroadcastReceiver showToast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The text comes from the "toast" extra. The socket error paths in this class also
            // report through this receiver.
            String message = intent.getStringExtra("toast");
            Toast.makeText(getApplicationContext(),message , Toast.LENGTH_LONG).show();
        }
    };
    private final BroadcastReceiver stopService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // stopSelf leads to onDestroy, which does all the cleanup.
            stopSelf();
        }
    };

    /**
     * Sends "alertProvider" so another component can react, and records location=false so the
     * missing provider is remembered.
     */
    private void showActivityAlert() {
        Intent intent = new Intent("alertProvider");
        sendBroadcast(intent);
        SharedPreferences prefs = this.getSharedPreferences(MY_PREFS,MODE_PRIVATE);
        prefs.edit().putBoolean("location", false).apply();
    }

    public void getLocation() {
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(locationManager == null) return;
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // When neither provider is on, no updates are requested and latitude and longitude
            // keep their earlier values.
            if(!isGPSEnabled && !isNetworkEnabled) {
                // no provider is enabled
                showActivityAlert();
            } else {
                SharedPreferences prefs = this.getSharedPreferences(MY_PREFS,MODE_PRIVATE);
                prefs.edit().putBoolean("location", true).apply();
                if (isGPSEnabled) {
                    // GPS is polled every 60000 ms and the network provider every 120000 ms, both
                    // with a minimum distance of 0. When both are enabled, the network's last
                    // known fix is read second, so it overwrites the GPS coordinates.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000, 0, this);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            // A SecurityException, thrown when location permission is missing, is only logged.
            // Other exceptions are also shown as a short toast.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Exception : "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // network fixes are ignored if a fix was stored less than two minutes before
        if(!(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)&&(lastLocation > (location.getTime() - 120000)))) {
            lastLocation = location.getTime();
            gotLocation(location);
        }
    }


    @Override
    public void onProviderDisabled(String provider) {
        // Any change in a provider's state rebuilds the requests: all updates are removed, then
        // getLocation checks which providers are on. If none are, that can raise the alert.
        stopUsingGPS();
        getLocation();
    }

    @Override
    public void onProviderEnabled(String provider) {
        stopUsingGPS();
        getLocation();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * The in-memory fields are updated for every fix. The preferences are written only when both
     * coordinates are nonzero.
     */
    public void gotLocation(Location location){
        provider = location.getProvider();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        if(latitude!=0 && longitude!=0) {
            SharedPreferences.Editor editor = this.getSharedPreferences(MY_PREFS, MODE_PRIVATE).edit();
            // Both apply calls use the same editor, so the second one writes both keys.
            editor.putString("latitude", String.valueOf(latitude)).apply();
            editor.putString("longitude", String.valueOf(longitude)).apply();
        }
    }

    /**
     * The steps must run in this order: init, set the callback, then connect, so the callback is
     * in place before any event can arrive.
     */
    private void initSocket() {
        try {
            if(!id_session.isEmpty()) {
                String url = "https://www." + getResources().getString(R.string.app_url) + ":8333";
                // The old client is disconnected before its reference is replaced. Otherwise it
                // would be lost while still connected.
                if(monsocket != null) monsocket.disconnect();
                monsocket = new ClientNode();
                monsocket.ClientNodeInit(id_session, url);
                monsocket.setClientCallback(new ClientNode.ClientCallback() {
                    @Override
                    public void onMessage(String message) {
                        try {
                            SharedPreferences prefs = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
                            // The message must be a JSON array, and only its first object is read.
                            // A missing key throws, and the catch block reports it.
                            JSONArray array = new JSONArray(message);
                            JSONObject jsonObj = array.getJSONObject(0);
                            final String pseudo = jsonObj.getString("pseudo");
                            final String action = jsonObj.getString("action");
                            final String to = jsonObj.getString("to");
                            final String ladate = jsonObj.getString("ladate");
                            String check_pseudo = prefs.getString("pseudo", "");
                            String check_ladate = prefs.getString("ladate", "");
                            String check_action = prefs.getString("action", "");
                            // An event whose pseudo, action and ladate all match the last stored
                            // event is dropped. onAlerte shares these keys, so the comparison is
                            // with the last event of either kind.
                            if ((pseudo.equals(check_pseudo)) && (action.equals(check_action)) && (ladate.equals(check_ladate))) {
                                return;
                            }
                            // The keys are stored before the switch, so an unknown action still
                            // replaces the duplicate-check values even though it shows nothing.
                            prefs.edit().putString("action", action).apply();
                            prefs.edit().putString("ladate", ladate).apply();
                            prefs.edit().putString("pseudo", pseudo).apply();
                            String txt_title = "";
                            String txt_desc = "";
                            // The 96x96 avatar URL is built from the "to" field and the sender's
                            // pseudo.
                            String url_photo = "https://photos." + getResources().getString(R.string.app_url) + "/pseudo/96,96/" + to + "/" + pseudo + ".jpg";
                            int my_icon = 0;
                            switch (action) {
                                case "crac":
                                    my_icon = R.drawable.ic_favorite_black_24dp;
                                    txt_title = getResources().getString(R.string.notif_crac);
                                    txt_desc = pseudo + getResources().getString(R.string.notif_crac_desc);
                                    // Every case stores a relative path under "url". "message"
                                    // uses messagerie/, and "partagea" stores a fixed photos path.
                                    prefs.edit().putString("url", "rencontre/" + pseudo).apply();
                                    break;
                                case "interets":
                                    my_icon = R.drawable.ic_thumb_up_black_24dp;
                                    txt_title = getResources().getString(R.string.notif_interet);
                                    txt_desc = pseudo + getResources().getString(R.string.notif_interet_desc);
                                    prefs.edit().putString("url", "rencontre/" + pseudo).apply();
                                    break;
                                case "connexion":
                                    my_icon = R.drawable.ic_favorite_black_24dp;
                                    txt_title = getResources().getString(R.string.notif_conn);
                                    txt_desc = pseudo + getResources().getString(R.string.notif_conn_desc);
                                    prefs.edit().putString("url", "rencontre/" + pseudo).apply();
                                    break;
                                case "message":
                                    my_icon = R.drawable.ic_mail_outline_black_24dp;
                                    txt_title = getResources().getString(R.string.notif_msg);
                                    txt_desc = pseudo + getResources().getString(R.string.notif_msg_desc);
                                    prefs.edit().putString("url", "messagerie/" + pseudo).apply();
                                    break;
                                case "visite":
                                    my_icon = R.drawable.ic_visibility_black_24dp;
                                    txt_title = getResources().getString(R.string.notif_visite);
                                    txt_desc = pseudo + getResources().getString(R.string.notif_visite_desc);
                                    prefs.edit().putString("url", "rencontre/" + pseudo).apply();
                                    break;
                                case "partage":
                                    my_icon = R.drawable.ic_collections_black_24dp;
                                    txt_title = getResources().getString(R.string.notif_partage);
                                    txt_desc = pseudo + getResources().getString(R.string.notif_partage_desc);
                                    prefs.edit().putString("url", "rencontre/" + pseudo).apply();
                                    break;
                                case "partagea":
                                    my_icon = R.drawable.ic_collections_black_24dp;
                                    txt_title = getResources().getString(R.string.notif_partagea);
                                    txt_desc = pseudo + getResources().getString(R.string.notif_partagea_desc);
                                    prefs.edit().putString("url", "photos/wait/").apply();
                                    break;
                                default:
                                    return;
                            }
                            // The icon resource id is passed as a String, because execute takes
                            // four strings: title, text, photo URL and icon.
                            new sendNotification(getApplicationContext()).execute(txt_title, txt_desc, url_photo, String.valueOf(my_icon));

                        } catch (Exception e) {
                            // Parse errors are sent to the showToast receiver registered in
                            // onCreate rather than shown with Toast here.
                            Intent intent = new Intent("showToast");
                            intent.putExtra("toast", "error message : " + e.getMessage());
                            sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onAlerte(String message) {
                        try {
                            // An alert is a single JSON object, not an array. The sender is under
                            // "p" and the photo folder under "from".
                            JSONObject jsonObj = new JSONObject(message);
                            SharedPreferences prefs = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
                            boolean isRunning = prefs.getBoolean("running", false);
                            final String pseudo = jsonObj.getString("p");
                            final String action = jsonObj.getString("action");
                            final String from = jsonObj.getString("from");
                            // Dividing by 10000 makes 10-second buckets. For example, 123,456 ms
                            // and 129,999 ms both give "12", while 130,000 gives "13". A repeated
                            // alert from the same pseudo with the same action in one bucket is
                            // dropped.
                            final String ladate = Long.toString(System.currentTimeMillis()/10000);
                            String check_pseudo = prefs.getString("pseudo", "");
                            String check_ladate = prefs.getString("ladate", "");
                            String check_action = prefs.getString("action", "");
                            if ((pseudo.equals(check_pseudo)) && (action.equals(check_action)) && (ladate.equals(check_ladate))) {
                                return;
                            }
                            prefs.edit().putString("action", action).apply();
                            prefs.edit().putString("ladate", ladate).apply();
                            prefs.edit().putString("pseudo", pseudo).apply();
                            String txt_title = "";
                            String txt_desc = "";
                            String url_photo = "https://photos." + getResources().getString(R.string.app_url) + "/pseudo/96,96/" + from + "/" + pseudo + ".jpg";
                            int my_icon = 0;
                            switch (action) {
                                case "invitation":
                                    my_icon = R.drawable.ic_chat_black_24dp;
                                    txt_title = getResources().getString(R.string.notif_invit);
                                    txt_desc = pseudo + getResources().getString(R.string.notif_invit_desc);
                                    prefs.edit().putString("url", "rencontre/" + pseudo).apply();
                                    break;
                                case "msg":
                                    // A chat "msg" is not notified while the "running" preference
                                    // is true. The duplicate-check keys have already been updated
                                    // by then.
                                    if(isRunning) return;
                                    my_icon = R.drawable.ic_chat_black_24dp;
                                    txt_title = getResources().getString(R.string.notif_chat);
                                    txt_desc = pseudo + getResources().getString(R.string.notif_chat_desc);
                                    prefs.edit().putString("url", "rencontre/" + pseudo).apply();
                                    break;
                                default:
                                    return;
                            }
                            new sendNotification(getApplicationContext()).execute(txt_title, txt_desc, url_photo, String.valueOf(my_icon));

                        } catch (Exception e) {
                            Intent intent = new Intent("showToast");
                            intent.putExtra("toast", "error message : " + e.getMessage());
                            sendBroadcast(intent);
                        }
                    }

                    // Connection state changes, pings and connect errors are ignored, and no
                    // reconnect is attempted here.
                    @Override
                    public void onConnect() {

                    }

                    @Override
                    public void onDisconnect(String message) {

                    }

                    @Override
                    public void onPing() {

                    }

                    @Override
                    public void onConnectError(String message) {

                    }
                });
                monsocket.connect();
            } else {
                Toast.makeText(getApplicationContext(),"id_session inconnu" , Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any setup failure shows only a generic toast. monsocket may still point to the
            // client created before the failure.
            Toast.makeText(getApplicationContext(),"Error creation socket" , Toast.LENGTH_LONG).show();
        }
    }
}
