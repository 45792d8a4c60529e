/*
 * Reads the "input" extra, shows it as the screen title, and sends a single GET with action
 * search_posts and that input. It parses "TOPICS" into eight parallel arrays and passes them to
 * FeedQuestionsAdapter. The arrays belong to this activity instance and start empty, so one
 * onCreate fills them exactly once. Failures are mostly quiet: bad rows and bad JSON are only
 * logged, and only a network error or an empty result shows a toast.
 */
package com.telnezo.peele;

import android.os.Bundle;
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

/**
 * Lists the posts that match the "input" extra (a search word, a suggestion or a post title from
 * Peer), in the same rows as Peer's posts list.
 */
public class FullSearchPosts extends AppCompatActivity {

    /**
     * Parallel arrays with one entry per matching post at the same index.
     */
    String[] titles = {};
    String[] descriptions = {};
    String[] id = {};
    String[] img1 = {};
    String[] img2 = {};
    String[] img3 = {};
    String[] img4 = {};
    String[] top = {};
    String input;
    ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_search_posts);
        // getExtras() returns null when the Intent carries no extras, so the caller must always
        // put "input".
        input = getIntent().getExtras().getString("input");
        setTitle(input);
        lv = findViewById(R.id.searchResults);
        searchPosts(input);
    }

    private void searchPosts(String input) {
        try {
            String data = URLEncoder.encode("action", "UTF-8") + "="
                    + URLEncoder.encode("search_posts", "UTF-8");
            // The input is URL-encoded, so spaces or "&" in a search cannot break the query. For
            // example, "chest pain" is sent as "chest+pain".
            data += "&" + URLEncoder.encode("input", "UTF-8") + "="
                    + URLEncoder.encode(input, "UTF-8");

            String url = Utilities.addr + data;
            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject js = new JSONObject(response);
                        // If "TOPICS" is missing, the JSONException is only printed, and the
                        // screen stays empty with no message.
                        JSONArray jArray = js.getJSONArray("TOPICS");
                        for (int i = 0; i < jArray.length(); i++) {
                            try {
                                JSONObject oneObject = jArray.getJSONObject(i);

                                id = adds(id, oneObject.getString("ID"));
                                titles = adds(titles, oneObject.getString("QUESTION"));
                                descriptions = adds(descriptions, oneObject.getString("DESCRIPTION"));
                                img1 = adds(img1, oneObject.getString("BITMAP1"));
                                top = adds(top, oneObject.getString("TOPIC"));
                                img2 = adds(img2, oneObject.getString("BITMAP2"));
                                img3 = adds(img3, oneObject.getString("BITMAP3"));
                                img4 = adds(img4, oneObject.getString("BITMAP4"));

                            } catch (Exception e) {

                                // A row missing a key is only logged, with no toast, and the loop
                                // goes on.
                                Log.e("net: ", "Not working");
                            }

                        }
                        // At least one title is needed to build the adapter. Otherwise a short
                        // toast shows "Nothing to show.".
                        if (titles.length >= 1) {
                            // The argument order (titles, descriptions, top, img1 to img4, id)
                            // must match FeedQuestionsAdapter's constructor.
                            FeedQuestionsAdapter adapter = new FeedQuestionsAdapter(FullSearchPosts.this, titles, descriptions, top, img1, img2, img3, img4, id);
                            lv.setAdapter(adapter);
                        } else {
                            Toast.makeText(FullSearchPosts.this, "Nothing to show.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(FullSearchPosts.this, "Connection Error", Toast.LENGTH_SHORT).show();
                }
            });
            // Volley runs both listeners on the main thread, so they can set the adapter and show
            // toasts directly.
            RequestQueue requestQueue = Utilities.requestQueue(this);
            requestQueue.add(sr);
        } catch (Exception g) {

            // Only failures while building the request reach this catch, and they are logged
            // without telling the user.
            Log.e("error Response: ", "make sure you have internet connection");
        }
    }

    /**
     * Returns a new array of size currentSize + 1 with newElement at index currentSize. The input
     * array is left as it is.
     */
    public String[] adds(String[] mStringArray, String newElement) {
        int currentSize = mStringArray.length;
        String newArray[] = new String[currentSize + 1];
        for (int i = 0; i < currentSize; i++) {
            newArray[i] = mStringArray[i];
        }
        newArray[currentSize] = newElement;
        return newArray;
    }
}
