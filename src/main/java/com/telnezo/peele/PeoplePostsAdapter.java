/*
 * Shows a feed of posts held in parallel string arrays, one row per index, and sends every action
 * on them as a Volley GET request to Utilities.addr with URL-encoded parameters. getView wires
 * each row to like, comment, profile and author-only delete or update actions. It also resets
 * listeners on screen-level views passed in from the host: the comment list, reply box, send
 * button and bottom-sheet fields. Write requests accept only the literal body "true" and then call
 * GetPosts, which refetches every post and installs a new adapter of this class on lv with the
 * same shared views. The progress dialog and database helper are first created in getView, so the
 * request methods that use them rely on at least one row having been drawn.
 */
package com.telnezo.peele;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.design.widget.BottomSheetBehavior;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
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

/**
 * Rows are built entirely in getView from the arrays below; the base class is given only the row
 * layout and the name list.
 */
public class PeoplePostsAdapter extends ArrayAdapter
{
    /**
     * Nine parallel arrays share one index, so entry i of each describes the same post; the super
     * call takes its row count from fullNames, so every other array must be at least that long or
     * getView throws ArrayIndexOutOfBoundsException.
     */
    private String[] images;
    private String[] fullNames;
    private String[] postDate;
    private String[] userEmails;
    private String[] postTitles;
    private String[] postDescription;
    private String[] likeCount;
    private String[] commentCount;
    private String[] postId;
    private Context context;
    /**
     * These views belong to the hosting screen and are shared by every row; this adapter only sets
     * their text, listeners and adapters, and passes the same instances to each replacement
     * adapter built in GetPosts.
     */
    private ListView commentListView;
    private ViewFlipper mViewFlipper;
    private Button sendBtn;
    private EditText mReplyText;
    private TextView textViewId;
    /**
     * The post list itself; GetPosts swaps its adapter after each successful reload.
     */
    private ListView lv;
    /**
     * Bottom-sheet editor views: the popup's update item fills them and stores the post id in
     * post_ids, and btn_update's listener reads that id back.
     */
    Button btn_save;
    Button btn_update;
    BottomSheetBehavior behavior;
    EditText mSubject;
    EditText mDescription;
    TextView post_ids;
    /**
     * Replaced with a new helper on every getView call through openDatabase; it is read for the
     * signed-in user's email.
     */
    private DatabaseManager databaseHelper;

    /**
     * Comment buffers start as empty arrays rather than null, so a comments adapter can be built
     * before anything has loaded; GetComments replaces them with new arrays instead of changing
     * them in place.
     */
    private String[] comImages= new String[0];
    private String[] comFullNames= new String[0];
    private String[] comCommentDate= new String[0];
    private String[] comUserEmails= new String[0];
    private String[] comComment= new String[0];
    private String[] comPostId= new String[0];
    /**
     * The comments adapter currently on commentListView; every reload installs a new one.
     */
    private PeoplePostsCommentsAdapter adapter = null;
    private ProgressDialog dialog = null;

    public ImageLoader imageLoader;

