/*
 * Runs a chat screen that lists the user's conversations, shows one conversation in a bottom
 * sheet, sends messages and searches other users, all through HTTP GET requests whose query
 * strings are appended to Utilities.addr. The chat list is loaded once in onCreate and reloaded by
 * updateList and ChatThread, which rebuild the parallel name, date, avatar, buffer, total and
 * email arrays and hand them to a ChatsAdapter. Two self-restarting polling loops run on
 * background threads: ConversationListThread every 20 seconds while listPolling is set, and
 * ConversationThread every 15 seconds while a conversation is open (convInterupt). Conversation
 * data is kept in static arrays shared between sendMessage, the polling callbacks and
 * ConversationAdapter. The destroyed flag ends both loops after the activity goes away.
 */
package com.telnezo.peele;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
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

/**
 * The bottom sheet state, the ViewFlipper child index and the convInterupt flag together decide
 * whether the list poll or the conversation poll is active and what the back button does.
 */
public class Messanger extends AppCompatActivity {
    AlertDialog.Builder builder;
    private ChatsAdapter chatsAdapter;
    ListView lv;
    /**
     * Parallel arrays for the chat list: index i in each describes the same chat, so they must
     * always be grown and reset together or the adapter would pair the wrong fields.
     */
    String[] fullNames = new String[0];
    String[] dates = new String[0];
    String[] avator = new String[0];
    String[] buffer = new String[0];
    String[] totals = new String[0];
    String[] emails = new String[0];

    /**
     * Email of the person whose conversation is open; used as the receiver in sendMessage, the
     * target of the conversation poll and the profile opened by the name label.
     */
    public static String alienMail;
    /**
     * Static view that sendMessage writes the just-sent text into after the server accepts it.
     */
    public static TextView eText;
    private TextView fullName;

    /**
     * Conversation data filled by both polling threads; each poll appends with adds and never
     * resets these arrays, so they grow across polls.
     */
    public static String[] convDates = new String[0];
    public static String[] ioEmails = new String[0];
    public static String[] ioBuffer = new String[0];

    /**
     * Conversation arrays used by sendMessage: msg and mail are later pointed at ioBuffer and
     * ioEmails by the conversation poll, so both poll results and sent messages end up in the same
     * lists.
     */
    public static String[] msg = new String[0];
    public static String[] mail = new String[0];
    public static String[] snd = new String[0];
    public static String[] pat = new String[0];
    ConversationAdapter cAdapter;
    private ViewFlipper mViewFlipper;
    private BottomSheetBehavior behavior;

    //Database......................
    private static DatabaseManager databaseHelper;
    /**
     * True while a conversation is shown (sheet expanded or a later flipper child);
     * checkNewMessage starts a conversation poll only while this is true.
     */
    private boolean convInterupt = false;
    /**
     * Set when a ConversationThread is started and cleared in its callbacks, so at most one
     * conversation poll cycle is pending at a time.
     */
    private boolean convPolling = false;
    /**
     * Same role as convPolling for the chat-list poll; it stays true after destroyed stops a
     * cycle, which keeps checkNewMessageList from starting another one.
     */
    private boolean listPolling = false;
    /**
     * Volatile because it is written on the main thread and read by the polling threads after
     * their sleep.
     */
    private volatile boolean destroyed = false;


    //...............user suggestions....
    String[] searchId = new String[0];
    /**
     * Parallel arrays for user search results, index-aligned like the chat-list arrays.
     */
    String[] serchName = new String[0];
    String[] serchemail = new String[0];
    String[] serchphone = new String[0];
    String[] serchSex = new String[0];
    String[] serchAvator = new String[0];
    String[] serchOrganization = new String[0];

