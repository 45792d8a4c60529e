/*
 * Runs two requests in turn under one progress dialog that the user cannot cancel. login POSTs the
 * credentials, and only on the exact reply "true" does fetchAccount GET the public profile. The
 * first USERS record supplies name, PREVLAGE and ORGANIZATION, which addUser stores with the email
 * and password. Then MainActivity starts and this screen finishes. Every path that ends the flow
 * dismisses the shared dialog, and on a failure the user stays here to try again.
 */
package com.telnezo.peele;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.net.URLEncoder;

/** Sign in: checks the email and password with the server, then stores the user and account type. */
public class MainAccountActivity extends AppCompatActivity {

    /**
     * Shared by login and fetchAccount. A new dialog is created for each sign-in attempt.
     */
    private ProgressDialog dialog = null;
    AlertDialog.Builder builder;
    /**
     * Created by openDatabase in onCreate, before any sign-in can start, so fetchAccount always
     * finds it.
     */
    DatabaseManager dbManager;
    EditText email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_account);
        setTitle("Sign in");

        builder = new AlertDialog.Builder(this);
        openDatabase();
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        Button signIn = (Button) findViewById(R.id.signIn);

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (email.getText().toString().trim().isEmpty()) {
                    email.setError("Enter your email");
                } else if (password.getText().toString().isEmpty()) {
                    password.setError("Enter your password");
                } else {
                    login(email.getText().toString().trim(), password.getText().toString());
                }
            }
        });
    }

    private void login(final String userEmail, final String userPassword) {

        // The dialog cannot be cancelled, which keeps the user from starting a second sign-in
        // while requests are running.
        dialog = new ProgressDialog(MainAccountActivity.this);
        dialog.setMessage("Please Wait...");
        dialog.setCancelable(false);
        dialog.show();

        try {
            String data = URLEncoder.encode("action", "UTF-8") + "="
                    + URLEncoder.encode("login", "UTF-8");
            // The email and password go in the POST body, not the URL that logs keep.
            final String body = URLEncoder.encode("email", "UTF-8")
                    + "=" + URLEncoder.encode(userEmail, "UTF-8")
                    + "&" + URLEncoder.encode("password", "UTF-8")
                    + "=" + URLEncoder.encode(userPassword, "UTF-8");

            String url = Utilities.addr + data;

            RequestQueue queue = Utilities.requestQueue(MainAccountActivity.this);
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // Only the exact text "true" counts. "TRUE", or "true" with a trailing
                    // newline, is treated as wrong credentials.
                    if (response.equals("true")) {
                        // The dialog stays open into the profile request and is dismissed there.
                        fetchAccount(userEmail, userPassword);
                    } else {
                        dialog.dismiss();
                        showMessage("Sign in failed.", "Wrong email or password, try again");
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.dismiss();
                    showMessage("Network Error!.", "Make sure you have internet connection, and try again");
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
            dialog.dismiss();
        }
    }

    /** Reads the name, account type and organization of the user, stores them and goes on. */
    private void fetchAccount(final String userEmail, final String userPassword) {
        try {
            String data = URLEncoder.encode("action", "UTF-8") + "="
                    + URLEncoder.encode("fetchPublicProfile", "UTF-8");
            data += "&" + URLEncoder.encode("userEmail", "UTF-8")
                    + "=" + URLEncoder.encode(userEmail, "UTF-8");

            String url = Utilities.addr + data;

            RequestQueue queue = Utilities.requestQueue(MainAccountActivity.this);
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // The dialog is dismissed before parsing, so it closes whether or not the
                    // account can be read.
                    dialog.dismiss();
                    try {
                        // Uses record 0 of USERS. An empty array or a missing key throws into the
                        // catch, which shows a toast, stores nothing and keeps the user on this
                        // screen.
                        JSONObject user = new JSONObject(response).getJSONArray("USERS").getJSONObject(0);
                        dbManager.addUser(userEmail, userPassword, user.getString("NAME"),
                                user.getString("PREVLAGE"), user.getString("ORGANIZATION"));
                        startActivity(new Intent(MainAccountActivity.this, MainActivity.class));
                        // Finishing removes the sign-in screen from the back stack, so back from
                        // MainActivity does not return here.
                        finish();
                    } catch (Exception e) {
                        Toast.makeText(MainAccountActivity.this, "Could not read your account, try again", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.dismiss();
                    showMessage("Network Error!.", "Make sure you have internet connection, and try again");
                }
            });
            queue.add(strReq);
        } catch (Exception ex) {
            Log.e("error Response: ", "make sure you have internet connection");
            // Only failures while building the request reach this catch. Dismissing the dialog
            // keeps the screen from staying blocked.
            dialog.dismiss();
        }
    }

    public void showMessage(String title, String Message) {
        builder.setCancelable(true);
        // The alert icon is set on the shared builder each time before showing.
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.show();
    }

    public void openDatabase() {
        // Anonymous DatabaseManager that supplies the schema for the file "db.db" at version 1.
        // SQLiteOpenHelper calls onCreate only when that file is first created.
        dbManager = new DatabaseManager(MainAccountActivity.this, "db.db", 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // IF NOT EXISTS makes these statements harmless when the tables are already there.
                db.execSQL("CREATE TABLE IF NOT EXISTS CURENT_USER (EMAIL TEXT,  PASSWORD TEXT,  NAME TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (TYPE TEXT,  ORGANIZATION TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int i, int i2) {
                // Runs only when the version passed to the helper is higher than the stored one.
                // CURENT_USER is dropped and created again, while ACCOUNT_TYPE keeps its rows
                // because its create statement is skipped.
                db.execSQL("DROP TABLE IF EXISTS CURENT_USER");
                this.onCreate(db);
            }
        };
    }
}
