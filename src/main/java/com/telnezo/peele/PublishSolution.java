/*
 * Lets the user write a question and an answer, choose one of six topics and attach up to four
 * images, then publishes them in two requests. onActivityResult shrinks each picked image with
 * getThumbnailBitmap, compresses it to JPEG, Base64-encodes it into encodedImageList and previews
 * it in one of four image slots. upload checks the form and posts the encoded images as JSON under
 * a name built from the user's email and the current time. Only after that POST succeeds does it
 * call savePost, which sends the text, the topic and the image file names as a GET query. The
 * DatabaseManager opened in onCreate supplies the user's email to both requests.
 */
package com.telnezo.peele;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishSolution extends AppCompatActivity {

    int PICK_IMAGE_MULTIPLE = 1;
    String imageEncoded;
    String imageURI;
    /**
     * Base64 JPEG strings of the images from the latest pick, in selection order. upload sends
     * them, and the list's size becomes the image count passed to savePost.
     */
    ArrayList<String> encodedImageList;
    List<String> imagesEncodedList;
    ArrayList<Uri> imagesUriList;
    /**
     * Static, so every instance shares it; each onCreate replaces it through openDatabase.
     */
    private static DatabaseManager databaseHelper;
    Spinner peerTopic;
    /**
     * Reused for every upload; put replaces the name and imageList keys, so data from earlier
     * uploads does not pile up in it.
     */
    private JSONObject jsonObject;
    /**
     * Shown while the image POST runs; it is dismissed on success, on failure, or when no images
     * are selected.
     */
    private ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_solution);

        // The first entry is a prompt that upload rejects; the other labels are sent unchanged as
        // the topic.
        String topics[] = {"Select A Topic.","HIV and AIDS.","Maternal Health.","Family Planning.","STDs.","Menstruation.","Teenage Pregnancies."};
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, topics);
        peerTopic = (Spinner) findViewById(R.id.topic);
        peerTopic.setAdapter(adapter);


        // Must run before any upload, since both requests read the user's email through
        // databaseHelper.
        openDatabase();
        dialog = new ProgressDialog(this);
        dialog.setMessage("Uploading Image...");
        dialog.setCancelable(false);
        jsonObject = new JSONObject();

        encodedImageList = new ArrayList<String>();






    }

    /**
     * Handles clicks on the views with IDs pickImages and publish. The picker accepts any image
     * type, allows multiple selection and uses request code 100, which is the code
     * onActivityResult checks.
     */
    public void onClick(View v) {
        // on pressing button this method will be called
        switch (v.getId()) {
            case R.id.pickImages:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 100);
                break;
            case R.id.publish:
                upload();
                break;
        }
    }


    /**
     * Handles the image picker's result. A single pick arrives as data.getData(), and a multiple
     * pick arrives as ClipData. Each image's file path is looked up through the MediaStore DATA
     * column, because getThumbnailBitmap decodes from a file path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // When an Image is picked
            if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
                // Check for the clip data
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                imagesEncodedList = new ArrayList<>();
                imagesUriList = new ArrayList<>();
                // Each new pick replaces the previous selection instead of adding to it.
                encodedImageList.clear();


                if (data.getData() != null) {

                    Uri mImageUri = data.getData();

                    // Get the cursor
                    Cursor cursor = getContentResolver().query(mImageUri, filePathColumn, null, null, null);
                    // Move to first row
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    imageEncoded = cursor.getString(columnIndex);
                    cursor.close();

                    // Shrinks the image so its longer side is near 500 pixels before it is
                    // compressed and encoded; see getThumbnailBitmap for the arithmetic.
                    Bitmap thumbBitmap = getThumbnailBitmap(imageEncoded, 500);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality 100 is the highest JPEG quality setting. The Base64.DEFAULT output
                    // contains line breaks, which travel inside each string of the JSON array.
                    thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    encodedImageList.add(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                    ImageView imageView = (ImageView) findViewById(R.id.imageDesc1);
                    imageView.setImageBitmap(thumbBitmap);

                }else {
                if (data.getClipData() != null) {
                    ClipData mClipData = data.getClipData();
                    ArrayList<Uri> mArrayUri = new ArrayList<>();
                    // The preview slot is chosen by the item's position in the clip, not by how
                    // many images were accepted. If item 1 cannot be decoded, it is skipped and
                    // item 2 still goes to imageDesc3. Items from index 4 on are not added, and
                    // each of them shows the four-image limit toast.
                    for (int i = 0; i < mClipData.getItemCount(); i++) {
                        ClipData.Item item = mClipData.getItemAt(i);
                        Uri uri = item.getUri();
                        mArrayUri.add(uri);
                        // Get the cursor
                        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                        // Move to first row
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        imageURI = cursor.getString(columnIndex);


                        Bitmap thumbBitmap = getThumbnailBitmap(imageURI, 500);
                        // A file that cannot be decoded is left out; its cursor is closed before
                        // moving on to the next item.
                        if (thumbBitmap == null) {
                            Toast.makeText(this, "An image could not be read and was left out", Toast.LENGTH_SHORT).show();
                            cursor.close();
                            continue;
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] b = baos.toByteArray();
                        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);


                        if (i == 0) {
                            ImageView imageView = (ImageView) findViewById(R.id.imageDesc1);
                            imageView.setImageBitmap(thumbBitmap);
                            encodedImageList.add(encodedImage);
                            cursor.close();
                        }else  if (i == 1) {
                            ImageView imageView = (ImageView) findViewById(R.id.imageDesc2);
                            imageView.setImageBitmap(thumbBitmap);
                            encodedImageList.add(encodedImage);
                            cursor.close();
                        }else  if (i == 2) {
                            ImageView imageView = (ImageView) findViewById(R.id.imageDesc3);
                            imageView.setImageBitmap(thumbBitmap);
                            encodedImageList.add(encodedImage);
                            cursor.close();
                        }else if (i == 3) {
                            ImageView imageView = (ImageView) findViewById(R.id.imageDesc4);
                            imageView.setImageBitmap(thumbBitmap);
                            encodedImageList.add(encodedImage);
                            cursor.close();
                        } else {
                            Toast.makeText(this, "Required 4 images maximum", Toast.LENGTH_SHORT).show();
                            cursor.close();
                        }

                    }
                    Log.v("LOG_TAG", "Selected Images" + mArrayUri.size());

                }

                }
            } else {
                // Also reached when the picker is cancelled or returns no data.
                Toast.makeText(this, "You haven't picked Image", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception stops the rest of the pick. Images added before it stay in
            // encodedImageList, and the toast shows the exception text.
            Toast.makeText(this, "Something went wrong" + e, Toast.LENGTH_LONG).show();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Checks the form and posts the images, in this order: a topic must be chosen, then the
     * question and answer must both be non-empty, then at least one image must be selected. Each
     * failed check shows a message and sends nothing. The image check runs after dialog.show(), so
     * it dismisses the dialog before returning.
     */
    private void upload() {

        EditText  qn =  (EditText) findViewById(R.id.question);
        EditText  ans = (EditText) findViewById(R.id.answer) ;
        String topic = peerTopic.getSelectedItem().toString();
        if(topic.equals("Select A Topic."))
        {
            Toast.makeText(this,"Select A Topic Please." , Toast.LENGTH_SHORT).show();
        }
        else
        {
            final String question =  qn.getText().toString();
            final String answer =  ans.getText().toString();
            if (question != null && !question.isEmpty() && answer != null && !answer.isEmpty()) {
                try {

                    dialog.show();
                    JSONArray images = new JSONArray();
                    if (encodedImageList.isEmpty()) {
                        Toast.makeText(this, "Please select some images first.", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        return;
                    }
                    // x ends equal to encodedImageList.size(); it is captured as finalX and
                    // becomes the image count for savePost.
                    int x = 0;
                    for (String imageString : encodedImageList) {
                        images.put(imageString);
                        x++;
                    }

                    String i = null;
                    try {
                        i = String.valueOf(System.currentTimeMillis());
                        }catch (Exception e){
                            Log.e("Time failes",e.toString());
                        }
                        // The upload name is the user's email, an underscore and the current time
                        // in milliseconds. savePost derives the image file names from it by
                        // appending _0.JPG, _1.JPG and so on.
                        final String imageName = databaseHelper.getUserEmail() + "_" + i;
                        try {
                        jsonObject.put("name", imageName);
                        jsonObject.put("imageList", images);
                    } catch (JSONException e) {
                        Log.e("JSONObject Here", e.toString());
                    }

                    final int finalX = x;
                    // Posts {name, imageList} to postImages.php under Utilities.host. savePost is
                    // called only from the success callback, so the text is never sent if this
                    // POST fails.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                            Utilities.host + "postImages.php",
                            jsonObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.e("Message from server", response.toString());

                                    dialog.dismiss();

                                    savePost(imageName, finalX, question, answer, topic);


                                    Toast.makeText(getApplication(), "Images Uploaded Successfully", Toast.LENGTH_SHORT).show();

                                    // After success, the previews return to the placeholder, the
                                    // text fields are cleared and the list is replaced, so the
                                    // next publish starts empty. The topic spinner keeps its
                                    // choice.
                                    ImageView imageView = (ImageView) findViewById(R.id.imageDesc1);
                                    imageView.setImageResource(R.mipmap.lake);

                                    ImageView imageView1 = (ImageView) findViewById(R.id.imageDesc2);
                                    imageView1.setImageResource(R.mipmap.lake);

                                    ImageView imageView2 = (ImageView) findViewById(R.id.imageDesc3);
                                    imageView2.setImageResource(R.mipmap.lake);

                                    ImageView imageView3 = (ImageView) findViewById(R.id.imageDesc4);
                                    imageView3.setImageResource(R.mipmap.lake);

                                    qn.setText("");
                                    ans.setText("");

                                    encodedImageList = new ArrayList<>();
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Message from server", error.toString());
                            Toast.makeText(getApplication(), "Error Occurred, Check your internet connection, and send again", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();

                        }
                    });
                    // Volley retry policy: a first-attempt timeout of 6,000,000 ms (100 minutes),
                    // at most one retry, and a backoff multiplier of 1.0.
                    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                            6000000,
                            1,
                            1.0f
                    ));
                    RequestQueue requestQueue = Utilities.requestQueue(PublishSolution.this);
                    requestQueue.add(jsonObjectRequest);

                } catch (Exception e) {
                    Toast.makeText(this, "Error: " + e, Toast.LENGTH_SHORT).show();

                }
            } else {
                // The two checks are independent, so both fields can show an error at once.
                if (question == null || question.isEmpty()) {
                    qn.setError("Question is Required");
                }  if (answer == null || answer.isEmpty()) {
                    ans.setError("Answer is Required");
                }

            }
        }
    }


    /**
     * Creates the helper for db.db at version 1. onCreate makes the CURENT_USER and ACCOUNT_TYPE
     * tables if they are absent. onUpgrade drops only CURENT_USER and then reruns onCreate, so
     * ACCOUNT_TYPE and its rows survive an upgrade while CURENT_USER is recreated empty.
     */
    public void openDatabase() {
        databaseHelper = new DatabaseManager(this, "db.db", 1) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS CURENT_USER (EMAIL TEXT,  PASSWORD TEXT,  NAME TEXT)");
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (TYPE TEXT,  ORGANIZATION TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS CURENT_USER");
                onCreate(sqLiteDatabase);
            }
        };
    }


    /**
     * Sends the question, the answer (as description), the topic, the user email and up to four
     * image file names as a GET query with action add_topic_data, appended to Utilities.addr.
     * bitmap1 is always name_0.JPG; bitmap2 is name_1.JPG when more than one image was sent;
     * bitmap3 is name_2.JPG for three or four images; bitmap4 is name_3.JPG only for four. Unused
     * slots are sent as empty strings. For example, with three images, bitmap1 to bitmap3 are
     * name_0.JPG, name_1.JPG and name_2.JPG, and bitmap4 is empty.
     */
    private void savePost(String name , int numberOfImage, String qn, String description, String topic) {
        String b1_2 = "", b1_3 ="";
        if (numberOfImage == 3) {
            b1_2 = name + "_2.JPG";
        }
        if (numberOfImage == 4) {
            b1_2 = name + "_2.JPG";
            b1_3 = name + "_3.JPG";
        }
        try {

            String data =      URLEncoder.encode("question", "UTF-8") + "=" + URLEncoder.encode(qn, "UTF-8");
            data += "&" + URLEncoder.encode("action", "UTF-8") + "=" +URLEncoder.encode("add_topic_data", "UTF-8");
            data += "&" + URLEncoder.encode("description", "UTF-8") + "=" + URLEncoder.encode(description, "UTF-8");
            data += "&" + URLEncoder.encode("bitmap1", "UTF-8") + "=" + URLEncoder.encode(name+"_0.JPG", "UTF-8");
            data += "&" + URLEncoder.encode("bitmap2", "UTF-8") + "=" + URLEncoder.encode(numberOfImage > 1 ? name+"_1.JPG" : "", "UTF-8");
            data += "&" + URLEncoder.encode("bitmap3", "UTF-8") + "=" + URLEncoder.encode(b1_2, "UTF-8");
            data += "&" + URLEncoder.encode("bitmap4", "UTF-8") + "=" + URLEncoder.encode(b1_3, "UTF-8");
            data += "&" + URLEncoder.encode("userEmail", "UTF-8") + "=" + URLEncoder.encode(databaseHelper.getUserEmail(), "UTF-8");
            data += "&" + URLEncoder.encode("topic", "UTF-8") + "=" + URLEncoder.encode(topic, "UTF-8");

            String url = Utilities.addr + data;
            StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Every reply is shown in a toast; a reply of exactly true also shows
                            // the confirmation that the solution was sent.
                            Log.e("Response: ", "Message: " + response);
                            Toast.makeText(PublishSolution.this, "Message: " + response, Toast.LENGTH_SHORT).show();
                            if (response.equals("true")) {
                                Toast.makeText(PublishSolution.this, "Your Solution has been sent", Toast.LENGTH_SHORT).show();

                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failure of this second request is only reported; the images
                            // already posted are left in place.
                            dialog.dismiss();
                            Log.e("error Response: ", "Did not work");
                            Toast.makeText(PublishSolution.this, "Did not work", Toast.LENGTH_SHORT).show();
                        }
                    });
            //Creating a request queue
            RequestQueue requestQueue = Utilities.requestQueue(PublishSolution.this);

            //Adding request to the queue
            requestQueue.add(getRequest);
        }catch (Exception e){
            dialog.dismiss();
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(PublishSolution.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes the file at path at a reduced size. The first decode reads only the dimensions, and
     * the sample size is the longer side divided by thumbnailSize in integer division. For
     * example, a 3000x2000 image with size 500 gives 3000/500 = 6; BitmapFactory rounds this down
     * to the power of two 4, which yields 750x500. An image under 500 pixels gives 0, which
     * BitmapFactory treats as 1, so it is decoded at full size. Returns null when decodeFile
     * cannot decode the file.
     */
    private Bitmap getThumbnailBitmap(final String path, final int thumbnailSize) {
        Bitmap bitmap;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if ((bounds.outWidth == -1) || (bounds.outHeight == -1)) {
            bitmap = null;
        }

        int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
                : bounds.outWidth;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = originalSize / thumbnailSize;
        bitmap = BitmapFactory.decodeFile(path, opts);

        return bitmap;
    }
}
