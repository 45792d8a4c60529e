/*
 * ArrayAdapter that shows one doctor response per row: an avatar loaded by ImageLoader, the full
 * name, date, email and answer text. Each field comes from a separate array at the row's position.
 * The row count comes from the fullName array given to ArrayAdapter, so every other array read in
 * getView must be at least that long.
 */
package com.telnezo.peele;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DoctorListResponseAdapter extends ArrayAdapter<String> {
    private Context context;

    private String[] bitmaps;
    private String[] fullNames;
    private String[] dates;
    private String[] emails;
    private String[] buffer;
    private String[] ids;

    private ImageLoader imageLoader;

    public DoctorListResponseAdapter(Context context, String[] bitmap, String[] fullName, String[] date,
                                     String[] email, String[] buffers, String[] id) {

        // ArrayAdapter counts fullName, so getCount equals its length. The layout and userName id
        // are the ones ArrayAdapter would bind, but getView below fills every field itself.
        super(context, R.layout.list_doctor_responses, R.id.userName, fullName);
        this.context = context;
        this.bitmaps = bitmap;
        this.fullNames = fullName;
        this.dates = date;
        this.emails = email;
        this.buffer = buffers;
        this.ids = id;
        // Each adapter has its own ImageLoader, but that loader's bitmap cache and thread pool are
        // static and shared with every other loader.
        this.imageLoader = new ImageLoader(this.context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_doctor_responses, parent, false);

        ImageView userPhoto = (ImageView) rowView.findViewById(R.id.avator);
        TextView fullName = (TextView) rowView.findViewById(R.id.userName);
        TextView date = (TextView) rowView.findViewById(R.id.date);
        TextView email = (TextView) rowView.findViewById(R.id.email);
        TextView answer = (TextView) rowView.findViewById(R.id.answer);

        // The avatar URL is Utilities.img_url followed by the stored file name. A cached picture
        // shows at once, and otherwise it appears when the download finishes.
        imageLoader.DisplayImage(Utilities.img_url + bitmaps[position], userPhoto);

        fullName.setText(fullNames[position]);
        date.setText(dates[position]);
        email.setText(emails[position]);
        // buffer holds the answer text for each row.
        answer.setText(buffer[position]);

        return rowView;
    }
}
