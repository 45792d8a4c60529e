/*
 * Doctor screen that loads questions once in onCreate through a GET with action
 * get_doctor_questions and lists them with DoctorsListAdapter. Each question's fields are kept in
 * parallel arrays at the same index. Several views of the layout, including a ViewFlipper and a
 * bottom sheet, are stored in public static fields that any class can reach. Each onCreate
 * overwrites those fields. Back first steps the flipper toward its first page, then collapses an
 * expanded sheet, and only then leaves.
 */
package com.telnezo.peele;

import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class Doctor extends AppCompatActivity {

    /**
     * These static fields hold the views of the most recently created Doctor instance and are
     * reassigned in every onCreate.
     */
    public static ViewFlipper viewfillper;
    public static TextView problemID;
    public static ListView problemSolutionsList;
    public static EditText replyText;
    public static Button sendBtn;
    public static BottomSheetBehavior behavior;
    public static Button referUser;
    public static TextView imageName, audioName, userFullName, user_email, tempPostID, tempPostTopic, tempPostDescription;
    public static ImageView userAvator;

    ListView lv;
    AlertDialog.Builder builder;

    /**
     * Parallel arrays with one entry per question. They are filled only by the single request made
     * in onCreate.
     */
    String[] id = new String[0];
    String[] topic = new String[0];
    String[] description = new String[0];
    String[] image = new String[0];
    String[] name = new String[0];
    String[] audio = new String[0];
    String[] email = new String[0];
    String[] bitmap = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor);

        builder = new AlertDialog.Builder(this);
        lv = (ListView) findViewById(R.id.doctor_questions);

        viewfillper = (ViewFlipper) findViewById(R.id.viewfillper);
        problemID = (TextView) findViewById(R.id.problemID);
        problemSolutionsList = (ListView) findViewById(R.id.problemSolutionsList);
        replyText = (EditText) findViewById(R.id.replyText);
        sendBtn = (Button) findViewById(R.id.sendBtn);
        referUser = (Button) findViewById(R.id.referBtn);
        imageName = (TextView) findViewById(R.id.imageName);
        audioName = (TextView) findViewById(R.id.audioName);
        userFullName = (TextView) findViewById(R.id.userFullName);
        user_email = (TextView) findViewById(R.id.user_email);
        tempPostID = (TextView) findViewById(R.id.tempPostID);
        tempPostTopic = (TextView) findViewById(R.id.tempPostTopic);
        tempPostDescription = (TextView) findViewById(R.id.tempPostDescription);
        userAvator = (ImageView) findViewById(R.id.userAvator);

        behavior = BottomSheetBehavior.from(findViewById(R.id.design_bottom_sheet));
        // Starting collapsed keeps the bottom sheet from covering the question list when the
        // screen opens.
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        try {
            // Builds "action=get_doctor_questions", which is appended directly to Utilities.addr.
            String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("get_doctor_questions", "UTF-8");
            String url = Utilities.addr + data;

            RequestQueue queue = Utilities.requestQueue(Doctor.this);
            StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // If the "QUESTIONS" key is missing, a JSONException is thrown, and the
                        // outer catch toasts the raw response.
                        JSONArray jsonArray = jsonObject.getJSONArray("QUESTIONS");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                // If a row lacks one of the keys, a toast shows and the loop goes
                                // on with the next row.
                                JSONObject jo = jsonArray.getJSONObject(i);
                                id = adds(id, jo.getString("ID"));
                                topic = adds(topic, jo.getString("TOPIC"));
                                description = adds(description, jo.getString("DESCRIPTION"));
                                image = adds(image, jo.getString("IMAGENAME"));
                                name = adds(name, jo.getString("NAME"));
                                audio = adds(audio, jo.getString("AUDIONAME"));
                                email = adds(email, jo.getString("EMAIL"));
                                bitmap = adds(bitmap, jo.getString("BITMAP"));
                            } catch (Exception ex) {
                                Log.e("net: ", "Not working");
                                Toast.makeText(Doctor.this, "Json Error" + ex, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // With no questions, only the dialog appears, and the list keeps having no
                        // adapter.
                        if (id.length > 0) {
                            // The constructor's argument order (topic, description, image, name,
                            // audio, id, email, bitmap) differs from the field order and must
                            // match DoctorsListAdapter's parameters.
                            DoctorsListAdapter doctorsListAdapter = new DoctorsListAdapter(Doctor.this, topic, description, image, name, audio, id, email, bitmap);
                            lv.setAdapter(doctorsListAdapter);
                        } else {
                            showMessage("Ohh Ohh!,", "Nothing to show yet.");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(Doctor.this, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures only show a toast, and the list stays empty.
                    Toast.makeText(Doctor.this, "Connection Error", Toast.LENGTH_SHORT).show();
                }
            });
            queue.add(strReq);
        } catch (Exception ex) {
            // Only failures while building the request reach this catch. Network failures come
            // through onErrorResponse.
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(Doctor.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Example: on flipper child 2, back shows child 1. On child 0 with the sheet expanded,
        // back collapses the sheet. Otherwise the activity closes. Because the flipper is checked
        // first, an expanded sheet stays open until the flipper is back at child 0.
        if (viewfillper.getDisplayedChild() > 0) {
            viewfillper.setDisplayedChild(viewfillper.getDisplayedChild() - 1);
        } else if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns a copy of list one element longer with item last. For example, adds({}, "7") gives
     * {"7"}.
     */
    public String[] adds(String[] list, String item) {
        String[] newArray = new String[list.length + 1];
        for (int i = 0; i < list.length; i++) {
            newArray[i] = list[i];
        }
        newArray[newArray.length - 1] = item;
        return newArray;
    }

    /**
     * Reuses the builder from onCreate and shows a new cancelable dialog with the given title and
     * text.
     */
    public void showMessage(String title, String Message) {
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.show();
    }
}
