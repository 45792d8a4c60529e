/*
 * Lists the signed-in patient's referrals fetched from the server. onCreate opens the local store
 * to get the user's email and sends a Volley GET with the action getUserReferals. The response
 * callback grows thirteen parallel arrays by one for each complete entry in the REFERALS JSON
 * array. Every array gains an element in the same step, so index i in each describes the same
 * referral, and all of them are passed together to MyReferralsAdapter. An empty result shows a
 * dialog instead.
 */
package com.telnezo.peele;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;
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

public class MyReferrals extends AppCompatActivity {

    /**
     * Static and replaced by each openDatabase call; it must be opened before onCreate reads the
     * email.
     */
    private static DatabaseManager databaseHelper;
    /**
     * Starts empty rather than null, so adds can extend it and the length check after parsing
     * works when no entry parses.
     */
    String id[] = new String[0];
    String sender[] = new String[0];
    String dates[] = new String[0];
    String topic[] = new String[0];
    String description[] = new String[0];
    String emails[] = new String[0];
    String bitmaps[] = new String[0];
    String organizations[] = new String[0];
    String names[] = new String[0];
    String health_worker[] = new String[0];
    String health_worker_bitmap[] = new String[0];
    String symptomImages[] = new String[0];
    String audioRecordings[] = new String[0];

    ListView lv;
    AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_referrals);

        // Must run before the request is built, because the patient email comes from the store.
        openDatabase();
        builder = new AlertDialog.Builder(MyReferrals.this);

        lv = (ListView)findViewById(R.id.lv_referals);

        try {
            // Both values go in the query string: Utilities.addr followed by "patient=", the
            // encoded email, then "&action=getUserReferals".
            String data = URLEncoder.encode("patient", "UTF-8")
                    + "=" + URLEncoder.encode(databaseHelper.getUserEmail(), "UTF-8");

            data += "&" + URLEncoder.encode("action", "UTF-8")
                    + "=" + URLEncoder.encode("getUserReferals", "UTF-8");

            String url = Utilities.addr + data;

            RequestQueue queue = Utilities.requestQueue(MyReferrals.this);
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {

                @Override

                public void onResponse(String response) {
                    try {
                        Log.e("Response", response);
                        JSONObject jObj = new JSONObject(response);
                        // A missing REFERALS key throws JSONException into the outer catch, so
                        // neither the list nor the empty-state dialog is shown.
                        JSONArray JA = jObj.getJSONArray("REFERALS");

                        for (int k = 0; k < JA.length(); k++) {

                            try {

                                JSONObject JO = JA.getJSONObject(k);

                                // every field is read before any is added, so an entry missing one is skipped whole
                                String referralId = JO.getString("ID");
                                String senderEmail = JO.getString("SENDER");
                                String date = JO.getString("DATES");
                                String topicName = JO.getString("TOPIC");
                                String descriptionText = JO.getString("DESCRIPTION");
                                String email = JO.getString("EMAILS");
                                String bitmap = JO.getString("BITMAP");
                                String organization = JO.getString("ORG");
                                String name = JO.getString("NAME");
                                String healthWorker = JO.getString("HEALTH_WORKER");
                                String healthWorkerBitmap = JO.getString("HEALTH_WORKER_BITMAP");
                                String symptomImage = JO.getString("IMAGENAME");
                                String audioRecording = JO.getString("AUDIONAME");

                                // Appending only after all thirteen reads succeed keeps every
                                // array the same length, so index k means the same referral in
                                // each.
                                id = adds(id,referralId);
                                sender = adds(sender,senderEmail);
                                dates = adds(dates,date);
                                topic = adds(topic,topicName);
                                description = adds(description,descriptionText);
                                emails = adds(emails,email);
                                bitmaps = adds(bitmaps,bitmap);
                                organizations = adds(organizations,organization);
                                names = adds(names,name);
                                health_worker = adds(health_worker,healthWorker);
                                health_worker_bitmap = adds(health_worker_bitmap,healthWorkerBitmap);
                                symptomImages = adds(symptomImages,symptomImage);
                                audioRecordings = adds(audioRecordings,audioRecording);

                            }catch (Exception ex) {
                                Log.e("net: ", "Not working");
                                // A bad entry is reported with a toast and skipped, and the loop
                                // moves on to the next one.
                                Toast.makeText(MyReferrals.this, "Json Error" + ex, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Zero means the server returned no entries or none of them had every
                        // field.
                        if(id.length > 0) {

                            MyReferralsAdapter myAdapater = new MyReferralsAdapter(MyReferrals.this,id,sender,dates,topic,description,emails,bitmaps,organizations,names,health_worker,health_worker_bitmap,symptomImages,audioRecordings);

                            lv.setAdapter(myAdapater);

                        } else {
                            showMessage("Ohh Ohh!,", "Nothing to show yet.");
                        }

                    } catch (JSONException js) {
                        js.printStackTrace();

                        Toast.makeText(MyReferrals.this, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(MyReferrals.this, "Connection Error", Toast.LENGTH_SHORT).show();
                }
            });
            queue.add(strReq);
        } catch (Exception ex) {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(MyReferrals.this, "make sure you have internet connection",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns a copy one element longer with item at the end and leaves myArray unchanged;
     * adds({"a","b"}, "c") gives {"a","b","c"}. Each call copies the whole array, so n entries
     * cost about n*n/2 copies per array.
     */
    public String[] adds(String [] myArray, String item) {
        String[] newArray = new String[myArray.length + 1];
        for (int i = 0; i < myArray.length; i++) {
            newArray[i] = myArray[i];
        }
        newArray[newArray.length - 1] = item;
        return newArray;
    }

    /**
     * Reuses the activity's builder; it is cancelable so the user can dismiss the dialog with back
     * or a tap outside it.
     */
    public void showMessage(String title,String Message){
        builder.setCancelable(true);

        builder.setTitle(title);
        builder.setMessage(Message);

        builder.show();
    }

    public void openDatabase(){
        // Opens the same "db.db" file with the same schema as MainActivity and MessageService, so
        // the definitions must stay in step.
        databaseHelper = new DatabaseManager(MyReferrals.this,"db.db",1) {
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
                // Upgrade drops and recreates only CURENT_USER; ACCOUNT_TYPE survives because its
                // creation is skipped when the table is present.
                db.execSQL("DROP TABLE IF EXISTS CURENT_USER");
                this.onCreate(db);
            }

        };
    }
}
