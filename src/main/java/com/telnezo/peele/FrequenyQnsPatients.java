/*
 * Lists the question topics for one health subject named in the launching intent. onCreate titles
 * the screen with the subject, picks a header image by matching the exact subject text, and
 * requests that subject's topics from the server with Volley. Each topic's question, description
 * and four image names are appended to parallel arrays. Those arrays go with the chosen image into
 * PatientQuestionsAdapter for the pqnlist list. The refresh menu item repeats the same request,
 * and a result with no usable topics opens a dialog through showMessage instead.
 */
package com.telnezo.peele;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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

public class FrequenyQnsPatients extends AppCompatActivity {

    /**
     * Parallel arrays with one slot per topic, reset before each request and filled by the
     * response in the same order; they are fields so the anonymous listeners can reassign them.
     */
    String[] titles = new String[0];
    String externalVal;
    String[] descriptions = new String[0];
    String[] img1 = new String[0];
    String[] img2 = new String[0];
    String[] img3 = new String[0];
    String[] img4 = new String[0];
    /**
     * Mipmap resource id chosen from the subject; stays 0 when no subject matches.
     */
    int image;
    /**
     * Short key set next to image for each known subject; stays null when no subject matches.
     */
    String taction = null;
    ListView lv;
    /**
     * One builder shared by every showMessage call.
     */
    AlertDialog.Builder builder;
    String[] arrTopic = new String[0];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequeny_qns_patients);

        //receive the subject of the category clicked
        Intent intent = getIntent();
        // Requires extras carrying a subject string; the title, the image choice and the request
        // all use it as is, and a null value would throw at the first equals below.
        externalVal = intent.getExtras().getString("subject");

        //change the title of the activity
        setTitle(externalVal);

        //The bulder
        builder = new AlertDialog.Builder(this);


        //deifne action
        if (externalVal.equals("HIV and AIDS.")) {
            //set image
            image = R.mipmap.hiv2;
            // Each branch needs the exact subject text including its trailing period, so "HIV and
            // AIDS" without the period matches no branch and leaves image at 0.
            taction = "hiv";
        } else if (externalVal.equals("STDs.")) {
            //set image
            image = R.mipmap.std2;
            taction = "std";
        } else if (externalVal.equals("Maternal Health.")) {
            //set image
            image = R.mipmap.mama;
            taction = "maternal";

        } else if (externalVal.equals("Family Planning.")) {
            //set image
            image = R.mipmap.fam;
            taction = "family";

        } else if (externalVal.equals("Menstruation.")) {
            //set image
            image = R.mipmap.mens;
            taction = "menstruation";


        } else if (externalVal.equals("Teenage Pregnancies.")) {
            //set image
            image = R.mipmap.tenagep;
            taction = "tpregnancies";
        }

        try {
            // Emptying the arrays first means the response appends to empty arrays rather than to
            // rows from an earlier fetch.
            titles = new String[0];
            descriptions = new String[0];
            img1 = new String[0];
            img2 = new String[0];
            img3 = new String[0];
            img4 = new String[0];
            // The query is request=<subject>&action=topics appended to Utilities.addr; the full
            // subject text is sent, so "Maternal Health." goes out as Maternal+Health. with the
            // period unchanged.
            String data = URLEncoder.encode("request", "UTF-8") + "=" + URLEncoder.encode(externalVal, "UTF-8");
            data += "&" + URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("topics", "UTF-8");
            String url = Utilities.addr + data;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {


                            try {
                                // The reply must be a JSON object with a TOPICS array; anything
                                // else lands in the outer catch, which toasts the raw response.
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray topics = jsonObject.getJSONArray("TOPICS");
                                for (int j = 0; j < topics.length(); j++) {
                                    try {


                                        JSONObject topic = topics.getJSONObject(j);

                                        // The six arrays grow together per topic; every key is
                                        // read first, so an entry missing one is skipped whole.
                                        String question = topic.getString("QUESTION"), description = topic.getString("DESCRIPTION");
                                        String bitmap1 = topic.getString("BITMAP1"), bitmap2 = topic.getString("BITMAP2"), bitmap3 = topic.getString("BITMAP3"), bitmap4 = topic.getString("BITMAP4");
                                        titles = adds(titles, question);
                                        descriptions = adds(descriptions, description);
                                        img1 = adds(img1, bitmap1);
                                        img2 = adds(img2, bitmap2);
                                        img3 = adds(img3, bitmap3);
                                        img4 = adds(img4, bitmap4);


                                    } catch (Exception e) {
                                        Log.e("net: ", "Not working");
                                        // A bad topic shows a toast with its exception and the
                                        // loop goes on; several bad topics queue several toasts.
                                        Toast.makeText(FrequenyQnsPatients.this, "Json Error" + e, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                //use the adapter to push the details or else just push the progress bar down

                                if (titles.length > 0) {

                                    // The list is looked up on each good response and given a new
                                    // adapter, which replaces whatever an earlier fetch set.
                                    lv = (ListView) findViewById(R.id.pqnlist);
                                    // image is the same resource id for every row, while img1 to
                                    // img4 hold each topic's four names at that topic's index.
                                    PatientQuestionsAdapter questionAdapter = new PatientQuestionsAdapter(FrequenyQnsPatients.this, titles, descriptions, image, img1, img2, img3, img4);
                                    lv.setAdapter(questionAdapter);


                                } else {
                                    // Covers an empty TOPICS array and one whose entries all
                                    // failed; the list is not touched, so rows from an earlier
                                    // fetch stay shown.
                                    showMessage("Ohh Ohh!,", "Nothing to show yet.");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(FrequenyQnsPatients.this, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Network or server failures only toast, and the list keeps whatever
                            // it showed before.
                            Toast.makeText(FrequenyQnsPatients.this, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    }
            );
            RequestQueue requestQueue = Utilities.requestQueue(FrequenyQnsPatients.this);
            // Adding the request starts it in the background; the listeners above run later, after
            // onCreate has returned.
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            // Catches failures while building or queuing the request, such as an encoding error,
            // so no request is sent.
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(FrequenyQnsPatients.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tools, menu);
        // Returning true makes the tools menu appear.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Messages only shows a toast.
            case R.id.action_messages:
                Toast.makeText(this, "Messages selected", Toast.LENGTH_SHORT).show();
                return true;
            // Refresh resets the arrays and fetches the same topics again into pqnlist.
            case R.id.action_refresh:
                //get questions by category again
                try {
                    // Same reset and request as in onCreate, reusing the stored subject and image,
                    // so a refresh redraws pqnlist with the latest topics.
                    titles = new String[0];
                    descriptions = new String[0];
                    img1 = new String[0];
                    img2 = new String[0];
                    img3 = new String[0];
                    img4 = new String[0];
                    String data = URLEncoder.encode("request", "UTF-8") + "=" + URLEncoder.encode(externalVal, "UTF-8");
                    data += "&" + URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("topics", "UTF-8");
                    String url = Utilities.addr + data;
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {


                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        JSONArray topics = jsonObject.getJSONArray("TOPICS");
                                        for (int j = 0; j < topics.length(); j++) {
                                            try {


                                                JSONObject topic = topics.getJSONObject(j);
                                                // As in onCreate, all six keys are read before any
                                                // array grows, so a topic missing one is left out of
                                                // every array.
                                                String question = topic.getString("QUESTION"), description = topic.getString("DESCRIPTION");
                                                String bitmap1 = topic.getString("BITMAP1"), bitmap2 = topic.getString("BITMAP2"), bitmap3 = topic.getString("BITMAP3"), bitmap4 = topic.getString("BITMAP4");

                                                titles = adds(titles, question);
                                                descriptions = adds(descriptions, description);
                                                img1 = adds(img1, bitmap1);
                                                img2 = adds(img2, bitmap2);
                                                img3 = adds(img3, bitmap3);
                                                img4 = adds(img4, bitmap4);
                                            } catch (Exception e) {
                                                Log.e("net: ", "Not working");
                                                Toast.makeText(FrequenyQnsPatients.this, "Json Error" + e, Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        //use the adapter to push the details or else just push the progress bar down

                                        if (titles.length > 0) {

                                            lv = (ListView) findViewById(R.id.pqnlist);
                                            PatientQuestionsAdapter questionAdapter = new PatientQuestionsAdapter(FrequenyQnsPatients.this, titles, descriptions, image, img1, img2, img3, img4);
                                            lv.setAdapter(questionAdapter);


                                        } else {
                                            // An empty refresh leaves the previous adapter in
                                            // place; its arrays are the older objects, not the
                                            // ones just emptied.
                                            showMessage("Ohh Ohh!,", "Nothing to show yet.");
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(FrequenyQnsPatients.this, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    Toast.makeText(FrequenyQnsPatients.this, "Connection Error", Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                    RequestQueue requestQueue = Utilities.requestQueue(FrequenyQnsPatients.this);
                    requestQueue.add(stringRequest);
                } catch (Exception e) {
                    Log.e("error Response: ", "make sure you have internet connection");
                    Toast.makeText(FrequenyQnsPatients.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
                }

            // Refresh has no return of its own and falls through to here, so it also returns true,
            // as does any other item.
            default:
                return true;

        }

    }

    /**
     * Returns a new array one slot longer with name last, so ["q1"] plus "q2" gives ["q1","q2"];
     * the input stays unchanged, so the result must be stored back. Appending n topics this way
     * copies about n²/2 entries in all.
     */
    public String[] adds(String[] arr, String name) {
        // creating new arr of size arr.length+1
        String tempArr[] = new String[arr.length + 1];

        // loop to copy elements of original
        // array to new array
        for (int i = 0; i < arr.length; i++) {
            tempArr[i] = arr[i];
        }

        // adding new element to the new array
        tempArr[tempArr.length - 1] = name;

        // returning the new array
        return tempArr;
    }

    /**
     * Sets the title and message on the shared builder and shows a new dialog on each call; being
     * cancelable, it closes on back or an outside tap. Nothing clears the earlier settings, so
     * each call must set both the title and the message, as the callers do.
     */
    public void showMessage(String title, String message) {
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }
}
