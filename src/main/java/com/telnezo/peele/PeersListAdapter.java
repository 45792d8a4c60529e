package com.telnezo.peele;

import android.content.Context;
import android.widget.ListView;

/** Peer educators get the same row as the other users: avatar, name, email and phone. */
public class PeersListAdapter extends UsersListAdapter {

    public PeersListAdapter(Context context, String[] img, String[] name, String[] email, String[] phone, String[] prevlege, String subject, ListView lv) {
        super(context, img, name, email, phone, subject, lv);
    }
}
