/*
 * Shows the frequently asked questions for one subject passed in the launching intent. It requests
 * them from the server with Volley, appends each entry's fields to parallel arrays and hands those
 * arrays to FrequentQuestionsAdapter for the posts list. A ViewFlipper holds the question list and
 * the answer view: the adapter advances it when a row's comments are tapped, and the back button
 * steps it back before leaving. A non-cancelable progress dialog covers the fetch and is dismissed
 * on each outcome of the response, including network errors. A local database helper with two user
 * tables is also set up.
 */
package com.telnezo.peele;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrequentlyAskedQuestions extends AppCompatActivity {

    /**
     * Parallel arrays with one slot per question entry; GetPosts empties them before each fetch
     * and the response appends to all of them in the same order.
     */
    private String[] images = new String[0];
    private String[] fullNames = new String[0];
    private String[] postDate = new String[0];
    private String[] userEmails = new String[0];
    private String[] postTitles = new String[0];
    /**
     * Subject received from the intent and sent as the topic query parameter.
     */
    private String topic;
    private String[] postDescription = new String[0];
    private String[] answers = new String[0];
    private String[] postId = new String[0];


    private ViewFlipper mViewFlipper;

    /**
     * Created in onCreate before GetPosts runs, since GetPosts shows it straight away.
     */
    private ProgressDialog dialog = null;
    DatabaseManager databaseHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequently_asked_questions);

        Bundle bundle = getIntent().getExtras();
        // Requires extras carrying a subject string; getExtras returns null when the intent has
        // none, and that would throw here.
        topic = bundle.getString("subject");

        //opendatabese
        openDatabase();

        //initialize
        dialog = new ProgressDialog(FrequentlyAskedQuestions.this);
        //set message of the dialog
        dialog.setMessage("Please wait...");
        //set cancelable false
        dialog.setCancelable(false);

        //Initialize the viewfliper
        mViewFlipper = (ViewFlipper) this.findViewById(R.id.viewfillper);


        // Runs only after the dialog and flipper exist, because GetPosts shows the dialog and the
        // response passes the flipper to the adapter.
        GetPosts(topic);


    }

    //get posts to display in the listview
    public void GetPosts(final String topic) {
        //show dialog
        dialog.show();

        // Emptying every array first makes the response append to a clean set instead of adding to
        // rows from an earlier fetch; they are fields so the anonymous listener can reassign them.
        images = new String[0];
        fullNames = new String[0];
        postDate = new String[0];
        userEmails = new String[0];
        postTitles = new String[0];
        postDescription = new String[0];
        answers = new String[0];
        postId = new String[0];


        try {
            // The query reads action=fetchClientFrequentQuestions&topic=..., appended directly to
            // Utilities.addr; URLEncoder turns spaces into plus signs, so a topic of "HIV and
            // AIDS." is sent as HIV+and+AIDS. with the period unchanged.
            String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("fetchClientFrequentQuestions", "UTF-8");
            data += "&" + URLEncoder.encode("topic", "UTF-8") + "=" + URLEncoder.encode(topic, "UTF-8");
            String url = Utilities.addr + data;

            //fetch the questions from the server
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {


                            try {
                                // The reply must be a JSON object with a QUESTIONS array; anything
                                // else lands in the outer catch, which dismisses the dialog and
                                // toasts the raw response.
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray questions = jsonObject.getJSONArray("QUESTIONS");
                                for (int i = 0; i < questions.length(); i++) {
                                    try {


                                        JSONObject topic = questions.getJSONObject(i);
                                        // All seven arrays grow together per entry; every key is
                                        // read first, so an entry missing one is left out whole and
                                        // the rows stay in step.
                                        String id = topic.getString("ID");
                                        String image = topic.getString("BITMAP");
                                        String fullName = topic.getString("NAME");
                                        String date = topic.getString("DATE");
                                        String email = topic.getString("EMAIL");
                                        String description = topic.getString("QUESTION");
                                        // ANSWERS is kept as text here; the adapter parses it
                                        // later as an object with an ANSWER array when the row's
                                        // comments are tapped.
                                        String answer = topic.getString("ANSWERS");
                                        postId = adds(postId, id);
                                        images = adds(images, image);
                                        fullNames = adds(fullNames, fullName);
                                        postDate = adds(postDate, date);
                                        userEmails = adds(userEmails, email);
                                        postDescription = adds(postDescription, description);
                                        answers = adds(answers, answer);
                                        // Runs once per good entry; dismissing a dialog that is
                                        // already closed has no further effect.
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        // A bad entry gets its own toast with the exception, and
                                        // the loop goes on with the next entry.
                                        Log.e("net: ", "Not working");
                                        dialog.dismiss();
                                        Toast.makeText(FrequentlyAskedQuestions.this, "Json Error" + e, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                //use the adapter to push the details or else just push the progress bar down

                                if (fullNames.length > 0) {

                                    // fullNames grows only for entries that had all seven keys, so
                                    // reaching here means at least one complete row; an empty
                                    // QUESTIONS array goes to the else branch.
                                    ListView commentListView = (ListView) findViewById(R.id.posts);
                                    ListView bottomList = (ListView) findViewById(R.id.bottom_chats);
                                    // bottomList receives the replies and ansQn shows the tapped
                                    // question when the adapter flips to the answer view.
                                    TextView ansQn = (TextView) findViewById(R.id.ansQuestion);

                                    //sending all the information to the adapter for display
                                    FrequentQuestionsAdapter postAdapter = new FrequentQuestionsAdapter(FrequentlyAskedQuestions.this, images, fullNames,
                                            postDate, userEmails, topic, postDescription, postId, bottomList, mViewFlipper, answers, ansQn);
                                    // The title passed above as topic is GetPosts's parameter,
                                    // because the loop's JSONObject of that name is out of scope
                                    // here, so every row shows the subject as its title.
                                    commentListView.setAdapter(postAdapter);
                                } else {
                                    // Also covers a QUESTIONS array whose entries all failed,
                                    // since fullNames then stays empty.
                                    dialog.dismiss();
                                    Toast.makeText(FrequentlyAskedQuestions.this, "Nothing to show.", Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                dialog.dismiss();

                                // The raw response text is included so an unexpected server reply
                                // is visible on screen.
                                Toast.makeText(FrequentlyAskedQuestions.this, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or server failures only dismiss the dialog and toast; the
                            // arrays stay empty and the list is not touched.
                            dialog.dismiss();
                            Toast.makeText(FrequentlyAskedQuestions.this, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    }
            );

            // The app's one request queue, shared across fetches.
            RequestQueue requestQueue = Utilities.requestQueue(FrequentlyAskedQuestions.this);
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            // Catches failures while building or queuing the request, such as a null topic in the
            // encoder, so no request is sent.
            dialog.dismiss();
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(FrequentlyAskedQuestions.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same growth helper as in the adapter: returns a copy one slot longer with name last, so an
     * empty array plus "7" gives ["7"]; the caller must assign the result back to its field.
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


    @Override
    public void onBackPressed() {
        //This method is called when back button is clicked
        if (mViewFlipper.getDisplayedChild() > 0) {
            // Child 0 is the question list; from any later child back steps one child back instead
            // of leaving, for example from child 1 to child 0.
            mViewFlipper.setDisplayedChild(mViewFlipper.getDisplayedChild() - 1);
        } else {
            // Only on the first child does back leave the activity.
            super.onBackPressed();
            finish();
        }
    }

    //The databbase
    public void openDatabase() {


        // Opens the helper as db.db at version 1; the overrides below define its schema.
        databaseHelper = new DatabaseManager(this, "db.db", 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                //create the tables
                db.execSQL("CREATE TABLE IF NOT EXISTS CURENT_USER (EMAIL TEXT,  PASSWORD TEXT,  NAME TEXT)");
                // Both statements use IF NOT EXISTS, so running onCreate again keeps any table
                // already present.
                db.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (TYPE TEXT,  ORGANIZATION TEXT)");


            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // An upgrade drops only CURENT_USER and reruns onCreate, which recreates it empty;
                // ACCOUNT_TYPE keeps its rows because its create is skipped when it exists.
                db.execSQL("DROP TABLE IF EXISTS CURENT_USER");


                //call on create
                onCreate(db);

            }
        };

    }


}
