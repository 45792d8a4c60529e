/*
 * Shows a list of people's posts fetched from the server and lets the user write a new post in a
 * bottom sheet form. onCreate opens the local database, wires the form and the floating button,
 * and calls GetPosts. GetPosts sends a GET request through the shared Volley queue, rebuilds a set
 * of parallel string arrays from the JSON reply and hands them to PeoplePostsAdapter. Save
 * validates the form and calls SendPost, which sends the post with the stored user email; on a
 * reply of exactly "true" it clears the form and calls GetPosts again. Back first steps the view
 * flipper back, then collapses the sheet, then leaves.
 */
package com.telnezo.peele;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class PeoplePosts extends AppCompatActivity {


    /**
     * Parallel arrays: index i in each one describes the same post, so they are appended together
     * and in step, and GetPosts resets them all to empty before each fetch.
     */
    private String[] images= {};
    private String[] fullNames= {};
    private String[] postDate= {};
    private String[] userEmails= {};
    private String[] postTitles= {};
    private String[] postDescription= {};
    private String[] likeCount= {};
    private String[] commentCount= {};
    private String[] postId= {};
    /**
     * Set by openDatabase before anything else in onCreate; SendPost reads the current user's
     * email from it.
     */
    DatabaseManager databaseHelper;
    private ListView listView;
    /**
     * Modal, non-cancelable wait dialog used only around SendPost; each outcome of that call
     * dismisses it.
     */
    private ProgressDialog dialog = null;
    private ViewFlipper mViewFlipper;
    private EditText mSubject,description;
    private Button btnSave;
    /**
     * Controls the post form sheet; the same instance is passed to PeoplePostsAdapter and checked
     * by onBackPressed.
     */
    private BottomSheetBehavior behavior;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_posts);
        openDatabase();
        dialog = new ProgressDialog(this);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);

        // The form sheet starts collapsed; the floating button below expands it.
        behavior = BottomSheetBehavior.from(findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        mSubject=(EditText)findViewById(R.id.subject);
        description=(EditText)findViewById(R.id.description);
        btnSave=(Button)findViewById(R.id.btn_save);

        listView=(ListView) findViewById(R.id.posts);
        mViewFlipper=(ViewFlipper)findViewById(R.id.viewfillper);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Puts the sheet into new-post mode: blank fields, Save shown and Update hidden,
                // with INVISIBLE keeping the Update button's layout space.
                Button save=(Button)findViewById(R.id.btn_save);
                Button update=(Button)findViewById(R.id.btn_update);

                mSubject.setText("");
                description.setText("");
                save.setVisibility(View.VISIBLE);
                update.setVisibility(View.INVISIBLE);
                behavior.setState(BottomSheetBehavior. STATE_EXPANDED);
            }
        });



        /************fetch posts**************/

        GetPosts();
        /************end fetch posts***********/



        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both fields are checked independently, so each empty one gets its own error at
                // once; MASTER stays true only when both are filled, and only then is the post
                // sent. Example: subject "Hi" with an empty description marks the description and
                // sends nothing.
                boolean MASTER=true;
                if(mSubject.getText().toString()!=null && !mSubject.getText().toString().isEmpty() && !mSubject.getText().toString().isEmpty()){

                }else {
                    mSubject.setError("Topic is required to continue");
                    MASTER=false;
                }


                if(description.getText().toString()!=null && !description.getText().toString().isEmpty()){

                }
                else {
                    description.setError("Content is required to continue");
                    MASTER=false;
                }
                if(MASTER==true){
                    SendPost(mSubject.getText().toString(),description.getText().toString());

                }

            }
        });

    }


    /*===========Send Post==========*/

    public void SendPost( String subject , String dsc){

        // Shown before the request is built; the success, failure, error and exception paths below
        // each dismiss it.
        dialog.show();

        try {
            // Builds a query string of the form
            // action=add_people_posts&email=...&subject=...&description=..., with each key and
            // value passed through URLEncoder so spaces or & in the user's text cannot split the
            // pairs.
            String data = URLEncoder.encode("action", "UTF-8") + "="
                    + URLEncoder.encode("add_people_posts", "UTF-8");
            data += "&" + URLEncoder.encode("email", "UTF-8") + "="
                    + URLEncoder.encode(databaseHelper.getUserEmail(), "UTF-8");

            data += "&" + URLEncoder.encode("subject", "UTF-8") + "="
                    + URLEncoder.encode(subject, "UTF-8");

            data += "&" + URLEncoder.encode("description", "UTF-8") + "="
                    + URLEncoder.encode(dsc, "UTF-8");


            // Defined URL  where to send data
            String url = Utilities.addr + data;

            // The string is appended to Utilities.addr and sent as a GET, so the post text travels
            // in the URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //This code is executed if the server responds, whether or not the response contains data.
                            //The String 'response' contains the server's response.


                            if(response.equals("true")){
                                // Only the exact reply "true" counts as success; the form is then
                                // cleared and the list refetched so the new post appears. Any
                                // other body, including "true" with extra whitespace, shows Try
                                // Again and keeps the typed text.
                                dialog.dismiss();
                                mSubject.setText("");
                                description.setText("");
                                GetPosts();

                            }
                            else {
                                dialog.dismiss();
                                Toast.makeText(PeoplePosts.this, "Try Again", Toast.LENGTH_SHORT).show();
                            }




                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //This code is executed if there is an error.
                    dialog.dismiss();
                    Toast.makeText(PeoplePosts.this, "Connection Error", Toast.LENGTH_SHORT).show();
                }
            });

            // The request runs asynchronously on the queue from Utilities, so SendPost returns
            // before either listener runs.
            RequestQueue rQueue = Utilities.requestQueue(PeoplePosts.this);
            rQueue.add(stringRequest);

        } catch (Exception e) {

            // Reached when building the request throws, before anything is queued.
            dialog.dismiss();
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(PeoplePosts.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }


    /*===========Fetch posts==========*/
    public void GetPosts(){

        // The arrays are emptied at once, before the reply arrives, so each response is built from
        // zero rather than appended to the previous list.
        images= new String[0];
        fullNames= new String[0];
        postDate= new String[0];
        userEmails= new String[0];
        postTitles= new String[0];
        postDescription= new String[0];
        likeCount= new String[0];
        commentCount= new String[0];
        postId= new String[0];


        try {
            String data = URLEncoder.encode("action", "UTF-8") + "="
                    + URLEncoder.encode("get_people_posts", "UTF-8");

            // Defined URL  where to send data
            String url = Utilities.addr + data;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //This code is executed if the server responds, whether or not the response contains data.
                            //The String 'response' contains the server's response.

                            try {

                                // The reply must be a JSON object holding a POSTS array; otherwise
                                // the JSONException handler below shows the raw reply and the list
                                // is left as it was.
                                JSONObject jo = new JSONObject(response);


                                JSONArray ja = jo.getJSONArray("POSTS");



                                for (int i = 0; i < ja.length(); i++){

                                    try {
                                        JSONObject j = ja.getJSONObject(i);
                                        // All nine fields are read before any array grows, so a
                                        // post missing one key throws here and is skipped
                                        // entirely, and the arrays keep equal lengths.
                                        String id = j.getString("ID"), image = j.getString("BITMAP"), fullName = j.getString("NAME"), date = j.getString("DATE"), userEmail = j.getString("EMAIL");
                                        String title = j.getString("SUBJECT"), text = j.getString("DESCRIPTION"), likes = j.getString("POST_LIKES"), comments = j.getString("POST_COMMENTS");


                                        // Each adds call copies the whole array, so n posts cost
                                        // about n²/2 element copies per array; for 3 posts that is
                                        // 0+1+2 = 3.
                                        postId = adds(postId,id);
                                        images = adds(images,image);
                                        fullNames = adds(fullNames,fullName);
                                        postDate = adds(postDate,date);
                                        userEmails = adds(userEmails,userEmail);
                                        postTitles = adds(postTitles,title);
                                        postDescription = adds(postDescription,text);
                                        likeCount = adds(likeCount,likes);
                                        commentCount = adds(commentCount,comments);

                                        Log.e("Count:",j.getString("POST_LIKES"));

                                    } catch (Exception ex) {
                                        Log.e("net: ", "Not working");
                                        // A bad item only shows a toast; the loop continues with
                                        // the next one.
                                        Toast.makeText(PeoplePosts.this, "Json Error" + ex, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // fullNames holds one entry per post that parsed; with none, no
                                // adapter is set and the list keeps whatever it showed before.
                                if(fullNames.length>0){

                                    listView=(ListView)findViewById(R.id.posts);
                                    ListView replyListView=(ListView)findViewById(R.id.bottom_chats);
                                    Button send_btn=(Button)findViewById(R.id.sendBtn);
                                    EditText reply=(EditText)findViewById(R.id.replyText);
                                    TextView post_id=(TextView)findViewById(R.id.post_id);

                                    Button save=(Button)findViewById(R.id.btn_save);
                                    Button update=(Button)findViewById(R.id.btn_update);
                                    TextView post_ids=(TextView)findViewById(R.id.post_ids);

                                    // The adapter receives the arrays plus references to this
                                    // activity's sheet behavior, form fields, buttons and flipper,
                                    // so it works on the same widgets this activity uses.
                                    listView.setAdapter(new PeoplePostsAdapter(PeoplePosts.this,images, fullNames,postDate,userEmails,postTitles,postDescription,likeCount,commentCount,postId,replyListView,mViewFlipper,send_btn,reply,post_id,listView,save,update,behavior,
                                            mSubject,description,post_ids));

                                }else {

                                    Toast.makeText(PeoplePosts.this, "Nothing to show.", Toast.LENGTH_SHORT).show();
                                }



                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(PeoplePosts.this, "JSONObject js failed "+response, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener() {
                // Unlike SendPost there is no dialog to dismiss on this path.
                @Override
                public void onErrorResponse(VolleyError error) {
                    //This code is executed if there is an error.

                    Toast.makeText(PeoplePosts.this, "Connection Error", Toast.LENGTH_SHORT).show();
                }
            });

            RequestQueue rQueue = Utilities.requestQueue(PeoplePosts.this);
            rQueue.add(stringRequest);

        } catch (Exception e) {

            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(PeoplePosts.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns a new array one longer than arr with data at the end, leaving arr untouched.
     * Example: adds({"a","b"}, "c") has length 3 with "c" at index 2; an empty arr gives a
     * one-element array.
     */
    public String[] adds(String[] arr, String data) {
        // create a new array of size n+1
        int n = arr.length;
        String[] newarr = new String[n + 1];

        // copy the existing elements

        int i;
        for (i = 0; i < n; i++)
            newarr[i] = arr[i];

        newarr[n] = data;
        return newarr;
    }




    @Override
    public void onBackPressed() {
        // Back walks the flipper back one page at a time; only on the first page does it turn to
        // the sheet.
        if (mViewFlipper.getDisplayedChild() > 0) {
            mViewFlipper.setDisplayedChild(mViewFlipper.getDisplayedChild() - 1);
        } else {

            // 3 is the value of BottomSheetBehavior.STATE_EXPANDED, so an open form is collapsed
            // instead of leaving the screen.
            if (behavior.getState()==3){

                behavior.setState(BottomSheetBehavior. STATE_COLLAPSED);
            }
            else {
                // finish() after the default handling makes sure the activity closes.
                super.onBackPressed();
                finish();
            }
        }
    }



    public void openDatabase() {
        // Anonymous DatabaseManager subclass on the file db.db, version 1, whose hooks below
        // supply the schema.
        databaseHelper = new DatabaseManager(this, "db.db", 1) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS CURENT_USER (EMAIL TEXT,  PASSWORD TEXT,  NAME TEXT)");
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (TYPE TEXT,  ORGANIZATION TEXT)");
            }


            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only CURENT_USER is dropped; onCreate then recreates it, while IF NOT EXISTS
                // leaves ACCOUNT_TYPE and its rows in place.
                db.execSQL("DROP TABLE IF EXISTS CURENT_USER");
                onCreate(db);
            }
        };
    }
}
