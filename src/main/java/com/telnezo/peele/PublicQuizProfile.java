/*
 * Shows a public profile from values handed over in the launching intent rather than fetched from
 * the server. onCreate reuses PublicProfile's layout and binds the same views, then copies each
 * intent extra into its view and passes the avatar URL to imageLoader.DisplayImage. No profile
 * request is made here.
 */
package com.telnezo.peele;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

public class PublicQuizProfile extends AppCompatActivity {


    TextView totalLikes,totalComments,totalPosts,userFullName,userOrganization;
    TextView hivperformance,stdperformance,fplanningperformance,maternalperformance,tpregnancyperformance,mensturuationperformance;
    ImageView avator;

    public ImageLoader imageLoader;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same layout as PublicProfile, so the view IDs below are the ones that screen uses.
        setContentView(R.layout.activity_public_profile);

        hivperformance =(TextView)findViewById(R.id.hivperformance);
        stdperformance =(TextView)findViewById(R.id.stdperformance);
        maternalperformance =(TextView)findViewById(R.id.maternalperformance);
        fplanningperformance =(TextView)findViewById(R.id.fplanningperformance);
        tpregnancyperformance =(TextView)findViewById(R.id.tpregnancyperformance);
        mensturuationperformance =(TextView)findViewById(R.id.mensturuationperformance);

        totalPosts =(TextView)findViewById(R.id.totalPosts);
        totalComments =(TextView)findViewById(R.id.totalComments);
        totalLikes =(TextView)findViewById(R.id.totalLikes);
        imageLoader=new ImageLoader(this);



        userOrganization =(TextView)findViewById(R.id.userOrganization);
        userFullName =(TextView)findViewById(R.id.userFullName);
        avator = (ImageView)findViewById(R.id.avator);


        // The extra keys match the view field names, except the avatar, which comes from
        // userImages. If the intent has no extras, getExtras() returns null and the first line
        // throws. The catch only prints the trace, so every view keeps its layout text.
        try {
            hivperformance.setText(getIntent().getExtras().getString("hivperformance"));
            stdperformance.setText(getIntent().getExtras().getString("stdperformance"));
            maternalperformance.setText(getIntent().getExtras().getString("maternalperformance"));
            fplanningperformance.setText(getIntent().getExtras().getString("fplanningperformance"));
            tpregnancyperformance.setText(getIntent().getExtras().getString("tpregnancyperformance"));
            mensturuationperformance.setText(getIntent().getExtras().getString("mensturuationperformance"));

            totalPosts.setText(getIntent().getExtras().getString("totalPosts"));
            totalComments.setText(getIntent().getExtras().getString("totalComments"));
            totalLikes.setText(getIntent().getExtras().getString("totalLikes"));

            userOrganization.setText(getIntent().getExtras().getString("userOrganization"));
            userFullName.setText(getIntent().getExtras().getString("userFullName"));
            // A missing userImages extra is joined to the URL as the four letters null, since Java
            // string concatenation turns a null reference into that text.
            imageLoader.DisplayImage(Utilities.img_url + getIntent().getExtras().getString("userImages"), avator);

        }catch (Exception e){
            e.printStackTrace();
        }

    }








}