    /**
     * Sets up the views and sheet callbacks, starts the list poll, loads the chat list, and wires
     * the send, expand, search and profile controls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messanger);
        // Must run before any request below, since each one reads the user email through
        // databaseHelper.
        openDatabase();
        builder = new AlertDialog.Builder(this);
        //View flipper...............
        mViewFlipper = (ViewFlipper) this.findViewById(R.id.viewfillper);

        View bottomSheet = findViewById(R.id.design_bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);
        fullName = (TextView) findViewById(R.id.bottom_name);


        // Starting collapsed means the chat list is showing and no conversation poll runs until
        // the sheet is expanded.
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Only the settled states change behaviour; dragging and settling are ignored so a
                // half-finished swipe does not toggle polling.
                switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        break;
                    // Opening the sheet marks a conversation as shown and starts its 15-second
                    // poll for alienMail.
                    case BottomSheetBehavior.STATE_EXPANDED:
                        convInterupt = true;
                        checkNewMessage(Messanger.alienMail);
                        break;
                    // Collapsing or hiding stops the conversation poll after its current cycle
                    // (checkNewMessage will refuse to restart it), refreshes the list once and
                    // makes sure the list poll is running.
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        convInterupt = false;
                        updateList();
                        checkNewMessageList();
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        convInterupt = false;
                        updateList();
                        checkNewMessageList();
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        //..................update chats
        checkNewMessageList();
        //get chats
        try {
            // Builds action=getChats&user_email=<email>, each part URL-encoded so emails with '+'
            // or '@' survive the query string.
            String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("getChats", "UTF-8");
            data += "&" + URLEncoder.encode("user_email", "UTF-8") + "=" + URLEncoder.encode(Messanger.databaseHelper.getUserEmail(), "UTF-8");
            String url = Utilities.addr + data;
            //Http request....................................................
            final RequestQueue queue = Utilities.requestQueue(Messanger.this);
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // A body that is not JSON or lacks CHATS lands in the outer catch,
                                // which also shows the raw response in a dialog.
                                JSONObject json = new JSONObject(response);
                                JSONArray jsonArray = json.getJSONArray("CHATS");


                                // The arrays are not reset here, relying on them being empty at
                                // creation; each JSON item adds one element to every array.
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    // A bad item only skips its own fields from that point on, but
                                    // if it fails part way the arrays can end up with different
                                    // lengths.
                                    try {
                                        JSONObject jo = jsonArray.getJSONObject(i);

                                        fullNames = adds(fullNames, jo.getString("FULL_NAME"));
                                        dates = adds(dates, jo.getString("DATES"));
                                        avator = adds(avator, jo.getString("AVATOR"));
                                        buffer = adds(buffer, jo.getString("BUFFER"));
                                        totals = adds(totals, jo.getString("TOTAL"));
                                        emails = adds(emails, jo.getString("EMAIL"));


                                    } catch (Exception ex) {
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(Messanger.this, "Json Error" + ex, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // With zero chats no adapter is set and the list stays as laid
                                // out.
                                if (fullNames.length > 0) {
                                    lv = (ListView) findViewById(R.id.chats);
                                    ListView clv = (ListView) findViewById(R.id.bottom_chats);
                                    // The adapter receives the sheet behavior, name label,
                                    // conversation list and flipper so that tapping a chat can
                                    // open that conversation itself.
                                    chatsAdapter = new ChatsAdapter(Messanger.this, fullNames, dates, avator, buffer, emails, totals, behavior, fullName, clv, mViewFlipper);
                                    lv.setAdapter(chatsAdapter);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(Messanger.this, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                                showMessage("Response", response);
                            }


                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(Messanger.this, "Connection Error", Toast.LENGTH_SHORT).show();

                }
            });

            // Add the request to the RequestQueue.
            queue.add(stringRequest);

        } catch (Exception ex) {
            // Reached only if building the URL throws, for example when the user email is null;
            // network failures go to the error listener instead.
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(Messanger.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
        //send message.........
        final EditText reply = (EditText) findViewById(R.id.replyText);
        Button send = (Button) findViewById(R.id.sendBtn);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input shows a toast and sends nothing.
                String msg = reply.getText().toString();
                if (msg == null || msg.isEmpty()) {
                    Toast.makeText(Messanger.this, "Please Write something", Toast.LENGTH_SHORT).show();
                } else {
                    // The send time is the device clock in epoch milliseconds, sent as a decimal
                    // string.
                    String time = String.valueOf(System.currentTimeMillis());
                    sendMessage(null, msg, Messanger.databaseHelper.getUserEmail(), time, reply, Messanger.alienMail);

                }

            }
        });
        // Asks the server to clear this user's notifications each time the screen is created; the
        // result is ignored.
        ClearNotifications();
        //............Show More Div..............
        final FloatingActionButton showmore = (FloatingActionButton) findViewById(R.id.fab);
        showmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding triggers the STATE_EXPANDED branch above, which turns on the
                // conversation poll.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        //.........view suggested users........
        final EditText search = (EditText) findViewById(R.id.index);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires one search request per text change, so typing "ann" sends three requests
                // and whichever answers last fills the list.
                getUsers(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The name label opens the public profile of the person in the open conversation.
        fullName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Messanger.this, PublicProfile.class);
                i.putExtra("userEmail", Messanger.alienMail);
                startActivity(i);
            }
        });
    }
//...getUsers


    private void getUsers(String user) {
        // Sends action=search_users&index=<text> and, on success, replaces the search arrays and
        // shows them in the matchedUsers list.
        try {
            String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("search_users", "UTF-8");
            data += "&" + URLEncoder.encode("index", "UTF-8") + "=" + URLEncoder.encode(user, "UTF-8");
            String url = Utilities.addr + data;
            //Http request....................................................
            final RequestQueue queue = Utilities.requestQueue(this);
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject json = new JSONObject(response);
                                JSONArray jsonArray = json.getJSONArray("USERS");
                                // Results are reset on each response so a new search does not
                                // append to the previous one.
                                searchId = new String[0];
                                serchName = new String[0];
                                serchemail = new String[0];
                                serchphone = new String[0];
                                serchSex = new String[0];
                                serchAvator = new String[0];
                                serchOrganization = new String[0];


                                for (int i = 0; i < jsonArray.length(); i++) {

                                    try {
                                        JSONObject jo = jsonArray.getJSONObject(i);

                                        searchId = adds(searchId, jo.getString("ID"));
                                        serchName = adds(serchName, jo.getString("FULL_NAME"));
                                        serchemail = adds(serchemail, jo.getString("USER_EMAIL"));
                                        serchphone = adds(serchphone, jo.getString("PHONE"));
                                        serchSex = adds(serchSex, jo.getString("SEX"));
                                        serchAvator = adds(serchAvator, jo.getString("AVATOR"));
                                        serchOrganization = adds(serchOrganization, jo.getString("ORGANIZATION"));


                                    } catch (Exception ex) {
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(Messanger.this, "Json Error" + ex, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // When nothing matches, the previous result list stays on screen
                                // because no new adapter is set.
                                if (searchId.length > 0) {
                                    // lv is reassigned here, so after a search it refers to the
                                    // matchedUsers list rather than the chat list until the chat
                                    // list is rebuilt.
                                    lv = (ListView) findViewById(R.id.matchedUsers);
                                    UserSearchAdapter userSearchAdapter = new UserSearchAdapter(Messanger.this, searchId, serchName, serchemail, serchphone, serchSex, serchAvator, serchOrganization, mViewFlipper, fullName, behavior);
                                    lv.setAdapter(userSearchAdapter);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(Messanger.this, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                            }


                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(Messanger.this, "Connection Error", Toast.LENGTH_SHORT).show();

                }
            });

            // Add the request to the RequestQueue.
            queue.add(stringRequest);

        } catch (Exception ex) {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(Messanger.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back first steps the flipper back out of a conversation, then collapses an expanded sheet,
     * and only then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        // Child 0 is the list view; any higher child means a conversation or sub-view is showing.
        if (mViewFlipper.getDisplayedChild() > 0) {
            EditText reply = (EditText) findViewById(R.id.replyText);
            // An empty adapter clears the shown messages so the next conversation does not briefly
            // show the old one.
            cAdapter = new ConversationAdapter(this, new String[0], new String[0], new String[0], "", "");
            ListView listView = (ListView) findViewById(R.id.bottom_chats);
            listView.setAdapter(cAdapter);
            reply.setText("");
            cAdapter.notifyDataSetChanged();
            // Clearing this lets the running conversation poll stop after its current cycle,
            // before the list is refreshed.
            convInterupt = false;
            //.....Update Chats List..........................
            updateList();
            checkNewMessageList();
            // Moves back exactly one flipper child, so from child 2 the user lands on child 1.
            mViewFlipper.setDisplayedChild(mViewFlipper.getDisplayedChild() - 1);

        } else if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            // Refreshes and restarts list polling before collapsing, in the same way as the
            // collapse callback does.
            updateList();
            checkNewMessageList();
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        } else {
            // finish() after super makes sure the activity closes even if the default back
            // handling would not.
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Only sets the flag; threads already sleeping see it when they wake and return without
     * sending a request.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

//clear Notifications.....................................................
    public void ClearNotifications() {
        // Fire-and-forget request: both the response and error listeners are empty.
        try {
            String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("ClearNotifications", "UTF-8");
            data += "&" + URLEncoder.encode("user_email", "UTF-8") + "=" + URLEncoder.encode(Messanger.databaseHelper.getUserEmail(), "UTF-8");
            String url = Utilities.addr + data;
            //Http request....................................................
            final RequestQueue queue = Utilities.requestQueue(Messanger.this);
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            // Add the request to the RequestQueue.
            queue.add(stringRequest);

        } catch (Exception ex) {
            Log.e("error Response: ", ex.toString());
        }
    }







    /**
     * Clears the input, sends the message, and only when the server answers exactly "true" appends
     * it to the local conversation arrays and rebuilds the conversation list; senderName is not
     * used.
     */
    private void sendMessage(String senderName, final String msg, final String email, String timeString, final EditText buff, final String receiverEmail) {
        // The input is cleared before the request, so a failed send loses the typed text.
        buff.setText("");

        //..........http Request..............
        try {
            // The receiver is sent under the patient key and post_id is always the fixed value
            // 0000.
            String data = URLEncoder.encode("patient", "UTF-8") + "=" + URLEncoder.encode(receiverEmail, "UTF-8");
            data += "&" + URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("sendMessage", "UTF-8");
            data += "&" + URLEncoder.encode("post_id", "UTF-8") + "=" + URLEncoder.encode("0000", "UTF-8");
            data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(msg, "UTF-8");
            data += "&" + URLEncoder.encode("sender_email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
            data += "&" + URLEncoder.encode("time", "UTF-8") + "=" + URLEncoder.encode(timeString, "UTF-8");
            String url = Utilities.addr + data;
            //Http request....................................................
            final RequestQueue queue = Utilities.requestQueue(this);
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("Response: ", "Message: " + response);

                            // Any other body, including "TRUE" or "true\n", is treated as not sent
                            // and nothing is added locally.
                            if (response.equals("true")) {
                                //add to message list
                                //add to mails list
                                Messanger.msg = adds(Messanger.msg, msg);
                                // mail and snd get the sender email and pat the receiver, one
                                // element each per sent message, keeping them index-aligned with
                                // msg.
                                mail = adds(mail, email);

                                snd = adds(snd, email);
                                pat = adds(pat, receiverEmail);

                                //...Create Conversation Adapter to hold new Message.............
                                cAdapter = new ConversationAdapter(Messanger.this, convDates, mail, Messanger.msg, email, receiverEmail);
                                // The adapter is built from convDates, which this method does not
                                // extend, so dates can be one shorter than mail and msg after a
                                // send.
                                ListView listView = (ListView) findViewById(R.id.bottom_chats);
                                listView.setAdapter(cAdapter);
                                buff.setText("");
                                // Writes the sent text to the static eText view as the latest
                                // message.
                                eText.setText(msg);


                            }


                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("error Response: ", "Did not work");
                    Toast.makeText(Messanger.this, "Did not work", Toast.LENGTH_SHORT).show();
                }
            });

