/*
 * Builds one row per patient question with a fixed drawable, the title and description at the
 * row's position, and a ViewPager of up to four images. For each row, the four image arrays are
 * checked at that position. Every usable name is prefixed with Utilities.img_url and appended in
 * order to a list that MyPagerAdapter receives, together with the dots layout and slide box.
 */
package com.telnezo.peele;

import android.animation.Animator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PatientQuestionsAdapter extends ArrayAdapter {
    /**
     * Parallel to titleArray: each holds one optional image name per question, so each must be at
     * least as long as titleArray.
     */
    private String[] imageArray1, imageArray2, imageArray3, imageArray4;
    private String[] titleArray;
    private String[] descArray;
    int image;
    public ImageLoader imageLoader;
    Context context;
    private Animator mCurrentAnimator;
    private int mShortAnimationDuration;

    public PatientQuestionsAdapter(Context context, String[] titleArray, String[] descArray, int image, String[] imageArray1, String[] imageArray2, String[] imageArray3, String[] imageArray4) {
        // titleArray backs the adapter, so its length is the row count.
        super(context, R.layout.list_patient_questions, R.id.idTitle, titleArray);
        this.image = image;

        this.imageArray1 = imageArray1;
        this.imageArray2 = imageArray2;
        this.imageArray3 = imageArray3;
        this.imageArray4 = imageArray4;

        this.titleArray = titleArray;
        this.descArray = descArray;
        this.context = context;
        // The loader is built from the application context rather than the passed one.
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listItem = inflater.inflate(R.layout.list_patient_questions, parent, false);
        ImageView profile_idImage = (ImageView) listItem.findViewById(R.id.idPic);
        TextView profile_idTitle = (TextView) listItem.findViewById(R.id.idTitle);
        TextView profile_idDescription = (TextView) listItem.findViewById(R.id.idDescription);
        ViewPager imagesViewPager = (ViewPager) listItem.findViewById(R.id.viewPager);
        RelativeLayout slideBox = (RelativeLayout) listItem.findViewById(R.id.slideBox);

        // Grows only for images that are present, so the pager gets between zero and four URLs.
        String[] images = new String[0];

        profile_idImage.setImageResource(image);
        profile_idTitle.setText(titleArray[position]);
        profile_idDescription.setText(descArray[position]);

        // null, empty and the literal "null" are skipped. For example, "a.jpg", "null", "",
        // "b.jpg" at this position give two URLs, img_url + "a.jpg" then img_url + "b.jpg", in
        // order.
        if (imageArray1[position] != null && !imageArray1[position].isEmpty() && !imageArray1[position].equals("null")) {
            images = adds(images, Utilities.img_url + imageArray1[position]);
        }
        if (imageArray2[position] != null && !imageArray2[position].isEmpty() && !imageArray2[position].equals("null")) {
            images = adds(images, Utilities.img_url + imageArray2[position]);
        }
        if (imageArray3[position] != null && !imageArray3[position].isEmpty() && !imageArray3[position].equals("null")) {
            images = adds(images, Utilities.img_url + imageArray3[position]);
        }
        if (imageArray4[position] != null && !imageArray4[position].isEmpty() && !imageArray4[position].equals("null")) {
            images = adds(images, Utilities.img_url + imageArray4[position]);
        }

        // Read on every row, though the platform value does not change between rows.
        mShortAnimationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        LinearLayout layoutDots = (LinearLayout) listItem.findViewById(R.id.layoutDots);

        MyPagerAdapter mydapter = new MyPagerAdapter(context, images, layoutDots, slideBox);

        imagesViewPager.setAdapter(mydapter);

        return listItem;
    }

    /**
     * Loads url into the selImage view inside dialogView, then shows that view in a new dialog;
     * dialogView must contain that id.
     */
    private void show_image(final View dialogView, final String url) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        final ImageView img = (ImageView) dialogView.findViewById(R.id.selImage);
        imageLoader.DisplayImage(url, img);
        dialogBuilder.setView(dialogView);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Returns a copy one slot longer with temp last, e.g. [] plus "x" gives ["x"]; str itself is
     * not modified.
     */
    public String[] adds(String[] str, String temp) {
        String[] save = new String[(str.length + 1)];
        for (int i = 0; i < str.length; i++) {
            save[i] = str[i];
        }
        save[(save.length - 1)] = temp;

        return save;
    }
}
