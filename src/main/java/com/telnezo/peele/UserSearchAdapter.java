/*
 * Shows users found by a search as rows of avatar, name and organization, and turns a tap on a
 * row's chat action into a new, empty conversation with that user. Rows come from parallel arrays
 * read at the row's position. The tap writes that user's email and empty message arrays into
 * Messanger's static fields, titles the bottom sheet, moves the flipper on and collapses the
 * sheet.
 */
package com.telnezo.peele;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class UserSearchAdapter extends ArrayAdapter {
    /**
     * Parallel to email, imageArray and organization: index i of each describes the same user.
     * name, given to super, sets the row count, so the others must be at least as long.
     */
    private String [] name;
    private String [] email;
    private String [] imageArray;
    private String [] organization;
    public ImageLoader chatsImageLoader;
    private BottomSheetBehavior behavior;
    TextView bottom_name;
    ViewFlipper mViewFlipper;

    public UserSearchAdapter(Context context, String[] id, String[] name, String[] email, String[] phone, String[] sex, String[] imageArray, String[] organization, ViewFlipper mViewFlipper, TextView bottom_name, BottomSheetBehavior behavior) {
        super(context, R.layout.chats_list, R.id.userName, name);
        this.name = name;
        this.email = email;
        this.imageArray = imageArray;
        this.organization = organization;
        this.mViewFlipper = mViewFlipper;
        this.bottom_name = bottom_name;
        this.behavior = behavior;
        chatsImageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, and its listener captures this call's position.
        View rootView = inflater.inflate(R.layout.chats_list, parent, false);
        ImageView imgPic = (ImageView)rootView.findViewById(R.id.avator);
        TextView textTitle = (TextView)rootView.findViewById(R.id.userName);
        final TextView short_sms = (TextView)rootView.findViewById(R.id.short_sms);
        RelativeLayout chat_action = (RelativeLayout)rootView.findViewById(R.id.chat_action);
        textTitle.setText(name[position]);
        short_sms.setText(organization[position]);

        // A null, empty or "null" entry loads nothing, leaving the avatar as the layout draws it.
        if(imageArray[position] != null && !imageArray[position].isEmpty() && !imageArray[position].equals("null")) {
            chatsImageLoader.DisplayImage(Utilities.img_url + imageArray[position], imgPic);
        }

        // Opens an empty conversation with the found user; the next message sent goes to them
        chat_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every conversation array is replaced with an empty one so nothing from the last
                // chat remains.
                Messanger.eText = short_sms;
                Messanger.alienMail = email[position];
                Messanger.mail = new String[0];
                Messanger.msg = new String[0];
                Messanger.convDates = new String[0];
                Messanger.ioEmails = new String[0];
                Messanger.ioBuffer = new String[0];
                bottom_name.setText(name[position]);
                // showNext moves one child forward, so the conversation view must be the flipper's
                // next child after the search view.
                mViewFlipper.showNext();
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        return rootView;
    }
}
