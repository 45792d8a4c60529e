/*
 * Admin screen that, each time it returns to the front, asks the server for every published topic
 * and lists it, and sends its buttons either to a user list or to PublishSolution. onResume calls
 * getSolutions, which empties eight parallel arrays, queues a Volley GET and fills the arrays in
 * the response callback. Index i of every array describes the same topic, and all eight arrays go
 * to AllQuestionsAdapter together. onClick turns each button id into a subject string for the
 * Users screen.
 */
package com.telnezo.peele;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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

public class Admin extends AppCompatActivity {

    ListView lv;
    AlertDialog.Builder builder;

    /**
     * Parallel arrays with one entry per topic at the same index. They start empty so nothing is
     * listed before the first response arrives.
     */
    String[] id = {}, titles = {}, descriptions = {}, img1 = {}, img2 = {}, img3 = {}, img4 = {}, top = {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        builder = new AlertDialog.Builder(this);
        lv = (ListView) findViewById(R.id.solutions_list);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list each time the user comes back,
        // for example from PublishSolution or Users.
        getSolutions();
    }

    /**
     * Ids not listed in the switch are ignored. Every case starts a new activity and leaves this
     * one on the back stack.
     */
    public void onClick(View v) {
        // on pressing button this method will be called
        switch (v.getId()) {
            case R.id.doctors:
                open_users("My Doctors.");
                break;
            case R.id.peers:
                open_users("My Peer Educators.");
                break;
            case R.id.admins:
                open_users("My Administrators.");
                break;
            case R.id.organizations:
                open_users("My Organizations.");
                break;
            case R.id.hospitals:
                open_users("My Hospitals.");
                break;
            case R.id.publishSolution:
                Intent intent = new Intent(Admin.this, PublishSolution.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Users receives the exact subject text, such as "My Doctors.", under the "subject" extra.
     */
    private void open_users(String subject) {
        Intent intent = new Intent(Admin.this, Users.class);
        intent.putExtra("subject", subject);
        startActivity(intent);
    }

    private void getSolutions() {
        // Resetting before each request stops a later onResume from appending the same topics
        // again. Without it, two resumes that each return 3 topics would show 6 rows.
        id = new String[]{};
        titles = new String[]{};
        descriptions = new String[]{};
        img1 = new String[]{};
        img2 = new String[]{};
        img3 = new String[]{};
        img4 = new String[]{};
        top = new String[]{};

        try {
            // Builds "action=topicsAll", which is appended directly to Utilities.addr to form the
            // GET URL.
            String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("topicsAll", "UTF-8");

            String url = Utilities.addr + data;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // If the "TOPICS" key is absent, getJSONArray throws
                                // JSONException. That lands in the outer catch, which toasts the
                                // raw response.
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray jsonArray = jsonObject.getJSONArray("TOPICS");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        // If a row lacks one of the keys, a toast shows and the
                                        // loop goes on with the next row.
                                        JSONObject jo = jsonArray.getJSONObject(i);
                                        id = adds(id, jo.getString("ID"));
                                        titles = adds(titles, jo.getString("QUESTION"));
                                        descriptions = adds(descriptions, jo.getString("DESCRIPTION"));
                                        top = adds(top, jo.getString("TOPIC"));
                                        img1 = adds(img1, jo.getString("BITMAP1"));
                                        img2 = adds(img2, jo.getString("BITMAP2"));
                                        img3 = adds(img3, jo.getString("BITMAP3"));
                                        img4 = adds(img4, jo.getString("BITMAP4"));
                                    } catch (Exception ae) {
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(Admin.this, "Json Error" + ae, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // The adapter is only built when at least one title was parsed.
                                if (titles.length > 0) {
                                    AllQuestionsAdapter allQuestionsAdapter = new AllQuestionsAdapter(Admin.this, titles, descriptions, top, img1, img2, img3, img4, id);
                                    lv.setAdapter(allQuestionsAdapter);
                                } else {
                                    // Clearing the adapter removes rows left from an earlier load
                                    // before the "nothing to show" dialog appears.
                                    lv.setAdapter(null);
                                    showMessage("Ohh Ohh!,", "Nothing to show yet.");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(Admin.this, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP failures only show a toast and leave the list's
                            // current adapter in place.
                            Toast.makeText(Admin.this, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    });

            //instantiate the RequestQueue
            RequestQueue requestQueue = Utilities.requestQueue(Admin.this);
            // Volley runs both listeners on the main thread, so they can touch lv and show dialogs
            // directly.
            requestQueue.add(stringRequest);

        } catch (Exception exception) {
            // Only failures while building the request reach this catch, such as an encoding
            // exception. Network failures arrive later in onErrorResponse.
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(Admin.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a new array one element longer with item at the end, and leaves list unchanged. For
     * example, adds({"a"}, "b") gives {"a", "b"}, and adds({}, "x") gives {"x"}.
     */
    public String[] adds(String[] list, String item) {
        //create an array with length 1 larger than the list array to be returned
        String[] newArray = new String[list.length + 1];
        //loop through each array element in list, adding each element to the new array
        for (int i = 0; i < list.length; i++) {
            newArray[i] = list[i];
        }
        //add custom item to the end of your new array.
        newArray[newArray.length - 1] = item;
        return newArray;
    }

    /**
     * Reuses the single builder from onCreate. Each call overwrites its title and message and
     * shows a new dialog that back or an outside tap can close.
     */
    public void showMessage(String title, String Message) {
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.show();
    }
}
