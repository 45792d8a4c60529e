/*
 * Turns parallel arrays of avatar file names, names, emails and phones into list rows, one per
 * name. Each row is inflated fresh and filled from the same index of every array.
 */
package com.telnezo.peele;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class UsersListAdapter extends ArrayAdapter {
    private String[] img, name, email, phone;
    public ImageLoader imageLoader;

    public UsersListAdapter(Context context, String[] img, String[] name, String[] email, String[] phone, String subject, ListView lv) {
        super(context, R.layout.users_list_item, R.id.userName, name);
        this.img = img;
        this.name = name;
        this.email = email;
        this.phone = phone;
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listItem = inflater.inflate(R.layout.users_list_item, parent, false);

        ImageView avatar = (ImageView) listItem.findViewById(R.id.userAvatar);
        TextView name1 = (TextView) listItem.findViewById(R.id.userName);
        TextView email1 = (TextView) listItem.findViewById(R.id.userEmail);
        TextView phone1 = (TextView) listItem.findViewById(R.id.userPhone);

        // The file name is appended to img_url as it stands; a null entry becomes the text "null"
        // through string concatenation.
        imageLoader.DisplayImage(Utilities.img_url + img[position], avatar);
        name1.setText(name[position]);
        email1.setText(email[position]);
        phone1.setText(phone[position]);

        return listItem;
    }
}