    public PeoplePostsAdapter(
            Context context,
            String[] images,
            String[] fullNames,
            String[] postDate,
            String[] userEmails,
            String[] postTitles,
            String[] postDescription,
            String[] likeCount,
            String[] commentCount,
            String[] postId,
            ListView commentListView, ViewFlipper mViewFlipper, Button sendBtn, EditText mReplyText,
            TextView textViewId,
            ListView lv,
            Button btn_save,
            Button btn_update,
            BottomSheetBehavior behavior,
            EditText mSubject,
            EditText mDescription,
            TextView post_ids) {
        // Passing fullNames makes getCount equal fullNames.length, and R.id.userName is the
        // TextView the base class would fill if getView were not overridden.
        super(context, R.layout.post_list_item, R.id.userName, fullNames);
        this.context = context;
        this.images = images;
        this.fullNames = fullNames;
        this.postDate = postDate;
        this.userEmails = userEmails;
        this.postTitles = postTitles;
        this.postDescription = postDescription;
        this.likeCount = likeCount;
        this.commentCount = commentCount;
        this.postId = postId;
        this.commentListView = commentListView;
        this.mViewFlipper = mViewFlipper;
        this.sendBtn = sendBtn;
        this.mReplyText = mReplyText;
        this.textViewId = textViewId;
        this.lv = lv;
        this.btn_save = btn_save;
        this.btn_update = btn_update;
        this.behavior = behavior;
        this.mSubject = mSubject;
        this.mDescription = mDescription;
        this.post_ids = post_ids;

        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // convertView is never reused, so each call inflates a fresh row and attaches new
        // listeners to it.
        LayoutInflater myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = myInflater.inflate(R.layout.post_list_item,
                parent, false);

        // Must run before anything below reads databaseHelper, including the author check and the
        // like and comment requests that send the user's email.
        openDatabase();
        // One dialog per adapter: a new one per redrawn row would leave a shown one undismissed.
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Please wait...");
            dialog.setCancelable(false);
        }

        ImageView image = customView.findViewById(R.id.avator);
        TextView tv1 = customView.findViewById(R.id.userName);
        TextView tv2 = customView.findViewById(R.id.date);
        TextView tv3 = customView.findViewById(R.id.short_sms);
        TextView tv4 = customView.findViewById(R.id.title);
        TextView tv5 = customView.findViewById(R.id.description);
        TextView tv6 = customView.findViewById(R.id.likeCount);
        TextView tv7 = customView.findViewById(R.id.commentCount);

        LinearLayout comment = customView.findViewById(R.id.comments);
        LinearLayout like = customView.findViewById(R.id.like);
        RelativeLayout chatAction = customView.findViewById(R.id.chat_action);

