/*
 * Fills a list with one row per post, built from parallel string arrays that share a position
 * index. Each row shows a topic icon, a title, a description, a swipeable pager of up to four
 * images, and edit and delete buttons. Edit hands the post's fields to UpdatePost through an
 * Intent. Delete asks for confirmation in a dialog, then sends a GET request through the Volley
 * queue from Utilities and reports the server's answer in a toast. Image URLs are formed by
 * putting Utilities.img_url in front of each stored image name.
 */
package com.telnezo.peele;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;

public class AllQuestionsAdapter extends ArrayAdapter {
    Context context;
    public ImageLoader imageLoader;
    private String [] titleArray;
    private String [] descArray;
    private String [] top;
    private String [] imageArray1;
    private String [] imageArray2;
    private String [] imageArray3;
    private String [] imageArray4;
    private String [] idArray;
    /**
     * All arrays are read at the same row position, so each must be at least as long as
     * titleArray, which sets the row count through the superclass. Entries in the image arrays may
     * be null, empty or the text "null".
     */
    public AllQuestionsAdapter(Context context, String[] titleArray, String[] descArray, String[] top, String[] imageArray1, String [] imageArray2, String [] imageArray3, String [] imageArray4, String [] idArray) {
        super(context, R.layout.list_patient_questions, R.id.idTitle, titleArray);
        this. top = top;
        this.imageArray1 = imageArray1;
        this.imageArray2 = imageArray2;
        this.imageArray3 = imageArray3;
        this.imageArray4 = imageArray4;
        this.titleArray = titleArray;
        this.descArray = descArray;
        this.context = context;
        this.idArray = idArray;
        imageLoader = new ImageLoader(context.getApplicationContext());
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.list_admin_solutions, parent, false);
        ImageView imgPic = (ImageView)rootView.findViewById(R.id.idPic);
        TextView textTitle = (TextView)rootView.findViewById(R.id.idTitle);
        TextView textDescription = (TextView)rootView.findViewById(R.id.idDescription);
        ViewPager viewPager = (ViewPager)rootView.findViewById(R.id.viewPager);
        RelativeLayout layoutDots2 = (RelativeLayout)rootView.findViewById(R.id.slideBox);
        // Starts empty and grows by one slot per usable image, so the pager receives between zero
        // and four URLs.
        String[] mImageUrl = {};
        Button edit  = (Button) rootView.findViewById(R.id.update_post);
        Button delete  = (Button) rootView.findViewById(R.id.delete_post);

        // Topic labels must match exactly, trailing period included; any other topic leaves image
        // at 0.
        int image = 0;
        if(top[position].equals("HIV and AIDS.")){
            image = R.mipmap.hiv2;
        } else if(top[position].equals("STDs.")){
            image = R.mipmap.std2;
        } else if(top[position].equals("Maternal Health.")){
            image = R.mipmap.mama;
        } else if(top[position].equals("Family Planning.")){
            image = R.mipmap.fam;
        } else if(top[position].equals("Menstruation.")){
            image = R.mipmap.mens;
        } else if(top[position].equals("Teenage Pregnancies.")){
            image = R.mipmap.tenagep;
        }

        imgPic.setImageResource(image);
        textTitle.setText( titleArray[position]);
        textDescription.setText( descArray[position]);

        // A slot is used only if it is non-null, non-empty and not the literal text "null". Slots
        // are checked in order 1 to 4 and gaps are skipped, so if only slots 1 and 3 are set, the
        // pager gets two URLs: image 1, then image 3.
        if(imageArray1[position] != null && !imageArray1[position].isEmpty() && !imageArray1[position].equals("null")) {
            mImageUrl = adds(mImageUrl, Utilities.img_url + imageArray1[position]);
        }


        if(imageArray2[position] != null && !imageArray2[position].isEmpty() && !imageArray2[position].equals("null")) {
            mImageUrl = adds(mImageUrl, Utilities.img_url + imageArray2[position]);
        }

