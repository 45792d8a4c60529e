/*
 * Runs in the background and asks the server about every 15 seconds whether the stored user has
 * conversations with new messages, posting a notification when any are returned. onStartCommand
 * begins the loop once. Each ConversationListThread sleeps, then queues a Volley GET, and every
 * outcome (success, bad JSON, network error, build failure) starts the next thread, so a single
 * chain of checks runs until the destroyed flag stops it. onDestroy sets that flag and broadcasts
 * a restart request. The user's email and name come from the static databaseHelper opened in
 * onCreate.
 */
package com.telnezo.peele;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service {

    /**
     * Static, so each openDatabase replaces the shared instance; the polling threads and callbacks
     * read the email and name from it.
     */
    private static DatabaseManager databaseHelper;
    AlertDialog.Builder dialogBuilder = null;
    /**
     * Guards onStartCommand so repeated startService calls, such as one per MainActivity launch,
     * do not start extra polling chains.
     */
    private boolean polling = false;
    /**
     * Volatile because onDestroy writes it on the main thread while each polling thread reads it
     * after its sleep.
     */
    private volatile boolean destroyed = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients must use startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        openDatabase();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (!polling) {
            polling = true;
            // Only the first start begins the chain; later calls just return START_STICKY.
            checkNewMessageList();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance starts with polling false, so it begins its own chain.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;

        Intent intent = new Intent();
        intent.setAction("restartservice");
        intent.setClass(this, BootDeviceReceiver.class);
        // The broadcast is addressed explicitly to BootDeviceReceiver with the action
        // "restartservice".
        this.sendBroadcast(intent);
    }

    private void checkNewMessageList(){
        // A new thread is made for each check; by the time a callback calls this, the previous
        // thread has finished its run.
        Thread thread = new ConversationListThread();
        thread.start();
    }

    // Waits 15 seconds, asks the server for new conversations and schedules the next check, until the service is destroyed.
    private class ConversationListThread extends Thread{
        @Override
        public void run() {

            try {
                // The wait comes before the request, so the first check happens 15 seconds after
                // the service starts.
                Thread.sleep(15000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();

                Toast.makeText(MessageService.this,
                        "Can't sleep", Toast.LENGTH_SHORT).show();
            }

            // Checked after the sleep, so a service destroyed during the wait makes no request and
            // schedules no further thread, which ends the loop.
            if (destroyed) return;

            try {
                String data = URLEncoder.encode("action", "UTF-8") + "="
                        + URLEncoder.encode("checkNewMessageOnList", "UTF-8");
                data += "&" + URLEncoder.encode("user_email", "UTF-8") + "="
                        + URLEncoder.encode(databaseHelper.getUserEmail(), "UTF-8");


                // The query string is appended directly to Utilities.addr, as
                // "action=checkNewMessageOnList&user_email=" followed by the encoded email.
                String url = Utilities.addr + data;

                RequestQueue queue = Utilities.requestQueue(MessageService.this);
                StringRequest strReq = new StringRequest(Request.Method.GET,
                        url, new Response.Listener<String>() {

                    @Override

                    public void onResponse(String response) {
                        try {

                            JSONObject jObj = new JSONObject(response);
                            JSONArray JA = jObj.getJSONArray("CONVERSATIONS");
                            // Serves as a found-flag: it stays null when the array is empty or
                            // every entry lacks EMAILS.
                            String lastEmail = null;

                            for (int k = 0; k < JA.length(); k++) {

                                try {

                                    JSONObject JO = JA.getJSONObject(k);
                                    lastEmail = JO.getString("EMAILS");


                                } catch (Exception ex) {
                                    Log.e("net: ", "Not working");
                                    Toast.makeText(MessageService.this, "Json Error" + ex, Toast.LENGTH_SHORT).show();
                                }
                            }

                            // No conversations means no notification; either way the next check is
                            // scheduled.
                            if (lastEmail == null) {

                                checkNewMessageList();
                            } else {

                                alertDialogue();
                                checkNewMessageList();
                            }

                        } catch (JSONException je) {
                            je.printStackTrace();
                            // A reply that is not JSON with a CONVERSATIONS array still schedules
                            // the next check, so bad responses do not end the loop.
                            checkNewMessageList();
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Network errors also reschedule, so polling carries on through outages at
                        // the same 15-second pace.
                        checkNewMessageList();

                    }
                });
                queue.add(strReq);
            } catch (Exception ex) {
                Log.e("error Response: ", "make sure you have internet connection");
                // Exceptions while building the request, such as from encoding, also reschedule
                // instead of ending the loop.
                checkNewMessageList();
            }
        }
    }

    public void openDatabase() {
        databaseHelper = new DatabaseManager(MessageService.this, "db.db", 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String[] DDL = {
                        "CREATE TABLE IF NOT EXISTS CURENT_USER (EMAIL TEXT,  PASSWORD TEXT,  NAME TEXT)",
                        "CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (TYPE TEXT,  ORGANIZATION TEXT)",

                };
                for (String sql : DDL) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int i, int i2) {
                db.execSQL("DROP TABLE IF EXISTS CURENT_USER");
                this.onCreate(db);
            }

        };

    }

    private void alertDialogue(){

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Stays 0 below Android N. The value is used only for the channel, which is created only
        // on O and later, where it is IMPORTANCE_HIGH.
        int importance = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }

        // A fixed ID means each new alert replaces the previous notification instead of stacking.
        int NOTIFICATION_ID = 101;
        String CHANNEL_ID = "my_channel_01";

        // Channels exist only from Android O; creating one again with an existing ID updates it
        // rather than adding a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID, "Ragav", importance);
            mChannel.setDescription("this is notific");
            mChannel.setLightColor(Color.CYAN);
            mChannel.canShowBadge();
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        Intent intent = new Intent(MessageService.this, Messanger.class);

        // Tapping opens Messanger; FLAG_UPDATE_CURRENT reuses the one PendingIntent for request
        // code 0 and refreshes its extras.
        PendingIntent pIntent = PendingIntent.getActivity(MessageService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setChannelId below overrides the channel ID given here, so the notification is posted to
        // CHANNEL_ID.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notify_001")
                .setSmallIcon(R.mipmap.notificationicon)
                .setContentTitle("Health E-Chat")
                .setWhen(System.currentTimeMillis())
                .setContentText("Dear "+databaseHelper.getUserName()+" You have messages to read in your Health E-Chat inbox, go and read them please.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setChannelId(CHANNEL_ID);

        android.app.Notification notification = builder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);

    }
}
