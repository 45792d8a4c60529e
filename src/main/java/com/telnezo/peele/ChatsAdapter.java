/*
 * Lists chat partners, one row each with name, last date, a preview of the latest text and an
 * unread count, taken from parallel arrays that share a position index. Tapping a row clears the
 * conversation ListView and asks the server for the conversation between the stored user's email
 * and that partner. It also flips the ViewFlipper to its next child at once, without waiting for
 * the reply. When the reply arrives, its dates, sender emails and texts go into static fields of
 * Messanger and are shown through a ConversationAdapter. The user's email comes from a local
 * database opened in the constructor.
 */
package com.telnezo.peele;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

public class ChatsAdapter extends ArrayAdapter {
    private String [] imageArray;
    private String [] name;
    private String [] ldate;
    private String [] buffer;
    private String [] total;
    private String [] email;
    Context context;
    public ImageLoader chatsImageLoader;
    private BottomSheetBehavior behavior;
    TextView bottom_name;
    /**
     * Static, so all instances share it; each constructor call replaces it with a new helper.
     */
    private static DatabaseManager databaseHelper;
    private ListView listView;
    /**
     * Conversation buffers for the tapped row; every tap resets them, then they are filled with
     * one entry per item in the server reply.
     */
    String [] convDates = new String[0];
    String [] ioEmails = new String[0];
    String [] ioBuffer = new String[0];
    ViewFlipper mViewFlipper;
    ConversationAdapter chatsAdapter;
    AlertDialog.Builder builder;

    /**
     * name sets the row count through the superclass, so ldate, imageArray, buffer, email and
     * total must be at least as long.
     */
    public ChatsAdapter(Context context, String[] name, String[] ldate, String[] imageArray, String[] buffer, String[] email, String[] total, BottomSheetBehavior behavior, TextView bottom_name, ListView listView, ViewFlipper mViewFlipper) {
        super(context, R.layout.list_patient_questions, R.id.idTitle, name);
        this.imageArray = imageArray;
        this.name = name;
        this.ldate = ldate;
        this.buffer = buffer;
        this.total = total;
        this.email = email;
        this.context = context;
        this.behavior = behavior;
        this.bottom_name = bottom_name;
        this.listView = listView;
        this.mViewFlipper = mViewFlipper;
        openDatabase();
        builder = new AlertDialog.Builder(context);
        chatsImageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.chats_list, parent, false);
        ImageView imgPic = (ImageView)rootView.findViewById(R.id.avator);
        TextView textTitle = (TextView)rootView.findViewById(R.id.userName);
        TextView textDescription = (TextView)rootView.findViewById(R.id.date);
        final TextView short_sms = (TextView)rootView.findViewById(R.id.short_sms);
        TextView sms_count = (TextView)rootView.findViewById(R.id.count_sms);
        RelativeLayout chat_action = (RelativeLayout)rootView.findViewById(R.id.chat_action);
        textTitle.setText( name[position]);
        textDescription.setText( ldate[position]);
        // An unread count of exactly "0" shows as blank rather than as zero.
        if(total[position].equals("0")){
            sms_count.setText("");
        } else {
            sms_count.setText(total[position]);
        }

        short_sms.setText(buffer[position]);

        // The avatar is loaded only for a non-null, non-empty name other than the literal "null";
        // otherwise the avatar view keeps what the layout gives it.
        if(imageArray[position] != null && !imageArray[position].isEmpty() && !imageArray[position].equals("null")) {
            chatsImageLoader.DisplayImage(Utilities.img_url + imageArray[position], imgPic);
        }