        if(imageArray3[position] != null && !imageArray3[position].isEmpty() && !imageArray3[position].equals("null")) {
            mImageUrl = adds(mImageUrl, Utilities.img_url + imageArray3[position]);
        }

        if(imageArray4[position] != null && !imageArray4[position].isEmpty() && !imageArray4[position].equals("null")) {
            mImageUrl = adds(mImageUrl, Utilities.img_url + imageArray4[position]);
        }

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UpdatePost.class);
                intent.putExtra("id", idArray[position]);
                intent.putExtra("title", titleArray[position]);
                intent.putExtra("description", descArray[position]);
                // Each image extra is prefixed with Utilities.img_url whether or not that slot
                // passed the checks above.
                intent.putExtra("img1", Utilities.img_url + imageArray1[position]);
                intent.putExtra("img2", Utilities.img_url + imageArray2[position]);
                intent.putExtra("img3", Utilities.img_url + imageArray3[position]);
                intent.putExtra("img4", Utilities.img_url + imageArray4[position]);
                context.startActivity(intent);
            }

        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog has only the Delete button; closing it any other way sends nothing.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Warning!!...");
                alertDialog.setMessage("By selecting Delete Button, this post will be deleted from the System..");
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                // Positive button sends the delete request
                alertDialog.setButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        try{
                            // Builds action=delete_post&post_id=<id>, with each key and value
                            // URL-encoded, and appends it to Utilities.addr to form the GET URL.
                            String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("delete_post","UTF-8");
                            data += "&" + URLEncoder.encode("post_id", "UTF-8") + "=" + URLEncoder.encode(idArray[position],"UTF-8");

                            String url = Utilities.addr + data;

                            StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                    // Success is the exact body "true"; any other body is shown to
                                    // the user as is. The row stays in the list until the posts
                                    // are reloaded.
                                    if (response.equals("true")){
                                        Toast.makeText(context, "Post has been deleted, changes will be noticed when you reload the posts", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
                                }
                            });
                            // The request runs later, once queued, so network failures reach the
                            // error listener rather than the catch below. The catch only sees
                            // exceptions thrown while encoding, building or queueing it.
                            RequestQueue queue = Utilities.requestQueue(context);
                            queue.add(strReq);
                        }catch(Exception e){
                            Log.e("error Response: ",  "make sure you have internet connection");
                            Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                alertDialog.show();
            }

        });




        LinearLayout layoutDots = (LinearLayout) rootView.findViewById(R.id.layoutDots);
        // The pager is given the collected URLs together with both dot containers found in this
        // row.
        MyPagerAdapter mPagerAdapter = new MyPagerAdapter(context, mImageUrl, layoutDots, layoutDots2);
        viewPager.setAdapter(mPagerAdapter);

        return rootView;


    }

    // Returns a copy of the array with the value appended at the end
    public String [] adds(String [] myArray, String add){
        // Copies into an array one slot longer and puts add in the last slot, leaving the input
        // unchanged. For {"a","b"} and "c" it returns {"a","b","c"}; for an empty array it returns
        // a one-element array. Each call copies every element, so n appends copy on the order of n
        // squared entries.
        int i = myArray.length;
        String [] myNewArray = new String[i + 1];
        for (int k = 0; k < i; k++){
            myNewArray[k] = myArray[k];
        }
        myNewArray[myNewArray.length - 1] = add;
        return myNewArray;
    }


    private void show_image(View rootView, String url) {

        // Loads url into the selImage view found inside rootView, then shows rootView itself as
        // the content of a new support-library dialog.
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(context);
        ImageView imgRef;
        imgRef = (ImageView) rootView.findViewById(R.id.selImage);

        imageLoader.DisplayImage(url, imgRef);
        alert.setView(rootView);
        android.support.v7.app.AlertDialog pass_change = alert.create();
        pass_change.show();

    }


}