            // Add the request to the RequestQueue.
            queue.add(stringRequest);

        } catch (Exception ex) {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(Messanger.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Returns a new array one longer than list with string at the end; for ["a","b"] and "c" it
     * returns ["a","b","c"]. Each call copies all n elements, so building 100 items one by one
     * copies 4950 elements in total; list must not be null, but string may be.
     */
    public String[] adds(String[] list, String string) {
        int n = list.length;
        // An array of size n+1
        String[] newarr = new String[n + 1];

        //Insert the elements from
        // the old array into the new array
        // insert all elements till n
        // then insert the new string at index n
        for (int i = 0; i < n; i++)
            newarr[i] = list[i];

        newarr[n] = string;
        return newarr;
    }

    /**
     * Reuses the single builder, so each call replaces the previous title and message and shows a
     * new dialog.
     */
    public void showMessage(String title, String Message) {
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.show();
    }


    //Database methods........................................

    public void openDatabase() {

        // Local SQLite file db.db at version 1, holding the stored user that getUserEmail reads.
        databaseHelper = new DatabaseManager(this, "db.db", 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // IF NOT EXISTS makes both statements harmless when the tables already exist.
                String create = "CREATE TABLE IF NOT EXISTS CURENT_USER (EMAIL TEXT,  PASSWORD TEXT,  NAME TEXT)";
                db.execSQL(create);
                String org = "CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (TYPE TEXT,  ORGANIZATION TEXT)";
                db.execSQL(org);

            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                // Only CURENT_USER is dropped on upgrade; ACCOUNT_TYPE and its rows are kept
                // because onCreate skips existing tables.
                String drop = "DROP TABLE IF EXISTS CURENT_USER";
                db.execSQL(drop);
                onCreate(db);

            }
        };
    }

    ////////////////////////////Conversation Thread................
    private class ConversationThread extends Thread {
        /**
         * userEmail is only passed to the adapter; the request itself reads the email again from
         * databaseHelper.
         */
        private String userEmail;
        private String targetEmail;

        /**
         * One instance handles one poll cycle for one target conversation and is not reused.
         */
        ConversationThread(String userEmail, String targetEmail) {
            this.userEmail = userEmail;
            this.targetEmail = targetEmail;
        }

        /**
         * Waits 15 seconds, asks the server for new messages in this conversation, shows them, and
         * schedules the next cycle through checkNewMessage.
         */
        public void run() {

            try {
                // The delay sets the poll interval: a cycle is about 15 seconds plus the request
                // time.
                Thread.sleep(15000);

            } catch (InterruptedException e) {
                e.printStackTrace();
                Toast.makeText(Messanger.this, "Can't sleep", Toast.LENGTH_SHORT).show();
            }

            // Returning here leaves convPolling true, so no later checkNewMessage call starts
            // another cycle.
            if (destroyed) return;

            try {
                // Sends action=checkNewMessage with the user and target emails.
                String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("checkNewMessage", "UTF-8");
                data += "&" + URLEncoder.encode("user_email", "UTF-8") + "=" + URLEncoder.encode(Messanger.databaseHelper.getUserEmail(), "UTF-8");
                data += "&" + URLEncoder.encode("target_email", "UTF-8") + "=" + URLEncoder.encode(targetEmail, "UTF-8");
                String url = Utilities.addr + data;
                //Http request....................................................
                final RequestQueue queue = Utilities.requestQueue(Messanger.this);
                // Request a string response from the provided URL.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Cleared first so the checkNewMessage calls below are allowed to
                                // start the next cycle.
                                convPolling = false;
                                try {
                                    JSONObject json = new JSONObject(response);
                                    JSONArray jsonArray = json.getJSONArray("CONVERSATIONS");
                                    // Stays null when the array is empty or no item has EMAILS,
                                    // which is how "no new messages" is detected.
                                    String email = null;

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        try {
                                            JSONObject jo = jsonArray.getJSONObject(i);
                                            email = jo.getString("EMAILS");
                                            // New messages are appended to the static arrays, so
                                            // the adapter below shows everything collected so far,
                                            // not just this batch.
                                            convDates = adds(convDates, jo.getString("DATES"));
                                            ioEmails = adds(ioEmails, jo.getString("EMAILS"));
                                            ioBuffer = adds(ioBuffer, jo.getString("BUFFER"));

                                        } catch (Exception ex) {
                                            Log.e("net: ", "Not working");
                                            Toast.makeText(Messanger.this, "Json Error" + ex, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    // Any new message rebuilds the conversation view from the full
                                    // arrays, schedules the next poll, and starts ChatThread to
                                    // reload the chat list so its preview updates.
                                    if (email != null) {
                                        // Points msg and mail at the same arrays, so a later
                                        // sendMessage appends onto the polled history.
                                        msg = ioBuffer;
                                        mail = ioEmails;
                                        ConversationAdapter adapter = new ConversationAdapter(Messanger.this, convDates, ioEmails, ioBuffer, userEmail, targetEmail);
                                        ListView listView = (ListView) Messanger.this.findViewById(R.id.bottom_chats);
                                        listView.setAdapter(adapter);
                                        checkNewMessage(targetEmail);
                                        new ChatThread().start();
                                    } else {
                                        // Nothing new: just schedule the next cycle, which only
                                        // happens if the conversation is still open.
                                        checkNewMessage(targetEmail);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    checkNewMessage(targetEmail);
                                }


                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures also reschedule, so a dropped connection retries after another
                        // 15 seconds rather than ending the loop.
                        convPolling = false;
                        checkNewMessage(targetEmail);
                    }
                });

                // Add the request to the RequestQueue.
                queue.add(stringRequest);

            } catch (Exception ex) {
                Log.e("error Response: ", "make sure you have internet connection");
                // Reached when building the URL fails; the loop is kept going the same way as
                // after a network error.
                convPolling = false;
                checkNewMessage(targetEmail);
            }

        }
    }

    /**
     * Starts one conversation poll cycle for targetEmail, but only while a conversation is shown
     * and no cycle is already pending.
     */
    private void checkNewMessage(String targetEmail) {
        // With convInterupt false every caller silently does nothing, which is how closing the
        // conversation ends the loop.
        if (convInterupt && !convPolling) {
            convPolling = true;
            Thread checkNew = new Messanger.ConversationThread(databaseHelper.getUserEmail(), targetEmail);
            checkNew.start();
        }
    }

    /////////////////Conversation List Thread.....................
    private class ConversationListThread extends Thread {

        /**
         * No state of its own; each instance handles one list poll cycle.
         */
        ConversationListThread() {
        }

        /**
         * Waits 20 seconds, asks whether any conversation has new messages, alerts and reloads the
         * list if so, and always schedules the next cycle.
         */
        public void run() {

            try {
                // The list poll interval is about 20 seconds plus the request time.
                Thread.sleep(20000);

            } catch (InterruptedException e) {
                e.printStackTrace();
                Toast.makeText(Messanger.this, "Can't sleep", Toast.LENGTH_SHORT).show();
            }

            // Leaves listPolling true, so the loop ends for good once the activity is destroyed.
            if (destroyed) return;

            try {
                // Sends action=checkNewMessageOnList for the current user.
                String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("checkNewMessageOnList", "UTF-8");
                data += "&" + URLEncoder.encode("user_email", "UTF-8") + "=" + URLEncoder.encode(Messanger.databaseHelper.getUserEmail(), "UTF-8");
                String url = Utilities.addr + data;
                //Http request....................................................
                final RequestQueue queue = Utilities.requestQueue(Messanger.this);
                // Request a string response from the provided URL.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Cleared first so the checkNewMessageList calls below can start
                                // the next cycle.
                                listPolling = false;
                                try {
                                    JSONObject json = new JSONObject(response);
                                    JSONArray jsonArray = json.getJSONArray("CONVERSATIONS");
                                    String email = null;

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        try {
                                            JSONObject jo = jsonArray.getJSONObject(i);
                                            // Set for every item regardless of convInterupt, so
                                            // the alert below fires even when the messages are not
                                            // added to the conversation arrays.
                                            email = jo.getString("EMAILS");
                                            // an open conversation's own poll adds its messages; others stay out of it
                                            if (!convInterupt) {
                                                convDates = adds(convDates, jo.getString("DATES"));
                                                ioEmails = adds(ioEmails, jo.getString("EMAILS"));
                                                ioBuffer = adds(ioBuffer, jo.getString("BUFFER"));
                                            }

                                        } catch (Exception ex) {
                                            Log.e("net: ", "Not working");
                                            Toast.makeText(Messanger.this, "Json Error" + ex, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    // Any item with EMAILS counts as new mail: play a sound, post
                                    // a notification, restart the poll and reload the chat list.
                                    if (email != null) {
                                        notification();
                                        checkNewMessageList();
                                        updateList();
                                    } else {
                                        checkNewMessageList();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    checkNewMessageList();
                                }


                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors reschedule so the list poll keeps retrying every 20 seconds.
                        listPolling = false;
                        checkNewMessageList();
                    }
                });

                // Add the request to the RequestQueue.
                queue.add(stringRequest);

            } catch (Exception ex) {
                Log.e("error Response: ", "make sure you have internet connection");
                listPolling = false;
                checkNewMessageList();
            }

        }
    }

    //..............reload chat-list after a new conversation message
    private class ChatThread extends Thread {

        /**
         * Reloads the chat list with no delay; started after the conversation poll finds new
         * messages.
         */
        @Override
        public void run() {
            try {
                String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("getChats", "UTF-8");
                data += "&" + URLEncoder.encode("user_email", "UTF-8") + "=" + URLEncoder.encode(Messanger.databaseHelper.getUserEmail(), "UTF-8");
                String url = Utilities.addr + data;
                //Http request....................................................
                final RequestQueue queue = Utilities.requestQueue(Messanger.this);
                // Request a string response from the provided URL.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    JSONArray jsonArray = json.getJSONArray("CHATS");
                                    // Unlike onCreate, the arrays are reset first so the reload
                                    // replaces the list instead of appending duplicates.
                                    fullNames = new String[0];
                                    dates = new String[0];
                                    avator = new String[0];
                                    buffer = new String[0];
                                    totals = new String[0];
                                    emails = new String[0];


                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        try {
                                            JSONObject jo = jsonArray.getJSONObject(i);

                                            fullNames = adds(fullNames, jo.getString("FULL_NAME"));
                                            dates = adds(dates, jo.getString("DATES"));
                                            avator = adds(avator, jo.getString("AVATOR"));
                                            buffer = adds(buffer, jo.getString("BUFFER"));
                                            totals = adds(totals, jo.getString("TOTAL"));
                                            emails = adds(emails, jo.getString("EMAIL"));


                                        } catch (Exception ex) {
                                            Log.e("net: ", "Not working");
                                            Toast.makeText(Messanger.this, "Json Error" + ex, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    if (fullNames.length > 0) {
                                        lv = (ListView) findViewById(R.id.chats);
                                        ListView clv = (ListView) findViewById(R.id.bottom_chats);
                                        chatsAdapter = new ChatsAdapter(Messanger.this, fullNames, dates, avator, buffer, emails, totals, behavior, fullName, clv, mViewFlipper);
                                        lv.setAdapter(chatsAdapter);

                                    } else {
                                        // With no chats this path shows a dialog, while updateList
                                        // keeps quiet in the same case.
                                        showMessage("Ohh Ohh!,", "Nothing to show yet.");
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(Messanger.this, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                                    showMessage("Response", response);
                                }


                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(Messanger.this, "Connection Error", Toast.LENGTH_SHORT).show();

                    }
                });

                // Add the request to the RequestQueue.
                queue.add(stringRequest);

            } catch (Exception ex) {
                Log.e("error Response: ", "make sure you have internet connection");
                Toast.makeText(Messanger.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //..............restart chat-list............................
    private void checkNewMessageList() {
        // Keeps to a single list poll cycle; a second call while one is pending is ignored.
        if (listPolling) return;
        // Set before the thread starts so a call arriving right after is already blocked.
        listPolling = true;
        Thread checkNew = new Messanger.ConversationListThread();
        checkNew.start();
    }

    /**
     * Reloads the chat list once with action=getChats and replaces the arrays and adapter; called
     * when a conversation closes and when the list poll sees new messages.
     */
    private void updateList() {
        try {
            String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("getChats", "UTF-8");
            data += "&" + URLEncoder.encode("user_email", "UTF-8") + "=" + URLEncoder.encode(Messanger.databaseHelper.getUserEmail(), "UTF-8");
            String url = Utilities.addr + data;
            //Http request....................................................
            final RequestQueue queue = Utilities.requestQueue(Messanger.this);
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject json = new JSONObject(response);
                                JSONArray jsonArray = json.getJSONArray("CHATS");
                                // Reset before parsing so each reload replaces the previous list.
                                fullNames = new String[0];
                                dates = new String[0];
                                avator = new String[0];
                                buffer = new String[0];
                                totals = new String[0];
                                emails = new String[0];


                                for (int i = 0; i < jsonArray.length(); i++) {

                                    try {
                                        JSONObject jo = jsonArray.getJSONObject(i);

                                        fullNames = adds(fullNames, jo.getString("FULL_NAME"));
                                        dates = adds(dates, jo.getString("DATES"));
                                        avator = adds(avator, jo.getString("AVATOR"));
                                        buffer = adds(buffer, jo.getString("BUFFER"));
                                        totals = adds(totals, jo.getString("TOTAL"));
                                        emails = adds(emails, jo.getString("EMAIL"));


                                    } catch (Exception ex) {
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(Messanger.this, "Json Error" + ex, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // With zero chats the previous adapter stays on screen.
                                if (fullNames.length > 0) {
                                    lv = (ListView) findViewById(R.id.chats);
                                    ListView clv = (ListView) findViewById(R.id.bottom_chats);
                                    chatsAdapter = new ChatsAdapter(Messanger.this, fullNames, dates, avator, buffer, emails, totals, behavior, fullName, clv, mViewFlipper);
                                    lv.setAdapter(chatsAdapter);

                                }

                            } catch (JSONException e) {
                                // Parse errors here are only printed, unlike onCreate, so a
                                // periodic refresh does not pop up dialogs.
                                e.printStackTrace();
                            }


                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(Messanger.this, "Connection Error", Toast.LENGTH_SHORT).show();

                }
            });

            // Add the request to the RequestQueue.
            queue.add(stringRequest);

        } catch (Exception ex) {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(Messanger.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays the default notification sound, then posts one fixed notification that opens this
     * activity.
     */
    private void notification() {
        //play sound here
        try {
            // Sound errors are caught and printed so a missing or failing ringtone does not stop
            // the notification from being posted.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Show notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle("Messages")
                        .setContentText("You have messages in your inbox.");
// Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, Messanger.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updating its extras
        // instead of creating a new one per alert.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // Tapping the notification starts this activity again through the PendingIntent.
        mBuilder.setContentIntent(resultPendingIntent);
        // Notification id 0 is fixed, so each new alert replaces the previous one instead of
        // adding another.
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
// mId allows you to update the notification later on.
        mNotificationManager.notify(0, mBuilder.build());

    }


}
