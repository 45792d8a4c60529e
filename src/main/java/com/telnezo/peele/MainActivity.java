/*
 * Routes the app at startup: it opens the local SQLite store, starts the background MessageService
 * and, if a user is stored, re-checks that user's email and password with the server before
 * opening a screen chosen by account type. validate_user queues a Volley POST whose callbacks run
 * later. The reply "true", "false" or any other text picks the path. Every path that leaves this
 * screen calls finish(), so this activity does not stay on the back stack, and the ProgressDialog
 * field is shared between validate_user and the callbacks that dismiss it.
 */
package com.telnezo.peele;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity {

    /**
     * Set by validate_user before the request is queued; the response, error and exception paths
     * each dismiss it.
     */
    private ProgressDialog dialog = null;
    /**
     * One builder reused by showMessage; each call overwrites its title and message.
     */
    AlertDialog.Builder builder;
    /**
     * Created by openDatabase, which onCreate must call before checkUser reads from it.
     */
    DatabaseManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        builder = new AlertDialog.Builder(this);
        setTitle("");
        openDatabase();
        // Started on every launch, stored user or not; the service's own polling flag stops a
        // second loop from starting.
        ChatServiceStart();

        // With no stored user there is nothing to validate, so the login screen opens directly.
        if (dbManager.checkUser() == false) {
            callLoginActivity();
        } else {
            validate_user(dbManager.getUserEmail(), dbManager.getUserPassword());
        }

    }

    /**
     * The result arrives later on the Volley callbacks, so this method returns before any routing
     * happens.
     */
    private void validate_user(String email, String password) {

        dialog = new ProgressDialog(MainActivity.this);
        dialog.setMessage("Please Wait...");
        // Not cancelable, so the user cannot act until a callback or the catch block dismisses it.
        dialog.setCancelable(false);
        dialog.show();

        try {
            // Only the action goes in the query string; the URL becomes Utilities.addr followed by
            // "action=login".
            String data = URLEncoder.encode("action", "UTF-8") + "="
                    + URLEncoder.encode("login", "UTF-8");

            // The email and password go in the POST body, not the URL that logs keep.
            final String body = URLEncoder.encode("email", "UTF-8")
                    + "=" + URLEncoder.encode(email, "UTF-8")
                    + "&" + URLEncoder.encode("password", "UTF-8")
                    + "=" + URLEncoder.encode(password, "UTF-8");


            String url = Utilities.addr + data;

            RequestQueue queue = Utilities.requestQueue(MainActivity.this);
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override

                public void onResponse(String response) {
                    Log.e("Response: ", "Message: " + response);

                    // Matching is exact and case-sensitive: "true" routes by account type, "false"
                    // means rejected credentials, and any other text, such as an error page, is
                    // treated as a connection problem and leaves the user here.
                    if (response.equals("true")) {

                        dialog.dismiss();
                        // The account type is read from the local store, not from the server
                        // reply; index 0 is the type and index 1 the organization.
                        String accountInfo[] = dbManager.check_account();
                        String account_type = accountInfo[0];
                        String organization = accountInfo[1];

                        // Names are compared exactly, so "peer" is lowercase while the others are
                        // capitalized; any other value falls back to the login screen.
                        if (account_type.equals("peer")) {
                            callPeerActivity();
                        } else if (account_type.equals("Patient")) {
                            callactivityVictim();
                        } else if (account_type.equals("Doctor")) {
                            callactivityDoctor();
                        } else if (account_type.equals("Admin")) {
                            callactivityAdmin();
                        } else {
                            Toast.makeText(MainActivity.this, "Logged in with no Account type", Toast.LENGTH_SHORT).show();
                            callLoginActivity();
                        }

                    } else if (response.equals("false")) {
                        Toast.makeText(MainActivity.this, "Invalid Authentication.", Toast.LENGTH_SHORT).show();
                        // The local session is ended with logout before the login screen opens, so
                        // the next launch does not retry the same rejected values.
                        dbManager.logout();
                        callLoginActivity();
                        dialog.dismiss();

                    } else {
                        Toast.makeText(MainActivity.this, "Make sure you have internet connection, and try again", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();

                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("error Response: ", error.getMessage() + "XDLL");

                    // A network failure shows a dialog rather than a toast and leaves the user on
                    // this screen with no retry.
                    showMessage("Network Error!.", "Make sure you have internet connection, and try again");
                    dialog.dismiss();
                }
            }) {
                @Override
                public byte[] getBody() {
                    return body.getBytes();
                }
            };
            queue.add(strReq);
        } catch (Exception ex) {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(MainActivity.this, "make sure you have internet connection",
                    Toast.LENGTH_SHORT).show();
            dialog.dismiss();

        }
    }

    public void showMessage(String title, String Message) {
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.show();

    }

    /**
     * Each navigation method here starts its target and then finishes this activity, so back does
     * not return to this routing screen.
     */
    public void callLoginActivity() {
        Intent intent = new Intent(this,MainAccountActivity.class);
        startActivity(intent);
        finish();
    }

    public void callPeerActivity() {
        Intent intent = new Intent(this,Peer.class);
        startActivity(intent);
        finish();
    }

    public void callactivityDoctor() {
        Intent intent = new Intent(this,Doctor.class);
        startActivity(intent);
        finish();
    }

    public void callactivityVictim() {
        Intent intent = new Intent(this,Victim.class);
        startActivity(intent);
        finish();
    }

    public void callactivityAdmin() {
        Intent intent = new Intent(this,Admin.class);
        startActivity(intent);
        finish();
    }

    public void openDatabase() {
        // The same "db.db" file, version 1 and table definitions are also opened by MessageService
        // and MyReferrals, so the three schemas must stay in step.
        dbManager = new DatabaseManager(MainActivity.this, "db.db", 1) {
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
                // Only CURENT_USER is dropped on upgrade; ACCOUNT_TYPE and its rows survive
                // because onCreate skips tables that already exist.
                db.execSQL("DROP TABLE IF EXISTS CURENT_USER");
                this.onCreate(db);
            }

        };

    }

    public void ChatServiceStart() {
        startService(new Intent(MainActivity.this, MessageService.class));
    }

    /**
     * Stopping the service runs its onDestroy, which broadcasts a restart request to
     * BootDeviceReceiver.
     */
    public void ChatServiceStop() {
        Intent intent= new Intent(MainActivity.this, MessageService.class);
        stopService(intent);

    }
}
