/*
 * Wraps Android constructors and receiver registrations that need a newer API level in static
 * methods marked with @RequiresApi. Callers compare Build.VERSION.SDK_INT first and only then call
 * these methods. The notification helpers need Android O. The registerReceiver overloads take a
 * flags argument such as RECEIVER_NOT_EXPORTED and pass it straight to the given activity or
 * service.
 */
package tchat.kietoo.rencontres;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class ApiHelper {
    /**
     * The private constructor prevents instances, so the class is used only through its static
     * methods.
     */
    private ApiHelper() {
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String channel_id, CharSequence name, int importance) {
        // This only constructs the channel. Registering it with the NotificationManager is left to
        // the caller.
        return new NotificationChannel(channel_id, name, importance);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static Notification.Builder createBuilder(Context context, String channel_id) {
        // The builder is tied to channel_id. On Android O and later, a notification is only shown
        // once a channel with that id has been created.
        return new Notification.Builder(context, channel_id);
    }

    /**
     * These are marked for TIRAMISU to match the guard in callers that pass
     * RECEIVER_NOT_EXPORTED. There is one overload per caller type, and all of them delegate the
     * same way.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(FrontpageActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Returns the current sticky broadcast that matches filter, or null if there is none, as
        // Context.registerReceiver does.
        return activity.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(GoogleLogin activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(FacebookLogin activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(MyService service, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }
}
