/*
 * Collects a topic and a question and sends them to the server as a GET query whose action is
 * ask_doctor. onCreate must call openDatabase before the button can fire, since askDoctor reads
 * the sender's email from databaseHelper. The send listener checks the spinner and the text, then
 * askDoctor shows the blocking dialog and queues a Volley request on the queue Utilities shares.
 * Each outcome (a reply, a network error or an exception while the request is built) dismisses the
 * dialog, and only a reply of exactly "true" resets the form.
 */
package com.telnezo.peele;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;

/**
 * Lets a peer send a question on a topic to the doctors. Index 0 of the topic list is a prompt,
 * not a topic, and is refused like an empty question.
 */
public class PeerAskDoctor extends AppCompatActivity {

    /**
     * Built once in onCreate and not cancelable, so only the dismiss calls in askDoctor's two
     * callbacks and its catch block take it down.
     */
    private ProgressDialog dialog = null;
    /**
     * Set by openDatabase; askDoctor reads the sender's email from it.
     */
    DatabaseManager databaseHelper;
    Spinner askTopic;
    EditText askQuestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peer_ask_doctor);
        setTitle("Ask a doctor");
        openDatabase();

        dialog = new ProgressDialog(PeerAskDoctor.this);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);

        // Index 0 is the prompt. The click check compares the selected text with it, so a change
        // here needs the same change there, and setSelection(0) after a sent question returns to
        // it.
        final String[] sessions = {"Select A Topic", "HIV and AIDS.", "STDs.", "Maternal Health.", "Family Planning.",
                "Teenage Pregnancies.", "Menstruation.", "Behavioral Changes" ,"Relationships", "GBV", "Life Skills Of Young People"};
        ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sessions);
        askTopic = (Spinner) findViewById(R.id.askTopic);
        askTopic.setAdapter(dataAdapter);
        askQuestion = (EditText) findViewById(R.id.askQuestion);

        Button send = (Button) findViewById(R.id.askSend);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String topic = askTopic.getSelectedItem().toString();
                String description = askQuestion.getText().toString();
                // The topic is checked first, so with no topic and no text the user only sees the
                // topic message.
                if (topic.equals("Select A Topic")) {
                    Toast.makeText(PeerAskDoctor.this, "Please Select A Topic.", Toast.LENGTH_SHORT).show();
                } else if (description.isEmpty()) {
                    Toast.makeText(PeerAskDoctor.this, "Please write your question.", Toast.LENGTH_SHORT).show();
                } else {
                    askDoctor(topic, description);
                }
            }
        });
    }

    private void askDoctor(String topic, String description) {
        dialog.show();
        try {
            // Each name and value is encoded on its own before joining with = and &; for example
            // the topic "HIV and AIDS." becomes HIV+and+AIDS. so its spaces cannot break the
            // query.
            String data = URLEncoder.encode("action", "UTF-8") + "="
                    + URLEncoder.encode("ask_doctor", "UTF-8");
            data += "&" + URLEncoder.encode("email", "UTF-8") + "="
                    + URLEncoder.encode(databaseHelper.getUserEmail(), "UTF-8");
            data += "&" + URLEncoder.encode("topic", "UTF-8") + "="
                    + URLEncoder.encode(topic, "UTF-8");
            data += "&" + URLEncoder.encode("description", "UTF-8") + "="
                    + URLEncoder.encode(description, "UTF-8");

            // addr ends with "api.php?", so appending data gives the whole request URL, with the
            // question inside it.
            String url = Utilities.addr + data;
            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e("Response: ", "Message: " + response);
                    dialog.dismiss();
                    // Only the exact body "true" counts as sent; any other reply leaves the fields
                    // filled so the user can try again.
                    if (response.equals("true")) {
                        Toast.makeText(PeerAskDoctor.this, "Your Question has been sent", Toast.LENGTH_SHORT).show();
                        askQuestion.setText("");
                        askTopic.setSelection(0);
                    } else {
                        Toast.makeText(PeerAskDoctor.this, "Your Question was not sent, try again", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.dismiss();
                    Toast.makeText(PeerAskDoctor.this, "Network error", Toast.LENGTH_SHORT).show();
                }
            });
            RequestQueue requestQueue = Utilities.requestQueue(this);
            requestQueue.add(sr);
        } catch (Exception g) {
            dialog.dismiss();
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(PeerAskDoctor.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    public void openDatabase() {
        // These overrides supply the schema. onCreate makes both tables, and onUpgrade drops
        // CURENT_USER and calls onCreate, whose IF NOT EXISTS rebuilds CURENT_USER empty and keeps
        // ACCOUNT_TYPE as it was.
        databaseHelper = new DatabaseManager(this, "db.db", 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS CURENT_USER (EMAIL TEXT,  PASSWORD TEXT,  NAME TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (TYPE TEXT,  ORGANIZATION TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS CURENT_USER");
                onCreate(db);
            }
        };
    }
}
