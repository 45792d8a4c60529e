/*
 * Builds one list row per referral from parallel string arrays read at the row's position. Each
 * row shows patient and health-worker details, with images loaded by ImageLoader from
 * Utilities.img_url plus a stored name. Rows that have an audio note show a player panel. If the
 * note's file already exists under HecVoiceNotes on external storage, play/pause and seeking are
 * enabled; otherwise a download button hands the row's views to DownloadAudio. Playback goes
 * through one static MediaPlayer and one static file name shared by every row, which getView
 * replaces each time it runs. While a note plays, a Handler re-posts a seek-bar refresh every
 * second.
 */
package com.telnezo.peele;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

public class MyReferralsAdapter extends ArrayAdapter {
    /**
     * Every array is parallel: index i of each describes the same referral, and getView reads all
     * of them at the row's position, so each must be at least as long as names. The empty defaults
     * on the last two are always overwritten by the constructor.
     */
    String[] id, emails, sender, dates, topic, description, organizations, names, health_worker, bitmaps, health_worker_bitmap, symptomImages = new String[0], audioRecordings = new String[0];
    Context context;
    ImageLoader imageLoader;

    public MyReferralsAdapter(Context context, String[] id, String[] sender,  String[] dates, String[] topic, String[] description, String[] emails, String[] bitmaps, String[] organizations, String[] names, String[] health_worker, String[] health_worker_bitmap, String[] symptomImages, String[] audioRecordings) {
        // names backs the ArrayAdapter, so its length is the row count; getView builds its own
        // rows and does not use the id passed here.
        super(context, R.layout.my_referral_item, R.id.userName, names);
        this.context = context;

        this.id = id;
        this.health_worker = health_worker;
        this.health_worker_bitmap = health_worker_bitmap;
        this.sender = sender;
        this.dates = dates;
        this.topic = topic;
        this.description = description;
        this.emails = emails;
        this.bitmaps = bitmaps;
        this.organizations = organizations;
        this.names = names;
        this.symptomImages = symptomImages;
        this.audioRecordings = audioRecordings;

        // One loader per adapter, reused for every row's images.
        imageLoader = new ImageLoader(context);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is ignored and a fresh row is inflated on each call, so every listener below
        // is bound to this row's own views.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View listItem = inflater.inflate(R.layout.my_referral_item, parent, false);

        TextView patient_name = (TextView) listItem.findViewById(R.id.userName);
        TextView patient_email = (TextView) listItem.findViewById(R.id.patientEmail);
        TextView sent_date = (TextView) listItem.findViewById(R.id.date);
        ImageView userImage = (ImageView) listItem.findViewById(R.id.avator);
        TextView questionTopic = (TextView) listItem.findViewById(R.id.questionTopic);
        TextView questionDescription = (TextView) listItem.findViewById(R.id.questionDescription);
        TextView organization = (TextView) listItem.findViewById(R.id.organizationName);
        ImageView audioImage = (ImageView) listItem.findViewById(R.id.imageDesc1);
        TextView healWorkerName = (TextView) listItem.findViewById(R.id.healthWorkerName);
        ImageView healWorkerImage = (ImageView) listItem.findViewById(R.id.healthWorkerAvator);
        TextView referralDate = (TextView) listItem.findViewById(R.id.referralDate);
        final RelativeLayout layout = (RelativeLayout) listItem.findViewById(R.id.functional_layout);

        patient_name.setText(names[position]);
        patient_email.setText(emails[position]);
        // The date column goes to referralDate; this field is cleared.
        sent_date.setText("");
        referralDate.setText(dates[position]);
        // URLs are plain concatenation, e.g. a stored name "a.jpg" becomes Utilities.img_url +
        // "a.jpg".
        imageLoader.DisplayImage(Utilities.img_url + bitmaps[position], userImage);
        imageLoader.DisplayImage(Utilities.img_url + health_worker_bitmap[position], healWorkerImage);
        questionTopic.setText(topic[position]);
        questionDescription.setText(description[position]);
        organization.setText(organizations[position]);
        healWorkerName.setText(health_worker[position]);

        // The player is static, so each getView releases and replaces the one instance shared by
        // all rows; listeners set below belong to whichever row was built last.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayerFile = null;

        // The symptom image is shown in the audio panel's image view.
        imageLoader.DisplayImage(Utilities.img_url + symptomImages[position], audioImage);

        final Button play = (Button) listItem.findViewById(R.id.playAudio);
        final Button stop = (Button) listItem.findViewById(R.id.stopAudio);
        final ImageButton buttonPlayPause = (ImageButton) listItem.findViewById(R.id.ButtonTestPlayPause);
        final ImageButton ButtonDownload = (ImageButton) listItem.findViewById(R.id.ButtonDownload);
        final SeekBar seekBarProgress = (SeekBar) listItem.findViewById(R.id.SeekBarTestPlay);
        final ProgressBar progressBar = (ProgressBar) listItem.findViewById(R.id.downloading);

        // Progress is treated as a percentage of the note's length; SeekBar clamps values outside
        // 0..99, so 100 at the end shows as 99 and -1 shows as 0.
        seekBarProgress.setMax(99); // 100% (0~99)
        // Seeking stays off until a local file is found or play is tapped.
        seekBarProgress.setEnabled(false);

        // A literal "null" string is treated the same as a missing or empty name, leaving the
        // panel in its layout default state.
        if (audioRecordings[position] != null && !audioRecordings[position].isEmpty() && !audioRecordings[position].equals("null")) {
            layout.setVisibility(View.VISIBLE);
        }

        // A null name makes the File constructor below throw NullPointerException, which the catch
        // logs, so the download button keeps its layout state.
        final String fileName = audioRecordings[position];

        // The folder is created on demand; the result of mkdirs is not checked.
        File myFilesDir = new File(Environment.getExternalStorageDirectory(), "HecVoiceNotes");
        if (!myFilesDir.exists()) myFilesDir.mkdirs();
        try {
            File file = new File(myFilesDir, fileName);
            // An existing file means the note was already downloaded, so the download button is
            // hidden and play/pause and seeking are enabled.
            if (file.exists()) {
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
                // The progress bar is shown and the download button hidden before DownloadAudio
                // starts. It receives this row's buttons and progress bar to update.
                progressBar.setVisibility(View.VISIBLE);
                ButtonDownload.setVisibility(View.INVISIBLE);
                // context is cast to Activity, so the adapter must be built with an Activity
                // context or this click throws ClassCastException.
                DownloadAudio downloadAudio = new DownloadAudio(context, fileName, (Activity) context, ButtonDownload, buttonPlayPause,progressBar);
                downloadAudio.start();
            }
        });
        // The listener sits on the shared player, so a later getView replaces it along with the
        // player.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                buttonPlayPause.setImageResource(android.R.drawable.ic_media_play);
                seekBarProgress.setProgress(-1);
            }
        });

        // The buffering percentage uses the same 0..99 scale as the seek bar.
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                seekBarProgress.setSecondaryProgress(percent);
            }
        });
        seekBarProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Seeks to (length / 100) * progress, e.g. 45,000 ms at progress 40 gives 450 * 40
                // = 18,000 ms. Dividing first can lose up to 99 ms.
                if (mediaPlayer.isPlaying()) {
                    SeekBar sb = (SeekBar) v;
                    int playPositionInMills = (mediaFileLengthInMilliseconds / 100) * sb.getProgress();
                    mediaPlayer.seekTo(playPositionInMills);
                }
                // Returning false lets the SeekBar still handle the touch itself.
                return false;
            }
        });

        buttonPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    seekBarProgress.setEnabled(true);
                    // The shared player is reset and given this row's note only when it holds
                    // another one, so a second tap on the same row pauses or resumes it.
                    if (!fileName.equals(mediaPlayerFile)) {
                        mediaPlayer.reset();
                        // The path is built the same way as the folder checked above. prepare() is
                        // synchronous, so the duration is known when it returns.
                        mediaPlayer.setDataSource(Environment.getExternalStorageDirectory().getPath() + "/HecVoiceNotes/" + fileName);
                        mediaPlayer.prepare();
                        mediaPlayerFile = fileName;
                    }
                    Log.e("File: ", "Ready");
                } catch (Exception e) {
                    // Clearing the name makes the next tap try loading the file again.
                    mediaPlayerFile = null;
                    Log.e("File: ", e.toString());
                }

                // The length is refreshed on every tap and feeds both the seek math and the
                // progress updater.
                mediaFileLengthInMilliseconds = mediaPlayer.getDuration();
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    buttonPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                } else {
                    mediaPlayer.pause();
                    buttonPlayPause.setImageResource(android.R.drawable.ic_media_play);
                }
                // One refresh always runs. The updater keeps re-posting only while the player is
                // playing, so after a pause the loop stops.
                primarySeekBarProgressUpdater(seekBarProgress);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                buttonPlayPause.setImageResource(android.R.drawable.ic_media_play);
                seekBarProgress.setProgress(-1);
            }
        });

        return listItem;
    }

    /**
     * Progress = position / length * 100 in float, e.g. 18,000 / 45,000 ms gives 40. While
     * playing, it re-posts itself after 1000 ms; after a pause or completion the chain ends.
     */
    private void primarySeekBarProgressUpdater(final SeekBar seekBarProgress) {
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

    private int mediaFileLengthInMilliseconds;
    /**
     * Static, so one player serves every row and every adapter instance, and getView releases the
     * previous one.
     */
    private static MediaPlayer mediaPlayer;
    private static String mediaPlayerFile; // the note the shared player holds, or null
    /**
     * new Handler() binds to the constructing thread's Looper, so the progress refreshes run on
     * that thread.
     */
    private final Handler handler = new Handler();
}