        // Each listener captures the final position, so a tap acts on the index this row was built
        // for.
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendLike(postId[position]);
            }
        });
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the buffers and installs an empty comments adapter before fetching, so
                // the previous post's comments never stay visible while the new ones load. The
                // post id is parked in textViewId because the send button reads it from there.
                comImages= new String[0];
                comFullNames= new String[0];
                comCommentDate= new String[0];
                comUserEmails= new String[0];
                comComment= new String[0];
                comPostId= new String[0];
                mViewFlipper.showNext();
                textViewId.setText(postId[position]);
                commentListView.setAdapter(null);
                adapter = new PeoplePostsCommentsAdapter(context, comImages, comFullNames, comCommentDate, comUserEmails, comComment, comPostId, commentListView, sendBtn, mReplyText);
                commentListView.setAdapter(adapter);
                GetComments(postId[position]);
            }
        });

        // sendBtn is one shared view, so each drawn row replaces its listener; the result does not
        // depend on which row was drawn last, because the handler takes the post id from
        // textViewId, not from position.
        sendBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if(mReplyText.getText().toString() == null || mReplyText.getText().toString().isEmpty()){
                    mReplyText.setError("Content is required to continue");
                }else{
                    // Shown here before the request; every outcome path in SendComment dismisses
                    // it.
                    dialog.show();
                    SendComment(textViewId.getText().toString(), mReplyText.getText().toString());
                }
            }
        });


        //Displaying image with imageloader
        imageLoader.DisplayImage(Utilities.img_url+images[position], image);

        tv1.setText(fullNames[position]);
        tv2.setText(postDate[position]);
        tv3.setText(userEmails[position]);
        tv4.setText(postTitles[position]);
        tv5.setText(postDescription[position]);

        // A repeat limit of -1 scrolls the marquee indefinitely, and setSelected(true) is what
        // starts it on a marquee-ellipsized TextView. Counts are raw server strings, so "12" is
        // shown as "12 Likes".
        tv6.setHorizontallyScrolling(true);
        tv6.setLines(1);
        tv6.setMarqueeRepeatLimit(-1);
        tv6.setSelected(true);
        tv6.setText(likeCount[position] + " Likes");


        tv7.setHorizontallyScrolling(true);
        tv7.setLines(1);
        tv7.setMarqueeRepeatLimit(-1);
        tv7.setSelected(true);
        tv7.setText(commentCount[position] + " Comments");

        ImageView navigate = customView.findViewById(R.id.button);

        // Only rows whose email matches the stored user email exactly (case included) get the menu
        // button made visible; the other rows instead open the author's public profile when the
        // chat action area is tapped.
        if (userEmails[position].equals(databaseHelper.getUserEmail()))
        {
            navigate.setVisibility(View.VISIBLE);
        }
        else
        {
            chatAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // PublicProfile receives the author's email under the extra key "userEmail".
                    Intent intent = new Intent(context, PublicProfile.class);
                    intent.putExtra("userEmail", userEmails[position]);
                    context.startActivity(intent);
                }
            });
        }

        // A popup is built for every row, but it can only be opened through navigate's listeners.
        final PopupMenu popup = new PopupMenu(context, navigate);
        popup.inflate(R.menu.popup_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.deleteUP:
                        DeletePost(postId[position]);
                        return true;
                    // Puts the bottom sheet into edit mode: hides save, shows update, preloads
                    // subject and description, and stores the post id for btn_update to send.
                    case R.id.updateUP:
                        btn_save.setVisibility(View.INVISIBLE);
                        btn_update.setVisibility(View.VISIBLE);
                        mSubject.setText(postTitles[position]);
                        mDescription.setText(postDescription[position]);
                        post_ids.setText(postId[position]);
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        return true;
                    // Any other menu item is consumed without doing anything.
                    default:
                        return true;
                }
            }
        });
        navigate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                popup.show();
            }
        });

        // getDragToOpenListener exists only from API 19, so on older devices the menu opens by tap
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            navigate.setOnTouchListener(popup.getDragToOpenListener());
        }

        // Shared like sendBtn, so the last bound row wins; that is harmless because the id comes
        // from post_ids. Both fields are checked before deciding, so when both are empty each
        // shows its own error at once, and the request is sent only when both hold text.
        btn_update.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                boolean topic = false;
                boolean content = false;
                if(mSubject.getText().toString() == null || mSubject.getText().toString().isEmpty()){
                    mSubject.setError("Topic is required to continue");
                }else{
                    topic = true;
                }
                if(mDescription.getText().toString() == null || mDescription.getText().toString().isEmpty()){
                    mDescription.setError("Content is required to continue");
                }else {
                    content = true;
                }
                if (topic && content) {
                    UpdatePost(post_ids.getText().toString());
                }
            }
        });

        return customView;
    }

    /**
     * Sends the edited subject and description for id, e.g.
     * action=update_people_posts&post_id=7&subject=Hi+there&description=..., where URL encoding
     * turns spaces into '+'. It needs dialog, which getView creates.
     */
    public void UpdatePost(final String id)
    {
        dialog.show();

        try
        {
            // Each name and value is URL-encoded as UTF-8, so an & or = typed into the subject
            // cannot split the query into extra parameters.
            String action = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("update_people_posts", "UTF-8");
            action += "&" + URLEncoder.encode("post_id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8");
            action += "&" + URLEncoder.encode("subject", "UTF-8") + "=" + URLEncoder.encode(mSubject.getText().toString(), "UTF-8");
            action += "&" + URLEncoder.encode("description", "UTF-8") + "=" + URLEncoder.encode(mDescription.getText().toString(), "UTF-8");

            // The query is appended directly to Utilities.addr with no separator added here.
            String url = Utilities.addr + action;

            // Volley delivers both listeners on the main thread, so they can update views and the
            // dialog directly.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new com.android.volley.Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String js) {
                            // Success is only the exact body "true"; any other body, even "true"
                            // with a trailing newline, is treated as failure.
                            if (js.equals("true"))
                            {
                                // Reloads from the server instead of patching the arrays, so the
                                // list shows what was stored; the new adapter replaces this one on
                                // lv.
                                GetPosts();
                                mSubject.setText("");
                                mDescription.setText("");
                                dialog.dismiss();

                            }
                            else
                            {
                                Toast.makeText(context, "Try Again", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });

            RequestQueue queue = Utilities.requestQueue(context);
            queue.add(stringRequest);
        }
        catch (Exception e)
        {
            // Reached only if building or queuing the request throws, for example on a null id;
            // network and HTTP failures arrive in the error listener instead.
            dialog.dismiss();
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same request shape as UpdatePost with only the action and post_id; on success the whole list
     * is refetched.
     */
    public void DeletePost(final String id)
    {
        dialog.show();

        try
        {
            String action = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("delete_people_posts", "UTF-8");
            action += "&" + URLEncoder.encode("post_id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8");

            String url = Utilities.addr + action;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new com.android.volley.Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String js) {
                            if (js.equals("true"))
                            {
                                // If the deleted post was the only one, GetPosts gets no rows,
                                // shows a toast and leaves lv's current adapter in place.
                                GetPosts();
                                dialog.dismiss();
                            }
                            else
                            {
                                Toast.makeText(context, "Try Again", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });

            RequestQueue queue = Utilities.requestQueue(context);
            queue.add(stringRequest);
        }
        catch (Exception e)
        {
            dialog.dismiss();
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records a like by the current user without a progress dialog; on success a full GetPosts
     * brings the new count from the server.
     */
    public void SendLike(String id)
    {
        try
        {
            String action = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("add_people_post_likes", "UTF-8");
            action += "&" + URLEncoder.encode("post_id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8");
            // Needs databaseHelper, which getView sets before any like button exists.
            action += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(databaseHelper.getUserEmail(), "UTF-8");

            String url = Utilities.addr + action;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new com.android.volley.Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String js)
                        {
                            if (js.equals("true"))
                            {
                                GetPosts();
                            }
                            else
                            {
                                Toast.makeText(context, "Try Again", Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    });

            RequestQueue queue = Utilities.requestQueue(context);
            queue.add(stringRequest);
        }
        catch (Exception e)
        {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts a comment on post_id by the current user; the caller has already shown dialog, and the
     * success, failure, error and exception paths each dismiss it.
     */
    public void SendComment(final String post_id, String comment)
    {
        try
        {
            String action = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("add_people_post_comments", "UTF-8");
            action += "&" + URLEncoder.encode("post_id", "UTF-8") + "=" + URLEncoder.encode(post_id, "UTF-8");
            action += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(databaseHelper.getUserEmail(), "UTF-8");
            action += "&" + URLEncoder.encode("comment", "UTF-8") + "=" + URLEncoder.encode(comment, "UTF-8");

            String url = Utilities.addr + action;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new com.android.volley.Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String js)
                        {
                            if (js.equals("true"))
                            {
                                dialog.dismiss();
                                mReplyText.setText("");
                                // Clears the reply box and reloads the thread, so the new comment
                                // appears as the server returns it.
                                GetComments(post_id);
                            }
                            else
                            {
                                Toast.makeText(context, "Try Again", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    });

            RequestQueue queue = Utilities.requestQueue(context);
            queue.add(stringRequest);
        }
        catch (Exception e)
        {
            dialog.dismiss();
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the comments for post id and rebuilds the comment list. The buffers are emptied up
     * front so the results never add onto a previous post's comments.
     */
    public void GetComments(String id)
    {
        comImages = new String[0];
        comFullNames = new String[0];
        comCommentDate = new String[0];
        comUserEmails = new String[0];
        comComment = new String[0];
        comPostId = new String[0];

        try
        {
            String action = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("get_people_post_comments", "UTF-8");
            action += "&" + URLEncoder.encode("post_id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8");

            String url = Utilities.addr + action;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new com.android.volley.Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            try
                            {
                                JSONObject js = new JSONObject(response);
                                JSONArray arrayOfPosts = js.getJSONArray("COMMENTS");

                                // All six getString calls finish before any append, so an item
                                // missing a key is skipped as a whole and the six arrays keep the
                                // same length. For example, three items where the second lacks
                                // EMAIL give two entries in each array and one toast.
                                for (int i=0; i<arrayOfPosts.length(); i++)
                                {
                                    try
                                    {
                                        JSONObject individual = arrayOfPosts.getJSONObject(i);
                                        String commentPostId = individual.getString("POST_ID"), image = individual.getString("BITMAP"), fullName = individual.getString("NAME");
                                        String date = individual.getString("DATE"), userEmail = individual.getString("EMAIL"), comment = individual.getString("COMMENT");
                                        comPostId = adds(comPostId, commentPostId);
                                        comImages = adds(comImages, image);
                                        comFullNames = adds(comFullNames, fullName);
                                        comCommentDate = adds(comCommentDate, date);
                                        comUserEmails = adds(comUserEmails, userEmail);
                                        comComment = adds(comComment, comment);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(context, "Json Error" + e, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Both branches install a new adapter, so an empty result also
                                // clears the list; the only difference is the "Nothing to show."
                                // toast.
                                if (comPostId.length > 0)
                                {

                                    commentListView.setAdapter(null);
                                    adapter = new PeoplePostsCommentsAdapter(context, comImages, comFullNames, comCommentDate, comUserEmails, comComment, comPostId, commentListView, sendBtn, mReplyText);
                                    commentListView.setAdapter(adapter);
                                }
                                else
                                {
                                    commentListView.setAdapter(null);
                                    adapter = new PeoplePostsCommentsAdapter(context, comImages, comFullNames, comCommentDate, comUserEmails, comComment, comPostId, commentListView, sendBtn, mReplyText);
                                    commentListView.setAdapter(adapter);
                                    Toast.makeText(context, "Nothing to show.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                Toast.makeText(context, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();

                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener(){
                        // No dialog is involved here, so failure only shows a toast.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    });

            RequestQueue queue = Utilities.requestQueue(context);
            queue.add(stringRequest);
        }
        catch (Exception e)
        {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a new array one element longer with item at the end, leaving arr unchanged; e.g.
     * ["a","b"] plus "c" gives ["a","b","c"]. Building n items this way copies 0+1+…+(n-1)
     * elements, so ten appends copy 45.
     */
    public String[] adds(String[] arr, String item)
    {
        int length = arr.length;
        String[] tmp = new String[length + 1];
        for (int i=0; i<length; i++)
        {
            tmp[i] = arr[i];
        }
        tmp[length] = item;
        return tmp;
    }

    /**
     * Builds a new helper for the file db.db at version 1 on every call; the anonymous overrides
     * supply its schema.
     */
    public void openDatabase()
    {
        String dbName = "db.db";

        databaseHelper = new DatabaseManager(context, dbName, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                String query = "CREATE TABLE IF NOT EXISTS CURENT_USER (EMAIL TEXT, " +
                        " PASSWORD TEXT, " +
                        " NAME TEXT)";

                String query2 = "CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (TYPE TEXT, " +
                        " ORGANIZATION TEXT)";

                // Both statements use IF NOT EXISTS, so running them over existing tables changes
                // nothing.
                db.execSQL(query);
                db.execSQL(query2);

            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
                // Only CURENT_USER is dropped; onCreate then recreates it empty, while
                // ACCOUNT_TYPE keeps its rows because its CREATE is skipped.
                db.execSQL("DROP TABLE IF EXISTS CURENT_USER");
                onCreate(db);
            }
        };
    }

    /**
     * Refetches every post and swaps a new adapter of this class onto lv; this adapter's own
     * arrays are left untouched.
     */
    public void GetPosts()
    {
        // single-element holders so the response listener can replace the arrays
        final String[][] images = {new String[0]};
        final String[][] fullNames= {new String[0]};
        final String[][] postDate= {new String[0]};
        final String[][] userEmails= {new String[0]};
        final String[][] postTitles= {new String[0]};
        final String[][] postDescription= {new String[0]};
        final String[][] likeCount= {new String[0]};
        final String[][] commentCount= {new String[0]};
        final String[][] postId= {new String[0]};

        try
        {
            // The request carries only the action parameter, so the list shows whatever set of
            // posts the endpoint returns.
            String action = URLEncoder.encode("action", "UTF-8") + "=" +
                    URLEncoder.encode("get_people_posts", "UTF-8");

            String url = Utilities.addr + action;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new com.android.volley.Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            try
                            {
                                JSONObject js = new JSONObject(response);
                                // Each element of POSTS must supply ID, BITMAP, NAME, DATE, EMAIL,
                                // SUBJECT, DESCRIPTION, POST_LIKES and POST_COMMENTS, all read as
                                // strings.
                                JSONArray arrayOfPosts = js.getJSONArray("POSTS");

                                for (int i=0; i<arrayOfPosts.length(); i++)
                                {
                                    try
                                    {
                                        JSONObject individual = arrayOfPosts.getJSONObject(i);
                                        // All nine reads happen before any append, so an item
                                        // lacking any key is dropped as a whole and the arrays
                                        // stay aligned by index.
                                        String id = individual.getString("ID"), image = individual.getString("BITMAP"), fullName = individual.getString("NAME"), date = individual.getString("DATE");
                                        String userEmail = individual.getString("EMAIL"), title = individual.getString("SUBJECT"), text = individual.getString("DESCRIPTION");
                                        String likes = individual.getString("POST_LIKES"), comments = individual.getString("POST_COMMENTS");
                                        postId[0] = adds(postId[0], id);
                                        images[0] = adds(images[0], image);
                                        fullNames[0] = adds(fullNames[0], fullName);
                                        postDate[0] = adds(postDate[0], date);
                                        userEmails[0] = adds(userEmails[0], userEmail);
                                        postTitles[0] = adds(postTitles[0], title);
                                        postDescription[0] = adds(postDescription[0], text);
                                        likeCount[0] = adds(likeCount[0], likes);
                                        commentCount[0] = adds(commentCount[0], comments);

                                        // Logs each like count at error level; it repeats a read
                                        // that already succeeded above, so it cannot throw here.
                                        Log.e("Count:", individual.getString("POST_LIKES"));
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(context, "Json Error" + e, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // An empty result only shows a toast and leaves lv's current
                                // adapter in place, so rows from the previous fetch stay on
                                // screen.
                                if (fullNames[0].length > 0)
                                {
                                    // The new adapter gets the same shared views, so its rows
                                    // reset the listeners on sendBtn and btn_update just as this
                                    // adapter's rows did.
                                    PeoplePostsAdapter customAdapter = new PeoplePostsAdapter(
                                            context,
                                            images[0],
                                            fullNames[0],
                                            postDate[0],
                                            userEmails[0],
                                            postTitles[0],
                                            postDescription[0],
                                            likeCount[0],
                                            commentCount[0],
                                            postId[0],
                                            commentListView, mViewFlipper, sendBtn, mReplyText, textViewId, lv, btn_save, btn_update, behavior, mSubject, mDescription, post_ids);
                                    lv.setAdapter(customAdapter);
                                }
                                else
                                {
                                    Toast.makeText(context, "Nothing to show.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                Toast.makeText(context, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();

                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener(){
                        // GetPosts never shows the dialog; callers that use it dismiss it before
                        // or after calling here, so this path only shows a toast.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    });

            RequestQueue queue = Utilities.requestQueue(context);
            queue.add(stringRequest);
        }
        catch (Exception e)
        {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }
}
