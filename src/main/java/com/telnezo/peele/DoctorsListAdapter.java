/*
 * Builds the rows of a doctor's list of patient questions, showing each one's topic icon, text,
 * picture and patient name, plus a voice-note player and buttons that hand work to shared static
 * views on Doctor. Row data comes in as parallel arrays indexed by list position. One static
 * MediaPlayer serves every row; the Play/Pause button loads a note from the HecVoiceNotes folder,
 * and a Handler loop moves the seek bar while it plays. Tapping the reply box flips Doctor's view
 * and loads that question's responses through GetComments, and the Send button posts a reply
 * through sendMessage. The refer row fills Doctor's bottom sheet, and Doctor.referUser then sends
 * ReferUser. Each request is a Volley GET whose URL-encoded query is appended to Utilities.addr.
 */
package com.telnezo.peele;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.design.widget.BottomSheetBehavior;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorsListAdapter extends ArrayAdapter {
    /**
     * Bound to the looper of the thread that builds the adapter; primarySeekBarProgressUpdater
     * posts its once-a-second refresh here.
     */
    private final Handler handler = new Handler();
    Context context;
    /**
     * Static and replaced by every openDatabase call, so all instances read the user email from
     * the most recently built helper.
     */
    private static DatabaseManager databaseHelper;
    public ImageLoader imageLoader;
    private int mediaFileLengthInMilliseconds; // this value contains the song duration in milliseconds. Look at getDuration() method in MediaPlayer class
    private static MediaPlayer mediaPlayer;
    private static String mediaPlayerFile; // the note the shared player holds, or null
    /**
     * Parallel arrays for the responses of the question opened last: index i in each one describes
     * the same response. GetComments rebuilds them with adds.
     */
    private String[] comPostId = {}, buffer = {}, dates = {}, emails = {}, bitmaps = {}, organizations = {}, fullNames = {},
            userEmails = {}, user_avator = {};
    /**
     * Row data, all indexed by the list position that getView receives.
     */
    private String[] titleArray, descArray, imageArray1, patientArray, audioArray, idsArray;
    /**
     * Replaced on every getView call, so ReferUser and the reply callbacks show or dismiss the
     * dialog made for the row built last.
     */
    ProgressDialog dialog;
    private DoctorListResponseAdapter adapter;


    /**
     * The title array sets the item count through super, and getView reads every other array at
     * the same position, so each one must be at least as long as title.
     */
    public DoctorsListAdapter(Context context, String[] title, String[] desc, String[] image1, String[] patient, String[] audioArray, String[] idsArray,
                              String[] user_emails, String[] user_avator) {
        super(context, R.layout.list_patient_questions, R.id.idTitle, title);
        this.imageArray1 = image1;
        this.titleArray = title;
        this.patientArray = patient;
        this.audioArray = audioArray;
        this.idsArray = idsArray;
        this.context = context;
        this.descArray = desc;
        this.userEmails = user_emails;
        this.user_avator = user_avator;
        imageLoader = new ImageLoader(context.getApplicationContext());

    }

    /**
     * Inflates a fresh row on each call, without reusing convertView, and wires its listeners. It
     * also re-points shared state (dialog, databaseHelper, the static player and Doctor.referUser)
     * at this call.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater myInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = myInflater.inflate(R.layout.list_doctor_questions, parent, false);

        dialog = new ProgressDialog(context);
        dialog.setMessage("Please Wait...");

        // Gives databaseHelper a value before the send and refer listeners read the user email
        // from it.
        openDatabase();
        // The static player is released and replaced on each call. The row listeners read the field
        // when they fire, so they all act on the player created by the last row built.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayerFile = null;
        ImageView imageView = (ImageView) rowView.findViewById(R.id.idPic);
        TextView titleText = (TextView) rowView.findViewById(R.id.idTitle);
        TextView descText = (TextView) rowView.findViewById(R.id.idDescription);
        ImageView imageDesc1 = (ImageView) rowView.findViewById(R.id.imageDesc1);
        TextView patientNameTxt = (TextView) rowView.findViewById(R.id.patientName);
        RelativeLayout functionalLayout = (RelativeLayout) rowView.findViewById(R.id.functional_layout);
        LinearLayout replyBox = (LinearLayout) rowView.findViewById(R.id.replyBox);
        LinearLayout referUserLayout = (LinearLayout) rowView.findViewById(R.id.referUser);
        RelativeLayout questionBox = (RelativeLayout) rowView.findViewById(R.id.questionBox);


        // Matches exact topic strings, including the trailing period: "STDs." gets std2, but
        // "STDs" without the period falls through to the default icon.
        if (titleArray[position].equals("HIV and AIDS.")) {
            imageView.setImageResource(R.mipmap.hiv2);
        } else if (titleArray[position].equals("STDs.")) {
            imageView.setImageResource(R.mipmap.std2);
        } else if (titleArray[position].equals("Maternal Health.")) {
            imageView.setImageResource(R.mipmap.mama);

        } else if (titleArray[position].equals("Family Planning.")) {
            imageView.setImageResource(R.mipmap.fam);

        } else if (titleArray[position].equals("Menstruation.")) {
            imageView.setImageResource(R.mipmap.mens);

        } else if (titleArray[position].equals("Teenage Pregnancies.")) {
            imageView.setImageResource(R.mipmap.tenagep);

        } else {
            imageView.setImageResource(R.mipmap.icon);
        }
        titleText.setText(titleArray[position]);
        String itemText = descArray[position];
        descText.setText(itemText);

        imageLoader.DisplayImage(Utilities.img_url + imageArray1[position], imageDesc1);

        patientNameTxt.setText(patientArray[position]);

        final Button playPreviewButton = (Button) rowView.findViewById(R.id.playAudio);
        final Button stopPrieviewButton = (Button) rowView.findViewById(R.id.stopAudio);
        final ImageButton buttonPlayPause = (ImageButton) rowView.findViewById(R.id.ButtonTestPlayPause);
        final ImageButton ButtonDownload = (ImageButton) rowView.findViewById(R.id.ButtonDownload);
        final SeekBar seekBarProgress = (SeekBar) rowView.findViewById(R.id.SeekBarTestPlay);
        final ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.downloading);


        // With a maximum of 99 the bar holds values 0 to 99, which the updater and the touch
        // listener treat as a percentage.
        seekBarProgress.setMax(99); // It means 100% .0-99
        seekBarProgress.setEnabled(false);

        // The audio controls stay in their layout state unless the row has a name that is
        // non-null, non-empty and not the literal text "null".
        if (audioArray[position] != null && !audioArray[position].isEmpty() && !audioArray[position].equals("null")) {
            functionalLayout.setVisibility(View.VISIBLE);
        }

        // Final so that the download, play and refer listeners can capture it, and those listeners
        // all use this one name.
        final String fileName = audioArray[position];

        // Notes are stored and looked up in HecVoiceNotes at the root of external storage, and the
        // folder is created if it is missing.
        File folder = new File(Environment.getExternalStorageDirectory(),
                "HecVoiceNotes");

        if (!folder.exists()) {
            folder.mkdirs();
        }
        // If the note is already on disk, the download button is hidden and playback is enabled. A
        // null name makes the File constructor throw, and that is only logged.
        try {
            File audioFile = new File(folder, fileName);
            if (audioFile.exists()) {
                ButtonDownload.setVisibility(View.INVISIBLE);
                buttonPlayPause.setVisibility(View.VISIBLE);
                seekBarProgress.setEnabled(true);
            }
        } catch (Exception e) {
            Log.e("Error: ", e.toString());
        }

        ButtonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                ButtonDownload.setVisibility(View.INVISIBLE);
                // Casting the context to Activity assumes the adapter was built with an Activity;
                // any other Context throws ClassCastException on tap.
                new DownloadAudio(context, fileName, (Activity) context, ButtonDownload, buttonPlayPause, progressBar).start();
            }
        });

        // The listeners set here belong to the player this call just created. They update the
        // buttons and bar of this row until a later getView call replaces the player.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                buttonPlayPause.setImageResource(android.R.drawable.ic_media_play);
                seekBarProgress.setProgress(-1);
            }
        });


        // The buffering percentage (0 to 100) is shown as the bar's secondary progress.
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                seekBarProgress.setSecondaryProgress(percent);
            }
        });

        // Seeks only while playing, and returns false so that the SeekBar still handles the touch
        // itself.
        seekBarProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mediaPlayer.isPlaying()) {
                    SeekBar sb = (SeekBar) v;
                    // Integer division comes first. For a 245000 ms note at progress 40, the seek
                    // target is (245000 / 100) * 40 = 2450 * 40 = 98000 ms.
                    int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100) * sb.getProgress();
                    mediaPlayer.seekTo(playPositionInMillisecconds);
                }
                return false;
            }
        });
        // Loads the note if it is needed, then toggles between start and pause using isPlaying,
        // swaps the icon to match and restarts the seek-bar loop.
        buttonPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** ImageButton onClick event handler. Method which start/pause mediaplayer playing */
                try {
                    seekBarProgress.setEnabled(true);
                    // The shared player is reset and given this row's note only when it holds
                    // another one, so a second tap on the same row pauses or resumes it.
                    if (!fileName.equals(mediaPlayerFile)) {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(Environment.getExternalStorageDirectory().getPath() + "/HecVoiceNotes/" + fileName);
                        mediaPlayer.prepare();
                        mediaPlayerFile = fileName;
                    }

                    Log.e("File: ", "Ready");
                } catch (Exception e) {
                    // Clearing the remembered name makes the next tap try to load the file again
                    // instead of assuming it is already prepared.
                    mediaPlayerFile = null;
                    Log.e("File: ", e.toString());
                }
                // Stored in the shared field, where both the touch listener and
                // primarySeekBarProgressUpdater read it to convert between milliseconds and bar
                // percentage.
                mediaFileLengthInMilliseconds = mediaPlayer.getDuration(); // gets the file length in milliseconds

                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    buttonPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                } else {
                    mediaPlayer.pause();
                    buttonPlayPause.setImageResource(android.R.drawable.ic_media_play);
                }

                // Called even after a pause. It then sets the bar once and posts nothing, because
                // the player is no longer playing.
                primarySeekBarProgressUpdater(seekBarProgress);
            }
        });
        // When playback completes, the icon goes back to Play and the bar is reset for the row
        // tied to the current player.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                buttonPlayPause.setImageResource(android.R.drawable.ic_media_play); // changing button image to play button
                seekBarProgress.setProgress(-1);
            }
        });

        replyBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Order matters here: problemID has to hold this row's id before GetComments reads
                // it back from that view.
                Doctor.viewfillper.showNext();
                Doctor.problemID.setText(idsArray[position]);
                GetComments();

                // Doctor.sendBtn is a single shared view, so its listener is set for the question
                // opened here.
                Doctor.sendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refreshes databaseHelper at click time, since a getView call made since
                        // then may have replaced it.
                        openDatabase();
                        String messageData = Doctor.replyText.getText().toString();
                        if (messageData != null && !messageData.isEmpty()) {
                            try {
                                String time = String.valueOf(System.currentTimeMillis());
                                // Sends the current time in milliseconds as a string. For example
                                // 1700000000000 becomes "1700000000000" in the query.
                                sendMessage(idsArray[position], messageData, databaseHelper.getUserEmail(), time, Doctor.replyText, patientArray[position]);
                            } catch (Exception ex) {
                                Toast.makeText(context, "time failed", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, "Please provide your answer.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });

        // Opens the patient's public profile and passes their email as the "userEmail" extra.
        questionBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent patientProfile = new Intent(context, PublicProfile.class);
                    patientProfile.putExtra("userEmail", userEmails[position]);
                    context.startActivity(patientProfile);
                } catch (Exception ex) {
                    Log.e("questionBox", ex.getMessage());
                }
            }
        });
        // Copies this row's values into Doctor's shared fields. They are the only place the later
        // referral sees them, since the referUser click and ReferUser read those views back.
        referUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Doctor.imageName.setText(imageArray1[position]);
                    Doctor.audioName.setText(fileName);
                    Doctor.userFullName.setText(patientArray[position]);
                    Doctor.user_email.setText(userEmails[position]);
                    Doctor.tempPostID.setText(idsArray[position]);
                    Doctor.tempPostTopic.setText(titleArray[position]);
                    Doctor.tempPostDescription.setText(descArray[position]);

                    // Loads the patient avatar into the bottom sheet's image, using the same base
                    // URL as the question picture.
                    imageLoader.DisplayImage(Utilities.img_url + user_avator[position], Doctor.userAvator);
                    Log.e("lol", Utilities.img_url + user_avator[position]);

                    // Opening the bottom sheet happens last, after every field has been filled
                    // from this row.
                    Doctor.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } catch (Exception ex) {
                    Log.e("AdapterReferUser", ex.getMessage());
                }
            }
        });

        // Re-set on every getView call. It holds no row data itself and reads everything from
        // Doctor's views at click time, so it refers whichever row last filled them.
        Doctor.referUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String time = String.valueOf(System.currentTimeMillis());
                // The patient's email is passed to ReferUser as toURL and sent as the "patient"
                // parameter.
                String toURL =  Doctor.user_email.getText().toString();
                String tTopic = Doctor.tempPostTopic.getText().toString();
                String tDescription = Doctor.tempPostDescription.getText().toString();

                ReferUser(Doctor.tempPostID.getText().toString(), databaseHelper.getUserEmail(), time,
                        toURL, tTopic, tDescription);
            }
        });
        return rowView;
    }
    /**
     * Sends a referral as a GET query appended to Utilities.addr. The dialog is dismissed on any
     * reply, on a network error, or on an encoding exception.
     */
    private void ReferUser(final String postID, String senderEmailURL, String time, String toURL,
                           String tTopic, String tDescription) {
        try {

            // The image and audio names come from Doctor's views, which the refer row filled, and
            // not from parameters.
            String imageName = Doctor.imageName.getText().toString();
            String audioName = Doctor.audioName.getText().toString();

            dialog.show();
            // Each key and value is URL-encoded, so spaces become '+'. For example, a topic of
            // "HIV and AIDS." is sent as tTopic=HIV+and+AIDS.
            String data = URLEncoder.encode("post_id", "UTF-8") + "=" + URLEncoder.encode
                    (postID, "UTF-8");
            data += "&" + URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode
                    ("referUser", "UTF-8");
            data += "&" + URLEncoder.encode("sender_email", "UTF-8") + "=" + URLEncoder.encode
                    (senderEmailURL, "UTF-8");
            data += "&" + URLEncoder.encode("time", "UTF-8") + "=" + URLEncoder.encode
                    (time, "UTF-8");
            data += "&" + URLEncoder.encode("tTopic", "UTF-8") + "=" + URLEncoder.encode
                    (tTopic, "UTF-8");
            data += "&" + URLEncoder.encode("tDescription", "UTF-8") + "=" + URLEncoder.encode
                    (tDescription, "UTF-8");
            data += "&" + URLEncoder.encode("patient", "UTF-8") + "=" + URLEncoder.encode
                    (toURL, "UTF-8");
            data += "&" + URLEncoder.encode("imageName", "UTF-8") + "=" + URLEncoder.encode
                    (imageName, "UTF-8");
            data += "&" + URLEncoder.encode("audioName", "UTF-8") + "=" + URLEncoder.encode
                    (audioName, "UTF-8");

            // The query is appended directly to Utilities.addr, with no separator added here.
            String url = Utilities.addr + data;
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

                public void onResponse(String response) {
                    Log.e("Response: ", "Message: " + response);
                    // Only the exact body "true" counts as success. Any other body, including
                    // "true" with whitespace around it, shows "Did not work".
                    if (response.equals("true")) {
                        Toast.makeText(context, "Referral message has been sent", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        Doctor.replyText.setText("");

                    } else {
                        dialog.dismiss();
                        Toast.makeText(context, "Did not work", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    dialog.dismiss();
                    Log.e("error Response: ", "Did not work");
                    Toast.makeText(context, "Did not work", Toast.LENGTH_SHORT).show();
                }
            });
            RequestQueue os = Utilities.requestQueue(context);
            os.add(request);
        } catch (Exception ex) {
            dialog.dismiss();
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Posts a reply as a "saveReply" GET query. Success clears both the given box and
     * Doctor.replyText.
     */
    private void sendMessage(final String postID, String message, String senderEmailURL, String time, final
    EditText replyBox, final String patient) {
        try {
            String data = URLEncoder.encode("post_id", "UTF-8") + "=" + URLEncoder.encode
                    (postID, "UTF-8");
            data += "&" + URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode
                    ("saveReply", "UTF-8");
            data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode
                    (message, "UTF-8");
            data += "&" + URLEncoder.encode("sender_email", "UTF-8") + "=" + URLEncoder.encode
                    (senderEmailURL, "UTF-8");
            data += "&" + URLEncoder.encode("time", "UTF-8") + "=" + URLEncoder.encode
                    (time, "UTF-8");

            String url = Utilities.addr + data;
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

                public void onResponse(String response) {
                    Log.e("Response: ", "Message: " + response);
                    // A body other than "true" is only logged: the text is kept and no toast
                    // appears.
                    if (response.equals("true")) {
                        Toast.makeText(context, "Your Response on " + patient + "'s problem has been sent, Thank you.", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        replyBox.setText("");
                        Doctor.replyText.setText("");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    dialog.dismiss();
                    Log.e("error Response: ", "Did not work");
                    Toast.makeText(context, "Did not work", Toast.LENGTH_SHORT).show();
                }
            });
            RequestQueue os = Utilities.requestQueue(context);
            os.add(request);
        } catch (Exception ex) {
            dialog.dismiss();
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Releases the shared static player and clears the field, so any later use must make a new
     * player first.
     */
    private static void killMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //This method is used to create a custom OpenHelper.
    public void openDatabase() {
        // Builds a new helper on each call for "db.db" at version 1. onUpgrade drops only
        // CURENT_USER before rerunning onCreate, whose IF NOT EXISTS leaves ACCOUNT_TYPE as it
        // was.
        databaseHelper = new DatabaseManager(context, "db.db", 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS CURENT_USER (EMAIL TEXT,  PASSWORD TEXT,  " +
                        "NAME TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (TYPE TEXT,  ORGANIZATION TEXT)");

            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS CURENT_USER");
                onCreate(db);
            }
        };
    }

    /**
     * Sets the bar from the player's position and reposts itself every 1000 ms while the shared
     * player is playing. The loop stops at the first check after playback stops.
     */
    private void primarySeekBarProgressUpdater(final SeekBar seekBarProgress) {
        // Float division keeps the fraction. For 30000 ms played of 120000 ms, 0.25 * 100 gives
        // progress 25.
        seekBarProgress.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100)); // This math construction give a percentage of "was playing"/"song length"
        if (mediaPlayer.isPlaying()) {
            Runnable notification = new Runnable() {
                public void run() {
                    primarySeekBarProgressUpdater(seekBarProgress);
                }
            };
            handler.postDelayed(notification, 1000);
        }
    }

    /**
     * Clears and shows an empty response list right away, then fills it from the server for the id
     * held in Doctor.problemID.
     */
    public void GetComments() {
        final String id = Doctor.problemID.getText().toString();

        // Reset first, so the responses of the previous question are not added to those of the new
        // one.
        comPostId = new String[]{};
        buffer = new String[]{};
        dates = new String[]{};
        emails = new String[]{};
        bitmaps = new String[]{};
        organizations = new String[]{};
        fullNames = new String[]{};
        // Detaching the old adapter and attaching an empty one clears the list while the request
        // is still in progress.
        Doctor.problemSolutionsList.setAdapter(null);
        adapter = new DoctorListResponseAdapter(context, bitmaps, fullNames, dates, emails, buffer, comPostId);
        Doctor.problemSolutionsList.setAdapter(adapter);


        try {
            String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode
                    ("GetProblemDoctorSolutions", "UTF-8");

            data += "&" + URLEncoder.encode("problemID", "UTF-8") + "=" + URLEncoder.encode
                    (id, "UTF-8");
            String url = Utilities.addr + data;
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

                public void onResponse(String response) {
                    Log.e("GetComments()", response);
                    try {
                        // A non-JSON body or a missing CONVERSATIONS key throws JSONException,
                        // which the outer catch reports with the raw body.
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("CONVERSATIONS");

                        // All fields are read before any is appended. If a key is missing, the
                        // entry is skipped whole, so the arrays stay aligned, and it is only
                        // reported by a toast.
                        for (int i = 0; i < jsonArray.length(); i++) {

                            try {
                                JSONObject json_data = jsonArray.getJSONObject(i);
                                String postId = json_data.getString("ID");
                                String text = json_data.getString("BUFFER");
                                String date = json_data.getString("DATES");
                                String email = json_data.getString("EMAILS");
                                String bitmap = json_data.getString("BITMAP");
                                String organization = json_data.getString("ORG");
                                String fullName = json_data.getString("NAME");
                                comPostId = adds(comPostId, postId);
                                buffer = adds(buffer, text);
                                dates = adds(dates, date);
                                emails = adds(emails, email);
                                bitmaps = adds(bitmaps, bitmap);
                                organizations = adds(organizations, organization);
                                fullNames = adds(fullNames, fullName);

                            } catch (Exception ex) {
                                Log.e("net: ", "Not working");
                                Toast.makeText(context, "Json Error" + ex, Toast.LENGTH_SHORT).show();
                            }

                        }

                        // Both branches attach a new adapter over the filled arrays; the only
                        // difference is that the empty branch also shows "Nothing to show.".
                        if (comPostId.length > 0) {
                            Doctor.problemSolutionsList.setAdapter(null);
                            adapter = new DoctorListResponseAdapter(context, bitmaps, fullNames, dates, emails, buffer, comPostId);
                            Doctor.problemSolutionsList.setAdapter(adapter);
                        } else {
                            Doctor.problemSolutionsList.setAdapter(null);
                            adapter = new DoctorListResponseAdapter(context, bitmaps, fullNames, dates, emails, buffer, comPostId);
                            Doctor.problemSolutionsList.setAdapter(adapter);
                            Toast.makeText(context, "Nothing to show.", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                        Toast.makeText(context, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    // On a network error the list stays empty, as it was cleared when the request
                    // started.
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
                }
            });
            RequestQueue os = Utilities.requestQueue(context);
            os.add(request);
        } catch (Exception ex) {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Returns a new array one longer, holding the old items and then the added one. For example,
     * ["a","b"] plus "c" gives ["a","b","c"], so callers must keep the returned array.
     */
    public String[] adds(String[] question, String add) {
        int numberOfQuestions = question.length;
        String[] tempQuestion = new String[numberOfQuestions + 1];

        for (int i = 0; i < numberOfQuestions; i++) {
            tempQuestion[i] = question[i];
        }

        tempQuestion[numberOfQuestions] = add;

        return tempQuestion;
    }


    /**
     * A thread that plays a URL on its own player, kept separate from the adapter's static one.
     */
    public class PlayAudio extends Thread {
        Context context;
        String url;
        /**
         * This field hides the static mediaPlayer of the outer class, so the methods of this class
         * use only this thread's player.
         */
        private MediaPlayer mediaPlayer;

        public PlayAudio(String url, Context context) {

            this.context = context;
            this.url = url;
        }

        /**
         * Any exception from creating or starting the player is printed and the thread ends.
         */
        @Override
        public void run() {
            try {
                playAudio(context, url);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Plays the audio at the given URL and releases the player once playback completes.
         */
        public void playAudio(Context context, String url) throws Exception {

            // A player is created only when none is held, so a second call on the same instance
            // reuses the player it already has.
            if (mediaPlayer == null) {

                mediaPlayer = MediaPlayer.create(context, Uri.parse(url));
            }
            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            // Calls this class's own killMediaPlayer, which hides the outer static
                            // one, so only this thread's player is released.
                            killMediaPlayer();
                        }
                    });
            mediaPlayer.start();


        }

        /**
         * Resets and releases this thread's player and clears the field, so that a later playAudio
         * call creates a new one.
         */
        private void killMediaPlayer() {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
