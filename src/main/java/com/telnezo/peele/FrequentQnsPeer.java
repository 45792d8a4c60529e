/*
 * Shows the frequent questions for one topic, whose name arrives as the subject extra of the
 * starting intent and also becomes the screen title. onCreate picks an icon for the topic and
 * sends a Volley GET with request set to the topic and action set to topics. The response is
 * parsed from its TOPICS array into six parallel arrays that feed a PatientQuestionsAdapter, and
 * the refresh item repeats that request. An unread badge in the action bar is filled by a
 * count_notifications request using the email from the local database. That database is opened in
 * onCreate and closed in onDestroy.
 */
package com.telnezo.peele;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

public class FrequentQnsPeer extends AppCompatActivity {
    ListView lv;
    private DatabaseManager databaseHelper = null;
    AlertDialog.Builder builder;
    /**
     * Parallel arrays grown one item at a time by adds: index i of titles, descriptions and img1
     * to img4 all belong to the same question.
     */
    String titles[] = new String[0];
    String descriptions[] = new String[0];
    String img1[] = new String[0];
    String img2[] = new String[0];
    String img3[] = new String[0];
    String img4[] = new String[0];
    /**
     * Icon resource for the topic; it stays 0 when the subject matches none of the known topics.
     */
    int image;
    String taction = null;
    String [] arrTopic = new String[0];
    /**
     * Topic name from the intent, kept so the refresh action can send the same request again.
     */
    String externalVal;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequent_qns_peer);
        openDatabase();
        Intent myInt = getIntent();
        Bundle myExtra = myInt.getExtras();
        // The intent must carry a subject string: with no extras this call fails, and with no such
        // key the equals call below fails, both with a NullPointerException.
        externalVal = myExtra.getString("subject");
        setTitle(externalVal);
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Subjects must match exactly, trailing period included; these are the same strings
        // FeedQuestionsAdapter checks.
        if(externalVal.equals("HIV and AIDS.")){
            image = R.mipmap.hiv2;
            taction = "hiv";
        }

        else if (externalVal.equals("STDs.")){
            image = R.mipmap.std2;
            taction = "std";
        }

        else if (externalVal.equals("Maternal Health.")) {
            image = R.mipmap.mama;
            taction = "maternal";
        }
        else if (externalVal.equals("Family Planning.")) {
            image = R.mipmap.fam;
            taction = "family";
        }
        else if (externalVal.equals("Menstruation.")) {
            image = R.mipmap.mens;
            taction = "menstruation";
        }
        else if (externalVal.equals("Teenage Pregnancies.")) {
            image = R.mipmap.tenagep;
            taction = "tpregnancies";
        }

        try{
            // URLEncoder turns spaces into plus signs, so the topic HIV and AIDS. gives
            // request=HIV+and+AIDS.&action=topics; this is appended to Utilities.addr with no
            // separator added.
            String data  = URLEncoder.encode("request", "UTF-8") + "=" + URLEncoder.encode(externalVal, "UTF-8");
            data += "&" + URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("topics", "UTF-8");

            String url = Utilities.addr + data;
            // Volley calls these listeners on the main thread, which is why they can change the
            // list view and show toasts directly.
            StringRequest pRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject js = new JSONObject(response);
                        JSONArray jar = js.getJSONArray("TOPICS");
                        for(int x = 0; x < jar.length(); x++){
                            // Each entry is parsed in its own try, and all six fields are read
                            // before anything is added, so a bad entry is skipped whole and the
                            // six arrays keep equal lengths.
                            try{
                                JSONObject thisObj = jar.getJSONObject(x);
                                String title = thisObj.getString("QUESTION");
                                String description = thisObj.getString("DESCRIPTION");
                                String bitmap1 = thisObj.getString("BITMAP1");
                                String bitmap2 = thisObj.getString("BITMAP2");
                                String bitmap3 = thisObj.getString("BITMAP3");
                                String bitmap4 = thisObj.getString("BITMAP4");
                                titles = adds(titles, title);
                                descriptions = adds(descriptions, description);
                                img1 = adds(img1, bitmap1);
                                img2 = adds(img2, bitmap2);
                                img3 = adds(img3, bitmap3);
                                img4 = adds(img4, bitmap4);
                            }
                            catch (Exception exx){
                                Log.e("net: ", "Not working");
                                Toast.makeText(FrequentQnsPeer.this, "Json Error" +exx, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // An empty TOPICS array, or one whose entries all failed to parse, shows
                        // the nothing-to-show dialog instead of a list.
                        if(titles.length > 0) {

                            // The adapter receives the arrays themselves, so reassigning the
                            // fields later does not change an adapter that is already set.
                            lv = (ListView) findViewById(R.id.pqnlist2);
                            PatientQuestionsAdapter arrAdapter = new PatientQuestionsAdapter(FrequentQnsPeer.this, titles, descriptions, image, img1, img2, img3, img4);
                            lv.setAdapter(arrAdapter);
                        }
                        else{
                            showMessage("Ohh Ohh!,", "Nothing to show yet.");
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(FrequentQnsPeer.this, "JSONObject js failed "+response, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                // Network and HTTP failures arrive here later, not in the catch block below.
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(FrequentQnsPeer.this, "Connection Error", Toast.LENGTH_SHORT).show();
                }
            });
            // add it to the RequestQueue
            RequestQueue queue2 = Utilities.requestQueue(this);
            queue2.add(pRequest);

        }
        catch (Exception ioe){
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tools, menu);

        // The item's action view is replaced by the menu_item layout, whose TextView serves as the
        // unread badge that countMessages fills in later.
        final MenuItem menuItem = menu.findItem(R.id.action_messages);

        MenuItemCompat.setActionView(menuItem, R.layout.menu_item);
        // The cast expects the root of menu_item to be a RelativeLayout.
        RelativeLayout notifCount = (RelativeLayout) MenuItemCompat.getActionView(menuItem);
        final TextView tv = (TextView) notifCount.findViewById(R.id.cartCountTextView);
        countMessages(tv);
        // Clicks go to the custom action view, which opens Messanger and clears the badge at once
        // without asking the server.
        notifCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(FrequentQnsPeer.this, Messanger.class);
                startActivity(in);
                tv.setText(null);
                tv.setVisibility(View.INVISIBLE);

            }
        });
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onResume() {
        // Rebuilding the menu runs onCreateOptionsMenu again, which sends a new count request, so
        // the badge is refreshed each time the screen comes back.
        invalidateOptionsMenu();
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        // Pairs with openDatabase, which onCreate calls before anything else that could fail, so
        // databaseHelper is set by the time this runs.
        databaseHelper.close();
        super.onDestroy();
    }
    private void countMessages(final TextView tv){
        try{
            // Builds action=count_notifications&user_email=..., appended to the same
            // Utilities.addr base as the topic request.
            String data  = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("count_notifications", "UTF-8");

            // If getUserEmail returns null, URLEncoder.encode throws a NullPointerException, the
            // catch below logs it and no request is sent, so the badge stays empty.
            data += "&" + URLEncoder.encode("user_email", "UTF-8") + "=" +  URLEncoder.encode(databaseHelper.getUserEmail(), "UTF-8");
            String url = Utilities.addr + data;
            StringRequest pRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The badge changes only for a real count: null, empty, the text null and 0
                    // all leave it as it is, while a response of 3 sets the background and shows
                    // 3.
                    if(response != null && !response.isEmpty() && !response.equals("null") && !response.equals("0")){
                        Resources res = getResources();
                        Drawable drawable = res.getDrawable(R.drawable.notification_back);
                        tv.setBackground(drawable);
                        tv.setText(response);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            // add it to the RequestQueue
            RequestQueue queue2 = Utilities.requestQueue(this);
            queue2.add(pRequest);
        }
        catch (Exception ioe){
            Log.e("error Response: ", "make sure you have internet connection");
        }
    }
    public void openDatabase() {
        // Anonymous subclass of DatabaseManager for db.db at version 1; its onCreate defines the
        // CURENT_USER and ACCOUNT_TYPE tables.
        databaseHelper = new DatabaseManager(this, "db.db", 1) {


            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS CURENT_USER (" +
                        "EMAIL TEXT, " +
                        " PASSWORD TEXT, " +
                        " NAME TEXT)");
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (" +
                        "TYPE TEXT, " +
                        " ORGANIZATION TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
                // Only CURENT_USER is dropped; the onCreate call then recreates it, while
                // ACCOUNT_TYPE keeps its rows because CREATE TABLE IF NOT EXISTS skips a table
                // that already exists.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS CURENT_USER");
                onCreate(sqLiteDatabase);
            }
        };
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_messages:
                Toast.makeText(FrequentQnsPeer.this, "Messages selected", Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_refresh:
                // Same request and parsing as in onCreate, but here the arrays are reset inside
                // the response listener; if the body fails to parse, the reset never happens and
                // the old list stays on screen.
                try{
                    String data  = URLEncoder.encode("request", "UTF-8") + "=" + URLEncoder.encode(externalVal, "UTF-8");
                    data += "&" + URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("topics", "UTF-8");

                    String url = Utilities.addr + data;
                    StringRequest pRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject js = new JSONObject(response);
                                JSONArray jar = js.getJSONArray("TOPICS");
                                // start from empty lists so a refresh does not duplicate entries
                                titles = new String[0];
                                descriptions = new String[0];
                                img1 = new String[0];
                                img2 = new String[0];
                                img3 = new String[0];
                                img4 = new String[0];
                                for(int x = 0; x < jar.length(); x++){
                                    try{
                                        JSONObject thisObj = jar.getJSONObject(x);
                                        String title = thisObj.getString("QUESTION");
                                        String description = thisObj.getString("DESCRIPTION");
                                        String bitmap1 = thisObj.getString("BITMAP1");
                                        String bitmap2 = thisObj.getString("BITMAP2");
                                        String bitmap3 = thisObj.getString("BITMAP3");
                                        String bitmap4 = thisObj.getString("BITMAP4");
                                        titles = adds(titles, title);
                                        descriptions = adds(descriptions, description);
                                        img1 = adds(img1, bitmap1);
                                        img2 = adds(img2, bitmap2);
                                        img3 = adds(img3, bitmap3);
                                        img4 = adds(img4, bitmap4);
                                    }
                                    catch (Exception exx){
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(FrequentQnsPeer.this, "Json Error" +exx, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if(titles.length > 0) {

                                    lv = (ListView) findViewById(R.id.pqnlist2);
                                    PatientQuestionsAdapter arrAdapter = new PatientQuestionsAdapter(FrequentQnsPeer.this, titles, descriptions, image, img1, img2, img3, img4);
                                    lv.setAdapter(arrAdapter);
                                }
                                else{
                                    showMessage("Ohh Ohh!,", "Nothing to show yet.");
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(FrequentQnsPeer.this, "JSONObject js failed "+response, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(FrequentQnsPeer.this, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // add it to the RequestQueue
                    RequestQueue queue2 = Utilities.requestQueue(this);
                    queue2.add(pRequest);

                }
                catch (Exception ioe){
                    Log.e("error Response: ", "make sure you have internet connection");
                    Toast.makeText(this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Returns true for every item, including items neither case matches, so no item is passed
        // on to the superclass.
        return true;
    }
    /**
     * Returns a copy one longer with add appended and leaves inp unchanged, so an empty array and
     * a give [a].
     */
    public String[] adds(String inp[], String add){
        int lenght = inp.length;
        String out[] = new String[lenght + 1];
        for(int i = 0; i < lenght; i++){
            out[i] = inp[i];
        }
        out[lenght] = add;
        return out;
    }
    /**
     * Reuses the one builder made in onCreate: each call overwrites its title and message, and
     * show creates and displays a new dialog.
     */
    public void showMessage(String title, String message) {
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }
}
