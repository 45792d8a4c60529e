/*
 * Backs a list of question rows from parallel arrays, where index i of every array describes row
 * i. getView builds each row from three parts: a topic icon chosen by matching the topic text, the
 * title and description, and a ViewPager fed by MyPagerAdapter. The pager gets up to four image
 * URLs, each made from Utilities.img_url plus a non-blank image name. The row count comes from
 * titleArray through the ArrayAdapter constructor, so every other array must be at least that
 * long. adds grows a String array by one, and show_image shows a single image in a dialog through
 * the shared ImageLoader.
 */
package com.telnezo.peele;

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

public class FeedQuestionsAdapter extends ArrayAdapter{
    private String[] titleArray;
    private String[] descArray;
    private String[] top;
    private String idArray[];
    private String[] imageArray1;
    private String[] imageArray2;
    private String[] imageArray3;
    private String[] imageArray4;
    Context context;
    public ImageLoader imageLoader;
    /**
     * titleArray is passed to ArrayAdapter, so the row count follows its length; the other arrays
     * are stored by reference, not copied.
     */
    public FeedQuestionsAdapter(Context context,  String titleArray[], String descArray[], String top[], String imageArray1[], String imageArray2[], String imageArray3[], String imageArray4[], String []id) {
        super(context, R.layout.list_patient_questions, R.id.idTitle, titleArray);
        this.top = top;
        this.imageArray1 = imageArray1;
        this.imageArray2 = imageArray2;
        this.imageArray3 = imageArray3;
        this.imageArray4 = imageArray4;
        this.titleArray = titleArray;
        this.descArray = descArray;
        this.context = context;
        this.idArray = id;
        imageLoader = new ImageLoader(context.getApplicationContext());
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater myInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not used, so each row gets its
        // own ViewPager and pager adapter.
        View row = myInflater.inflate(R.layout.list_peer_questions, parent, false);

        ImageView myImage = (ImageView) row.findViewById(R.id.idPic);
        TextView myTitle = (TextView) row.findViewById(R.id.idTitle);
        TextView myDescription = (TextView) row.findViewById(R.id.idDescription);
        ViewPager pager = (ViewPager)row.findViewById(R.id.viewPager);
        RelativeLayout mainBox = (RelativeLayout)row.findViewById(R.id.slideBox);
        String [] imagePaths = new String[0];
        int image = 0;
        // The topic text must match one of these strings exactly, trailing period included; any
        // other value leaves image at 0.
        if(top[position].equals("HIV and AIDS.")){
            image = R.mipmap.hiv2;
        }

        else if (top[position].equals("STDs.")){
            image = R.mipmap.std2;
        }

        else if (top[position].equals("Maternal Health.")) {
            image = R.mipmap.mama;
        }
        else if (top[position].equals("Family Planning.")) {
            image = R.mipmap.fam;
        }
        else if (top[position].equals("Menstruation.")) {
            image = R.mipmap.mens;
        }
        else if (top[position].equals("Teenage Pregnancies.")) {
            image = R.mipmap.tenagep;
        }
        myImage.setImageResource(image);
        myTitle.setText(titleArray[position]);
        myDescription.setText(descArray[position]);

        // Blank slots are skipped: null, empty, or the literal text null. Kept names stay in slot
        // order, so slots holding empty, b.jpg, c.jpg and null give two URLs, img_url plus b.jpg
        // and then img_url plus c.jpg.
        if(imageArray1[position] != null && !imageArray1[position].isEmpty() && !imageArray1[position].equals("null") && !imageArray1[position].equals("")){
            String url = Utilities.img_url + imageArray1[position];
            imagePaths = adds(imagePaths, url);
        }

        if(imageArray2[position] != null && !imageArray2[position].isEmpty() && !imageArray2[position].equals("null") && !imageArray2[position].equals("")){
            String url = Utilities.img_url + imageArray2[position];
            imagePaths = adds(imagePaths, url);
        }

        if(imageArray3[position] != null && !imageArray3[position].isEmpty() && !imageArray3[position].equals("null") && !imageArray3[position].equals("")){
            String url = Utilities.img_url + imageArray3[position];
            imagePaths = adds(imagePaths, url);
        }

        if(imageArray4[position] != null && !imageArray4[position].isEmpty() && !imageArray4[position].equals("null") && !imageArray4[position].equals("")){
            String url = Utilities.img_url + imageArray4[position];
            imagePaths = adds(imagePaths, url);
        }

        myTitle.setText(titleArray[position]);
        myDescription.setText(descArray[position]);
        LinearLayout layoutDots = (LinearLayout)row.findViewById(R.id.layoutDots);
        // The pager adapter still gets an array, which is empty when none of the four slots holds
        // a name.
        pager.setAdapter(new MyPagerAdapter(context, imagePaths,layoutDots, mainBox));

        return row;
    }
    /**
     * Loads imageName into the selImage view inside the given row and uses that whole row as the
     * dialog content, so the row passed in must contain R.id.selImage.
     */
    private void show_image(View row, String imageName){
        AlertDialog.Builder myView = new AlertDialog.Builder(context);
        ImageView img = (ImageView) row.findViewById(R.id.selImage);
        imageLoader.DisplayImage(imageName, img);

        myView.setView(row);
        AlertDialog x = myView.create();
        x.show();
    }
    /**
     * Returns a new array one longer with add at the end and leaves inp unchanged, so [a] and b
     * give [a, b]. Each call copies every element, so building n items this way copies about n*n/2
     * elements in total.
     */
    public String[] adds(String inp[], String add){
        int lenght = inp.length;
        String out[] = new String[lenght + 1];
        for(int i = 0; i < lenght; i++){
            out[i] = inp[i];
        }
        out[lenght] = add;
        return out;
    }

}
