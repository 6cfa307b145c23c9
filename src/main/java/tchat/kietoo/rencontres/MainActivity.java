/*
 * Registers a receiver for the alertProvider broadcast, starts MyService, and requests location
 * permissions if any is missing. On Android 13 and later the notification permission is requested
 * as well. When the permission dialog closes, it broadcasts getPosition_service. The receiver
 * turns each alertProvider broadcast into a dialog that leads to the location settings, and it is
 * unregistered in onDestroy.
 */
package tchat.kietoo.rencontres;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Launcher: starts MyService, asks for the permissions it needs and shows the GPS alert when the
 * service finds no location provider on.
 */
public class MainActivity extends Activity {
    private final BroadcastReceiver alertProvider = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is tied to this activity's window through MainActivity.this; the negative
            // button has no listener, so it only closes the dialog.
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.gps_title)
                    .setMessage(R.string.gps_txt)
                    .setPositiveButton(R.string.alert_oui, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.alert_non, null)
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android 13 the receiver is registered through ApiHelper with RECEIVER_NOT_EXPORTED,
        // so only this app's broadcasts reach it; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiHelper.registerReceiver(this,alertProvider,new IntentFilter("alertProvider"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(alertProvider,new IntentFilter("alertProvider"));
        }
        // The receiver is registered before the service is started, so an alertProvider broadcast
        // sent while the service starts up already has a listener.
        startService(new Intent(this, MyService.class));
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // One missing permission is enough to request the whole array; if all are granted, nothing
        // is requested and onRequestPermissionsResult does not run.
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 1);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // the service reads the location again now that it may have the permission
        sendBroadcast(new Intent("getPosition_service"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(alertProvider);
        super.onDestroy();
    }
}
