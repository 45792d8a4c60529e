/*
 * Shows another user's public profile. onCreate takes the user's email from the launching intent,
 * binds the profile views and then calls GetComments. GetComments sends a Volley GET with action
 * fetchPublicProfile and fills the views from the first record of the reply. The per-topic
 * performance texts, the post, comment and like counts, the organization, the name and the avatar
 * are all written in the response callback, which Volley runs on the main thread. adds is a
 * standalone helper that returns a copy of an array one element longer.
 */
package com.telnezo.peele;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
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

public class PublicProfile extends AppCompatActivity {


    /**
     * Views filled from the fetched profile record; they are bound in onCreate before GetComments
     * runs, so the callback can write to every one of them.
     */
    TextView totalLikes,totalComments,totalPosts,userFullName,userOrganization;
    TextView hivperformance,stdperformance,fplanningperformance,maternalperformance,tpregnancyperformance,mensturuationperformance;
    ImageView avator;
    String userEmail;
    /**
     * Created in onCreate; the callback passes it Utilities.img_url joined with the record's
     * BITMAP value as the avatar URL.
     */
    public ImageLoader imageLoader;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_profile);
        // The email chooses which profile is fetched, because it becomes the userEmail query
        // parameter.
        userEmail = getIntent().getExtras().getString("userEmail");

        hivperformance =(TextView)findViewById(R.id.hivperformance);
        stdperformance =(TextView)findViewById(R.id.stdperformance);
        maternalperformance =(TextView)findViewById(R.id.maternalperformance);
        fplanningperformance =(TextView)findViewById(R.id.fplanningperformance);
        tpregnancyperformance =(TextView)findViewById(R.id.tpregnancyperformance);
        mensturuationperformance =(TextView)findViewById(R.id.mensturuationperformance);

        totalPosts =(TextView)findViewById(R.id.totalPosts);
        totalComments =(TextView)findViewById(R.id.totalComments);
        totalLikes =(TextView)findViewById(R.id.totalLikes);
        imageLoader=new ImageLoader(this);



        userOrganization =(TextView)findViewById(R.id.userOrganization);
        userFullName =(TextView)findViewById(R.id.userFullName);
        avator = (ImageView)findViewById(R.id.avator);

        // Called last, after every view and imageLoader exist, because the response callback
        // writes to all of them.
        GetComments(userEmail);

    }


    /**
     * Builds the query action=fetchPublicProfile&userEmail=..., with each name and value
     * URL-encoded as UTF-8, appends it straight to Utilities.addr and queues a GET. The reply is
     * read as a JSON object whose USERS array holds the profile as its first entry.
     */
    public void GetComments(String userEmail) {
        try {
            String data =      URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("fetchPublicProfile", "UTF-8");
            data += "&" + URLEncoder.encode("userEmail", "UTF-8") + "=" +URLEncoder.encode(userEmail, "UTF-8");
            String url = Utilities.addr + data;
            StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject obj = null;
                        JSONArray topics = null;
                        try {
                            obj = new JSONObject(response);
                            // A reply that is not JSON, or that has no USERS array, throws
                            // JSONException here and only prints a stack trace, so the views keep
                            // their layout text.
                            topics = obj.getJSONArray("USERS");
                            JSONObject arr = null;
                            try {
                                // An empty USERS array throws here and ends in the toast below.
                                // Each getString also throws if its key is absent, so filling
                                // stops at the first missing key: views set before it keep their
                                // new text, and the toast is still shown.
                                arr = topics.getJSONObject(0);
                                // These four keys must be present for any view to be filled, since
                                // a missing one throws before the first setText.
                                String email = arr.getString("EMAIL");
                                String phone = arr.getString("PHONE");
                                String gender = arr.getString("SEX");
                                String internetAge = arr.getString("PREVLAGE");

                                hivperformance.setText(arr.getString("HIV"));
                                stdperformance.setText(arr.getString("STD"));
                                maternalperformance.setText(arr.getString("MARTERNAL"));
                                fplanningperformance.setText(arr.getString("F_PLANNING"));
                                tpregnancyperformance.setText(arr.getString("T_PREGNANCY"));
                                mensturuationperformance.setText(arr.getString("MENSTRUATION"));

                                totalPosts.setText(arr.getString("POSTS"));
                                totalComments.setText(arr.getString("COMMENTS"));
                                totalLikes.setText(arr.getString("LIKES"));

                                userOrganization.setText(arr.getString("ORGANIZATION"));
                                userFullName.setText(arr.getString("NAME"));
                                imageLoader.DisplayImage(Utilities.img_url + arr.getString("BITMAP"), avator);

                            } catch (Exception e1) {
                                Log.e("net: ", "Not working");
                                Toast.makeText(PublicProfile.this, "Could not read this profile", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors only print a stack trace; nothing is shown to
                        // the user.
                        error.printStackTrace();
                    }
                });
            //Creating a request queue
            RequestQueue requestQueue = Utilities.requestQueue(PublicProfile.this);

            //Adding request to the queue
            requestQueue.add(getRequest);
        } catch (Exception e) {
            // Reached if encoding or queueing throws, for example when userEmail is null and
            // URLEncoder.encode fails; the request is then never sent.
            Log.e("error Response: ", "make sure you have internet connection");
        }
    }

    /**
     * Returns a new array one longer than the input, with element at the end; the input array is
     * not changed. For example, {"a","b"} plus "c" gives {"a","b","c"}, and an empty array gives a
     * one-element array. A null array throws NullPointerException at array.length.
     */
    public String[] adds(String[] array, String element) {
        int length = array.length;
        String[] tempArray = new String[length + 1];
        for (int i = 0; i < length; i++) {
            tempArray[i] = array[i];
        }
        tempArray[length] = element;
        return tempArray;
    }





}
