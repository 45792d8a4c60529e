/*
 * Downloads one audio file on a background thread from Utilities.audio_url plus the given name and
 * saves it in a HecVoiceNotes folder on external storage. The run method streams the response into
 * that file in 1024-byte chunks. On success it switches to the UI thread, hides the download
 * button and progress bar and shows the play button. Any failure goes through showError, which
 * deletes the partial file and puts the download button back. Views are changed only inside
 * runOnUiThread because run executes off the main thread, so the thread must be started with
 * start, not by calling run.
 */
package com.telnezo.peele;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadAudio extends Thread{
    String fileName;
    Context context;
    /**
     * Running count of bytes written so far; it grows by each chunk length in the copy loop.
     */
    int downloadedSize = 0;
    /**
     * Taken from the Content-Length header, so it is -1 when the server does not send one.
     */
    int totalSize = 0;
    Activity act;
    private ImageView ButtonDownload;
    private ImageView buttonPlayPause;
    private ProgressBar progressBar;
    private File sdcard; // the file being written, deleted if the download fails

    public DownloadAudio(Context context, String fileName, Activity act, ImageView ButtonDownload, ImageView buttonPlayPause, ProgressBar progressBar) {
        this.context = context;
        this.fileName = fileName;
        this.act = act;
        this.ButtonDownload = ButtonDownload;
        this.buttonPlayPause = buttonPlayPause;
        this.progressBar = progressBar;
    }
    @Override
    public void run(){
        HttpURLConnection con = null;
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            // The raw name goes into the URL, but the saved file uses the name with double quotes
            // stripped: a name wrapped in double quotes, such as a.mp3 in quotes, is requested
            // with the quotes and saved as plain a.mp3.
            URL url = new URL(Utilities.audio_url+fileName);
            con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.connect();


            File dir = new File(Environment.getExternalStorageDirectory(), "HecVoiceNotes");
            if(!dir.exists()){
                dir.mkdirs();
            }
            File notes = new File(dir, fileName);
            File root = new File(Environment.getExternalStorageDirectory(),
                    "HecVoiceNotes");
            root.mkdirs();
            String cleanName = fileName.replaceAll("\"","");
            // Set before the output stream opens so showError can delete a partly written file; if
            // the error happens earlier, the field is still null and nothing is deleted.
            sdcard = new File(root, cleanName);
            fileOutputStream = new FileOutputStream(sdcard);
            inputStream = con.getInputStream();
            totalSize = con.getContentLength();
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // read returns -1 at end of stream, which ends the loop; each write uses only the
            // bytes actually read, so a last read of 300 writes 300 of the 1024.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
            fileOutputStream.close();
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ButtonDownload.setVisibility(View.INVISIBLE);
                    buttonPlayPause.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });

        }catch(MalformedURLException e){
            showError("Error : MalformedURLException " + e);
            Log.d("dfdsfsd",e.toString());
            e.printStackTrace();
        }
        catch(IOException e){
            Log.d("dfdsfsd",e.toString());
            showError("Error : IOException " + e);
            e.printStackTrace();
        }
        catch (Exception e){
            Log.d("dfdsfsd",e.toString());
            showError("Error : Exception " + e);
        }
        finally {
            // Closing a stream that was already closed is a no-op, so this also covers the failure
            // paths where the close above never ran; a close error is only logged.
            try {
                if (inputStream != null) inputStream.close();
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
                Log.d("dfdsfsd",e.toString());
            }
            if (con != null) con.disconnect();
        }
    }
    // A failed download deletes what was written and puts the download button back.
    private void showError(final String err){
        // Runs on the download thread, so the file delete happens here and only the view changes
        // and the toast are posted to the UI thread.
        if (sdcard != null) sdcard.delete();
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ButtonDownload.setVisibility(View.VISIBLE);
                buttonPlayPause.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                Log.d("dfdsfsd",err);
                Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
