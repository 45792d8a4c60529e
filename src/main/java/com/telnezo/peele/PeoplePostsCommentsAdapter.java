/*
 * Builds one list row per comment from parallel arrays, showing the author's photo, name, date,
 * email and text. The base ArrayAdapter is given fullName as its items, so the row count is that
 * array's length and each row's position indexes all the other arrays. Tapping a row's action area
 * opens PublicProfile for that commenter's email.
 */
package com.telnezo.peele;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PeoplePostsCommentsAdapter extends ArrayAdapter<String> {
    private Context context;

    private String[] images;
    private String[] fullNames;
    private String[] commentDate;
    private String[] userEmails;
    private String[] comments;
    private String[] postId;
    private ListView commentListView;
    private Button sendBtn;
    private EditText replyText;

    private ImageLoader imageLoader;
    public PeoplePostsCommentsAdapter(Context context1 , String[] img,  String[] fullName ,String[] Date,
                                      String[] userEmail, String[] comment ,
                                      String[] postID ,ListView listView ,
                                       Button send_btn,EditText reply) {

        // fullName sets the item count, so img, Date, userEmail and comment need at least as many
        // entries, or getView indexes past their end.
        super(context1,R.layout.comment_list_item, R.id.userName, fullName);
        this.context = context1 ;
        this.images = img;
        this.fullNames = fullName;
        this.commentDate = Date;
        this.userEmails = userEmail;
        this.comments = comment;
        this.postId = postID;
        this.commentListView = listView;
        // One ImageLoader per adapter, shared by every row it builds.
        this.imageLoader = new  ImageLoader(this.context);
        this.sendBtn = send_btn;
        this.replyText = reply;


    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on each call; convertView is not reused.
        View rowView=inflater.inflate(R.layout.comment_list_item , parent,false);

        ImageView userPhoto =(ImageView) rowView.findViewById(R.id.avator);


        TextView fullName =(TextView)rowView.findViewById(R.id.userName);
        TextView date =(TextView) rowView.findViewById(R.id.date);
        TextView email =(TextView)rowView.findViewById(R.id.short_sms);
        TextView comment =(TextView)rowView.findViewById(R.id.comment);
        RelativeLayout view_profile =(RelativeLayout)rowView.findViewById(R.id.chat_action);

        // The row's image entry is appended to Utilities.img_url to form the address loaded into
        // the avatar.
        imageLoader.DisplayImage(Utilities.img_url+images[position],  userPhoto);

        fullName.setText(fullNames[position]);
        date.setText(commentDate[position]);
        email.setText(userEmails[position]);
        comment.setText(comments[position]);

        // position is captured when the row is built, so a tap opens the profile for the email
        // shown on that same row.
        view_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profile_intent = new Intent(context ,PublicProfile.class);
                profile_intent.putExtra("userEmail",userEmails[position]);
                context.startActivity(profile_intent);
            }
        });



        return rowView;
    }
}