        chat_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Messanger.eText = short_sms;
                // Fresh empty arrays are needed because the reply appends to them; without the
                // reset, a second tap would add onto the previous conversation.
                convDates = null;
                ioEmails = null;
                ioBuffer = null;
                convDates = new String[0];
                ioEmails = new String[0];
                ioBuffer = new String[0];
                // Clearing the adapter empties the list at once, so the old conversation is not
                // shown while the new one loads.
                listView.setAdapter(null);
                try{
                    String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("getConversation","UTF-8");
                    // The query is action=getConversation&user_email=<stored
                    // email>&target_email=<row email>, URL-encoded and appended to Utilities.addr.
                    data += "&" + URLEncoder.encode("user_email", "UTF-8") + "=" + URLEncoder.encode(databaseHelper.getUserEmail(),"UTF-8");
                    data += "&" + URLEncoder.encode("target_email", "UTF-8") + "=" + URLEncoder.encode(email[position],"UTF-8");
                    String url = Utilities.addr + data;
                    StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject js = new JSONObject(response);
                                JSONArray jSonObj = js.getJSONArray("CONVERSATIONS");
                                // Expects a body like
                                // {"CONVERSATIONS":[{"DATES":..,"EMAILS":..,"BUFFER":..}, ...]}.
                                // An item that fails to parse raises a toast, and the loop moves
                                // on to the next item.
                                for(int i = 0; i < jSonObj.length(); i++){
                                    try {
                                        JSONObject itemR = jSonObj.getJSONObject(i);
                                        convDates = adds(convDates, itemR.getString("DATES"));
                                        ioEmails = adds(ioEmails, itemR.getString("EMAILS"));
                                        ioBuffer = adds(ioBuffer, itemR.getString("BUFFER"));
                                    } catch (Exception e) {
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(context, "Json Error" + e, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Only a non-empty result is published. Messanger.mail and
                                // Messanger.ioEmails both receive the same ioEmails array, and msg
                                // and ioBuffer both receive ioBuffer.
                                if(ioBuffer.length > 0){
                                    Messanger.alienMail = email[position];
                                    Messanger.mail = ioEmails;
                                    Messanger.msg = ioBuffer;
                                    Messanger.convDates = convDates;
                                    Messanger.ioEmails = ioEmails;
                                    Messanger.ioBuffer = ioBuffer;
                                    chatsAdapter = new ConversationAdapter(context, convDates, ioEmails, ioBuffer, databaseHelper.getUserEmail(), email[position]);
                                    listView.setAdapter(chatsAdapter);
                                } else {
                                    showMessage("Ohh Ohh!,", "Nothing to show yet.");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(context, "JSONObject js failed "+ response, Toast.LENGTH_SHORT).show();
                                showMessage("Response", response);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    });
                    RequestQueue queue = Utilities.requestQueue(context);
                    queue.add(strReq);
                }catch(Exception e){
                    Log.e("error Response: ",  "make sure you have internet connection");
                    Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
                }


                // These run right after queueing, before any reply, so the bottom panel shows the
                // partner's name and the flipper advances even if the request later fails.
                bottom_name.setText(name[position]);

                mViewFlipper.showNext();
            }

        });

        return rootView;

    }


    // Returns a copy of the array with the value appended at the end
    public String [] adds(String [] myArray, String add){
        // Same append-by-copy as in AllQuestionsAdapter: the input is left as is and a new array
        // one slot longer is returned, so callers must keep the result.
        int i = myArray.length;
        String [] myNewArray = new String[i + 1];
        for (int k = 0; k < i; k++){
            myNewArray[k] = myArray[k];
        }
        myNewArray[myNewArray.length - 1] = add;
        return myNewArray;
    }

    public void showMessage(String title,String message){
        // One builder is reused for every message. Each call overwrites its title and message, and
        // show creates and displays a new dialog from it.
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }

    public void openDatabase() {
        // Uses the file db.db at version 1; the overrides below define its tables.
        databaseHelper = new DatabaseManager(context,"db.db",1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Database table creation goes here
                String query = "CREATE TABLE IF NOT EXISTS " + "CURENT_USER" + " (" + "EMAIL" + " TEXT,  " + "PASSWORD" + " TEXT,  " + "NAME" + " TEXT)";
                db.execSQL(query);

                // this is for account...
                String query1 = "CREATE TABLE IF NOT EXISTS " + "ACCOUNT_TYPE" + " (" + "TYPE" + " TEXT,  " + "ORGANIZATION" + " TEXT)";
                db.execSQL(query1);
            }


            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Delete old table
                String drop = "DROP TABLE IF EXISTS " + "CURENT_USER";
                db.execSQL(drop);
                // Create new fresh database table
                onCreate(db);
            }
        };
    }
}
