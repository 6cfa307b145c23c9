/*
 * doInBackground stores title, text and icon in fields that onPostExecute later reads on the main
 * thread, so one instance serves one execute call. Each notification gets a new id, so none
 * replaces another.
 */
package tchat.kietoo.rencontres;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import java.io.InputStream;
import java.net.URL;

/**
 * Posts a notification. Parameters: title, text, photo URL, icon resource id. The photo is
 * fetched in the background and shown as large icon when it loads.
 */
public class sendNotification extends AsyncTask<String, Void, Bitmap> {
    private static final String CHANNEL_ID = "notifications";
    /**
     * Shared by all instances and incremented before each notify, so the first id is 1 and later
     * notifications stack instead of replacing earlier ones.
     */
    private static int lastId = 0;
    private final Context context;
    private String title, text;
    private int icon;

    public sendNotification(Context context) {
        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        title = params[0];
        text = params[1];
        // params[3] must be a decimal resource id; a non-numeric value makes parseInt throw before
        // any download.
        icon = Integer.parseInt(params[3]);
        try (InputStream in = new URL(params[2]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap photo) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist only from Android 8; creating the same channel id on every post does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(ApiHelper.createChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = ApiHelper.createBuilder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        if (photo != null) {
            builder.setLargeIcon(photo);
        }
        manager.notify(++lastId, builder.build());
    }
}
