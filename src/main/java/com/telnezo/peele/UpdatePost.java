/*
 * Lets the user rewrite a post's question and description and sends them to the server with the
 * action update_post. onCreate fills both fields and the four image views from the extras of the
 * intent that started it, and keeps the post id in postId. The button passes the two fields to
 * updatePost, which checks them, shows the blocking dialog and queues a GET request on the shared
 * Volley queue. The images are shown here but are not part of the request.
 */
package com.telnezo.peele;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;

public class UpdatePost extends AppCompatActivity {

    /**
     * Taken from the "id" extra and sent as post_id, it tells the server which post to rewrite.
     */
    String postId;
    public ImageLoader imageLoader;
    private ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_post);

        imageLoader = new ImageLoader(getApplicationContext());
        dialog = new ProgressDialog(this);
        dialog.setMessage("Please Wait...");
        dialog.setCancelable(false);

        Bundle extras = getIntent().getExtras();
        // getExtras must not be null here. Each img extra goes to DisplayImage as it arrives,
        // without the img_url prefix the list adapters add.
        postId = extras.getString("id");

        final EditText title = (EditText) findViewById(R.id.postTitle);
        final EditText description = (EditText) findViewById(R.id.postDescription);
        Button updatePost = (Button) findViewById(R.id.updatePost);

        title.setText(extras.getString("title"));
        description.setText(extras.getString("description"));
        imageLoader.DisplayImage(extras.getString("img1"), (ImageView) findViewById(R.id.postImage1));
        imageLoader.DisplayImage(extras.getString("img2"), (ImageView) findViewById(R.id.postImage2));
        imageLoader.DisplayImage(extras.getString("img3"), (ImageView) findViewById(R.id.postImage3));
        imageLoader.DisplayImage(extras.getString("img4"), (ImageView) findViewById(R.id.postImage4));

        updatePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePost(title, description);
            }
        });
    }

    private void updatePost(EditText title, EditText description) {
        String question = title.getText().toString();
        String answer = description.getText().toString();

        // Nothing is sent unless both texts are non-empty; otherwise the else branch marks the
        // empty ones.
        if (question != null && !question.isEmpty() && answer != null && !answer.isEmpty()) {
            dialog.show();
            try {
                // Values are encoded one by one, so a question such as "A & B?" travels as
                // A+%26+B%3F and cannot split the query.
                String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("update_post", "UTF-8");
                data += "&" + URLEncoder.encode("post_id", "UTF-8") + "=" + URLEncoder.encode(postId, "UTF-8");
                data += "&" + URLEncoder.encode("question", "UTF-8") + "=" + URLEncoder.encode(question, "UTF-8");
                data += "&" + URLEncoder.encode("description", "UTF-8") + "=" + URLEncoder.encode(answer, "UTF-8");

                String url = Utilities.addr + data;
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                dialog.dismiss();
                                // Success is only the exact reply "true". Any other body is itself
                                // shown as the toast, so the server's own message reaches the
                                // user.
                                if (response.equals("true")) {
                                    Toast.makeText(UpdatePost.this, "Your Solution has been updated", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(UpdatePost.this, response, Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dialog.dismiss();
                                Toast.makeText(UpdatePost.this, "Connection Error", Toast.LENGTH_SHORT).show();
                            }
                        });

                RequestQueue requestQueue = Utilities.requestQueue(UpdatePost.this);
                requestQueue.add(stringRequest);

            } catch (Exception exception) {
                dialog.dismiss();
                Log.e("error Response: ", "make sure you have internet connection");
                Toast.makeText(UpdatePost.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Both fields are checked separately, so one click with both empty marks both.
            if (question == null || question.isEmpty()) {
                title.setError("Question is Required");
            }
            if (answer == null || answer.isEmpty()) {
                description.setError("Answer is Required");
            }
        }
    }
}
