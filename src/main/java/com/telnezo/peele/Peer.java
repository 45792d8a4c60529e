/*
 * Runs the peer home screen: a navigation drawer headed by the signed-in user's name and email
 * from a local SQLite helper, a search box with server suggestions, topic shortcuts, an
 * auto-advancing ad slider, three featured posts and four top quiz performers. Each server read is
 * a Volley GET built as Utilities.addr plus a URL-encoded query whose action field picks the
 * operation. Its JSON reply is parsed on the main thread into parallel String arrays, which adds
 * grows and click listeners read later. The session report runs in a fixed order: getReport opens
 * a dialog, UploadImageAsync compresses the picked image and posts it as multipart under
 * imageName, and SendPost then sends the form fields with that same name. The ad slider's timer
 * keeps page and minus across ticks, and onDestroy cancels the last timer.
 */
package com.telnezo.peele;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts all of the screen's handlers itself. Because the activity is also the drawer's item
 * listener, drawer taps arrive in onNavigationItemSelected.
 */
public class Peer extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Shared by every showMessage call, which overwrites its title and message and then shows a
     * new dialog from it.
     */
    AlertDialog.Builder builder;
    /**
     * Progress dialog for the image upload. onActivityResult shows it, and UploadImageAsync
     * dismisses it on the UI thread whether the upload ends well or not.
     */
    public ProgressDialog dialog;
    /**
     * Toggle button whose icon shows which ViewFlipper child is visible. Both its own click
     * handler and onBackPressed swap the icon, so the two must stay in step.
     */
    ImageView readAllPosts;
    /**
     * Child 0 is the home content. The posts toggle and the back key move between it and the next
     * child.
     */
    private ViewFlipper mViewFlipper;
    String externalVal;


    /**
     * The three featured-post tabs: a topic icon, a poster image and a title each. The getPosts
     * response fills them.
     */
    ImageView iconView1, iconView2, iconView3, avator1, avator2, avator3;
    TextView title1, title2, title3;
    RelativeLayout tabsBox1, tabsBox2, tabsBox3;

    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * File Uri of the temporary PNG that onCreate creates in the external cache directory.
     */
    public Uri uri;
    /**
     * Absolute path of the same temporary file as uri.
     */
    private String mPath;
    /**
     * The ad slider. getAds sets its adapter once the ads arrive, and RemindTask moves it on each
     * timer tick.
     */
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    /**
     * Parallel to ad_urls: index i of both arrays describes the same ad. getAds empties both
     * before each request.
     */
    private String[] ad_images = new String[]{};
    private String[] ad_urls = new String[]{};
    /**
     * Content Uri of the image most recently picked through showFileChosser.
     */
    private Uri filePath;
    /**
     * Request code passed to the chooser and matched again in onActivityResult.
     */
    private int PICK_IMAGE_REQUEST = 123;
    private Bitmap photo = null;

    /**
     * Preview inside the report dialog. It is assigned when the dialog's photo button is clicked,
     * before the chooser opens, so onActivityResult and a successful SendPost update the dialog's
     * own view.
     */
    private ImageView imageView = null;
    /**
     * In-memory JPEG bytes of the picked image. onActivityResult fills it and UploadImageAsync
     * reads it to the end and closes it.
     */
    private InputStream imageInputStream = null;
    /**
     * File name the upload sends and the report refers to as its bitmap field. It is null until an
     * image is picked and is reset to null after a successful report, and SendPost refuses to
     * submit while it is null or empty.
     */
    private String imageName = null;
    /**
     * Static helper that openDatabase replaces on every onCreate. The drawer header,
     * countMessages, the upload name and SendPost all read the user email through it.
     */
    private static DatabaseManager databaseHelper;
    /**
     * Progress dialog for the report submission. The submit button shows it, and every SendPost
     * path dismisses it.
     */
    ProgressDialog pdialog;
    /**
     * Parallel post arrays: index i of id, titles, descriptions, img1 to img4 and top describes
     * one post. getPosts rebuilds them in the response's order.
     */
    String[] titles = {};
    String[] descriptions = {};
    String[] id = {};
    String[] img1 = {};
    String[] img2 = {};
    String[] img3 = {};

    String[] img4 = {};
    String[] top = {};

    ListView lv;


    /**
     * Parallel arrays for the best quiz performers, one index per user in reply order. Indexes 0
     * to 3 belong to catItem1 to catItem4.
     */
    private String[] hivperformance = {};
    private String[] stdperformance = {};
    private String[] maternalperformance = {};
    private String[] fplanningperformance = {};
    private String[] tpregnancyperformance = {};
    private String[] mensturuationperformance = {};
    private String[] totalPosts = {};
    private String[] totalComments = {};
    private String[] totalLikes = {};
    private String[] userOrganization = {};
    private String[] userFullName = {};
    private String[] userImages = {};
    /**
     * Created after getPosts is queued but before any Volley response can run, so the response
     * handlers can use it.
     */
    public ImageLoader imageLoader;

    /**
     * Setup order matters. openDatabase must run before the drawer header reads the user's name
     * and email. The views used by getPosts and fetchBestQuizPerformers (iconViewN, avatorN,
     * titleN, tabsBoxN, imageLoader) are assigned before their responses can arrive, because
     * Volley delivers responses on the main thread after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peer);
        mViewFlipper = (ViewFlipper) findViewById(R.id.viewfillper);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        dialog = new ProgressDialog(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        openDatabase();
        pdialog = new ProgressDialog(this);
        lv = findViewById(R.id.news);
        builder = new AlertDialog.Builder(this);

        // The temp file name is "camera" plus a generated part plus ".png", placed in the app's
        // external cache directory. mPath and uri both point at it.
        File file = null;
        try {
            file = File.createTempFile("camera", ".png", getExternalCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        mPath = file.getAbsolutePath();
        uri = Uri.fromFile(file);


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        final String[] sessions = {"Select A Topic", "HIV and AIDS.", "STDs.", "Maternal Health.", "Family Planning.",
                "Teenage Pregnancies.", "Menstruation.", "Behavioral Changes" ,"Relationships", "GBV", "Life Skills Of Young People"};
        ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sessions);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        String cemail = databaseHelper.getUserEmail();

        NavigationView navigationView1 = (NavigationView) findViewById(R.id.nav_view);
        navigationView1.setNavigationItemSelectedListener(this);
        // Header view 0 of the drawer holds the two labels that show the name and email returned
        // by databaseHelper.
        View headerView = navigationView1.getHeaderView(0);
        TextView navEmail = (TextView) headerView.findViewById(R.id.victimEmail);
        TextView nameT = (TextView) headerView.findViewById(R.id.victimName);
        nameT.setText(databaseHelper.getUserName());
        navEmail.setText(databaseHelper.getUserEmail());

        ImageView fhiv = (ImageView) findViewById(R.id.fhiv);
        ImageView fask = (ImageView) findViewById(R.id.fask);
        ImageView fstd = (ImageView) findViewById(R.id.fstd);
        ImageView fmater = (ImageView) findViewById(R.id.fmartanal);
        ImageView ffamilyplan = (ImageView) findViewById(R.id.ffamily);
        ImageView fteenage = (ImageView) findViewById(R.id.fteenage);
        ImageView fmenstruation = (ImageView) findViewById(R.id.fmenstruation);
        ImageView talk = (ImageView) findViewById(R.id.talk);

        final AutoCompleteTextView autoCompView = (AutoCompleteTextView) findViewById(R.id.askNote);

        // The adapter's filter asks the server for suggestions as the user types. See
        // AutocompleteAdapter and autocomplete.
        autoCompView.setAdapter(new AutocompleteAdapter(this, R.layout.autocomplete_list_item));
        autoCompView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {

                // The keyboard's search action opens FullSearchPosts with the typed text. Empty
                // text only shows a toast and returns false, so the key event is not consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (autoCompView.getText().toString().length() > 0) {

                        Intent sp = new Intent(Peer.this, FullSearchPosts.class);
                        sp.putExtra("input", autoCompView.getText().toString());
                        startActivity(sp);
                        return true;
                    } else {
                        Toast.makeText(Peer.this, "Enter a key word!.", Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });
        // Picking a suggestion searches for that suggestion's text directly.
        autoCompView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        String str = (String) parent.getItemAtPosition(position);
                        Intent sp = new Intent(Peer.this, FullSearchPosts.class);
                        sp.putExtra("input", str);
                        startActivity(sp);
                    }
                });
        autoCompView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right and bottom in that order, so index
                // 2 is the end icon used as a search button.
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The finger's raw screen X is compared with the view's right edge minus the
                    // icon width. A release over the icon searches like the keyboard action; other
                    // touches return false so normal editing continues.
                    if (event.getRawX() >= (autoCompView.getRight() - autoCompView.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if (autoCompView.getText().toString().length() > 0) {
                            Intent sp = new Intent(Peer.this, FullSearchPosts.class);
                            sp.putExtra("input", autoCompView.getText().toString());
                            startActivity(sp);
                            return true;
                        } else {
                            Toast.makeText(Peer.this, "Enter a key word!.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return false;
            }
        });

        // Each topic icon opens FrequentQnsPeer with a subject string. These strings are the same
        // ones getPosts compares against top to pick tab icons.
        fhiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Peer.this, FrequentQnsPeer.class);
                intent.putExtra("subject", "HIV and AIDS.");
                startActivity(intent);
            }
        });

        fstd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Peer.this, FrequentQnsPeer.class);
                intent.putExtra("subject", "STDs.");
                startActivity(intent);
            }
        });
        fmater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Peer.this, FrequentQnsPeer.class);
                intent.putExtra("subject", "Maternal Health.");
                startActivity(intent);
            }
        });
        ffamilyplan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Peer.this, FrequentQnsPeer.class);
                intent.putExtra("subject", "Family Planning.");
                startActivity(intent);
            }
        });
        fmenstruation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Peer.this, FrequentQnsPeer.class);
                intent.putExtra("subject", "Menstruation.");
                startActivity(intent);
            }
        });
        fteenage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Peer.this, FrequentQnsPeer.class);
                intent.putExtra("subject", "Teenage Pregnancies.");
                startActivity(intent);
            }
        });
        // The ask icon opens PeerAskDoctor without extras.
        fask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Peer.this, PeerAskDoctor.class);
                startActivity(intent);
            }
        });
        // The talk icon opens PeoplePosts without extras.
        talk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Peer.this, PeoplePosts.class);
                startActivity(intent);
            }
        });

        // Queues the featured-posts request. Its response fills lv and the three tabs assigned
        // further down.
        getPosts();

        readAllPosts = (ImageView) findViewById(R.id.readAllPosts);
        ImageView quizActivity = (ImageView) findViewById(R.id.quizActivity);
        imageLoader = new ImageLoader(getApplicationContext());


        RelativeLayout slideBox = (RelativeLayout) findViewById(R.id.slideBox);

        // Example: on child 0 a tap moves to child 1 and shows the home icon; the next tap goes
        // back to child 0 and shows the posts icon again. Any child above 0 steps back by one.
        readAllPosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewFlipper.getDisplayedChild() > 0) {
                    mViewFlipper.showPrevious();
                    readAllPosts.setImageResource(R.mipmap.posts);
                } else {
                    mViewFlipper.showNext();
                    readAllPosts.setImageResource(R.drawable.ic_home_black_24dp);
                }
            }
        });

        quizActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sp = new Intent(Peer.this, QuizButton.class);
                startActivity(sp);
            }
        });

        iconView1 = (ImageView) findViewById(R.id.iconView1);
        avator1 = (ImageView) findViewById(R.id.avator1);
        title1 = (TextView) findViewById(R.id.title1);

        iconView2 = (ImageView) findViewById(R.id.iconView2);
        avator2 = (ImageView) findViewById(R.id.avator2);
        title2 = (TextView) findViewById(R.id.title2);

        iconView3 = (ImageView) findViewById(R.id.iconView3);
        avator3 = (ImageView) findViewById(R.id.avator3);
        title3 = (TextView) findViewById(R.id.title3);

        tabsBox1 = (RelativeLayout) findViewById(R.id.tabsBox1);
        tabsBox2 = (RelativeLayout) findViewById(R.id.tabsBox2);
        tabsBox3 = (RelativeLayout) findViewById(R.id.tabsBox3);
        // The three posts tabs and the four performer images are filled asynchronously by this
        // call and getPosts.
        fetchBestQuizPerformers();
        // slideBox is passed on to MyAddPagerAdapter together with the dot indicator found in the
        // ads response.
        getAds(slideBox);


        // The four performer images. fetchBestQuizPerformers loads their pictures, and each click
        // opens PublicQuizProfile with all twelve fields of its index.
        ImageView catItem1 = (ImageView) findViewById(R.id.catItem1);
        ImageView catItem2 = (ImageView) findViewById(R.id.catItem2);
        ImageView catItem3 = (ImageView) findViewById(R.id.catItem3);
        ImageView catItem4 = (ImageView) findViewById(R.id.catItem4);

        catItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performer data not loaded yet
                if (userImages.length <= 0) return;
                Intent intent = new Intent(Peer.this, PublicQuizProfile.class);
                intent.putExtra("hivperformance", hivperformance[0]);
                intent.putExtra("stdperformance", stdperformance[0]);
                intent.putExtra("maternalperformance", maternalperformance[0]);
                intent.putExtra("fplanningperformance", fplanningperformance[0]);
                intent.putExtra("tpregnancyperformance", tpregnancyperformance[0]);
                intent.putExtra("mensturuationperformance", mensturuationperformance[0]);
                intent.putExtra("totalPosts", totalPosts[0]);
                intent.putExtra("totalComments", totalComments[0]);
                intent.putExtra("totalLikes", totalLikes[0]);
                intent.putExtra("userOrganization", userOrganization[0]);
                intent.putExtra("userFullName", userFullName[0]);
                intent.putExtra("userImages", userImages[0]);
                startActivity(intent);
            }
        });
        // Same as catItem1 for index 1. userImages is appended last for each user, so if its
        // length exceeds the index, every other array also holds that index.
        catItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userImages.length <= 1) return;
                Intent intent = new Intent(Peer.this, PublicQuizProfile.class);
                intent.putExtra("hivperformance", hivperformance[1]);
                intent.putExtra("stdperformance", stdperformance[1]);
                intent.putExtra("maternalperformance", maternalperformance[1]);
                intent.putExtra("fplanningperformance", fplanningperformance[1]);
                intent.putExtra("tpregnancyperformance", tpregnancyperformance[1]);
                intent.putExtra("mensturuationperformance", mensturuationperformance[1]);
                intent.putExtra("totalPosts", totalPosts[1]);
                intent.putExtra("totalComments", totalComments[1]);
                intent.putExtra("totalLikes", totalLikes[1]);
                intent.putExtra("userOrganization", userOrganization[1]);
                intent.putExtra("userFullName", userFullName[1]);
                intent.putExtra("userImages", userImages[1]);
                startActivity(intent);
            }
        });

        // Same pattern for the third performer, index 2.
        catItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userImages.length <= 2) return;
                Intent intent = new Intent(Peer.this, PublicQuizProfile.class);
                intent.putExtra("hivperformance", hivperformance[2]);
                intent.putExtra("stdperformance", stdperformance[2]);
                intent.putExtra("maternalperformance", maternalperformance[2]);
                intent.putExtra("fplanningperformance", fplanningperformance[2]);
                intent.putExtra("tpregnancyperformance", tpregnancyperformance[2]);
                intent.putExtra("mensturuationperformance", mensturuationperformance[2]);
                intent.putExtra("totalPosts", totalPosts[2]);
                intent.putExtra("totalComments", totalComments[2]);
                intent.putExtra("totalLikes", totalLikes[2]);
                intent.putExtra("userOrganization", userOrganization[2]);
                intent.putExtra("userFullName", userFullName[2]);
                intent.putExtra("userImages", userImages[2]);
                startActivity(intent);
            }
        });

        // Same pattern for the fourth performer, index 3. Users past the fourth are kept in the
        // arrays but have no image slot.
        catItem4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userImages.length <= 3) return;
                Intent intent = new Intent(Peer.this, PublicQuizProfile.class);
                intent.putExtra("hivperformance", hivperformance[3]);
                intent.putExtra("stdperformance", stdperformance[3]);
                intent.putExtra("maternalperformance", maternalperformance[3]);
                intent.putExtra("fplanningperformance", fplanningperformance[3]);
                intent.putExtra("tpregnancyperformance", tpregnancyperformance[3]);
                intent.putExtra("mensturuationperformance", mensturuationperformance[3]);
                intent.putExtra("totalPosts", totalPosts[3]);
                intent.putExtra("totalComments", totalComments[3]);
                intent.putExtra("totalLikes", totalLikes[3]);
                intent.putExtra("userOrganization", userOrganization[3]);
                intent.putExtra("userFullName", userFullName[3]);
                intent.putExtra("userImages", userImages[3]);
                startActivity(intent);
            }
        });


    }

    /**
     * Opens the system content picker for any image type through a chooser. The result comes back
     * to onActivityResult under PICK_IMAGE_REQUEST.
     */
    private void showFileChosser(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select an Image"), PICK_IMAGE_REQUEST);
    }

    /**
     * Back handling runs in this order: close the drawer if it is open; otherwise step the
     * ViewFlipper back one child and restore the posts icon; only on child 0 use the default back
     * and finish the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (mViewFlipper.getDisplayedChild() > 0) {
                mViewFlipper.setDisplayedChild(mViewFlipper.getDisplayedChild() - 1);
                readAllPosts.setImageResource(R.mipmap.posts);
            } else {
                super.onBackPressed();
                this.finish();
            }
        }
    }

    /**
     * Loads the slider ads. It expects a JSON object with an ADS array whose entries carry IMAGES
     * (a path that Utilities.img_url is prefixed to) and URLS. When the reply arrives it builds
     * the pager adapter and starts the page timer.
     */
    private void getAds(final RelativeLayout relativeLayout) {
        ad_images = new String[]{};
        ad_urls = new String[]{};
        try {
            // Each parameter name and value is URL-encoded and joined as name=value. The query is
            // then appended directly to Utilities.addr.
            String data = URLEncoder.encode("action", "UTF-8") + "="
                    + URLEncoder.encode("getAds", "UTF-8");

            String url = Utilities.addr + data;
            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject js = new JSONObject(response);
                        JSONArray jArray = js.getJSONArray("ADS");
                        for (int i = 0; i < jArray.length(); i++) {
                            // A malformed ad entry is skipped on its own. The loop keeps the good
                            // entries, and both arrays stay in step because both fields are read
                            // before either is appended.
                            try {
                                JSONObject oneObject = jArray.getJSONObject(i);

                                String image = oneObject.getString("IMAGES");
                                String url = oneObject.getString("URLS");
                                ad_images = adds(ad_images, Utilities.img_url + image);
                                ad_urls = adds(ad_urls, url);
                                Log.e("net: ", (Utilities.img_url + oneObject.getString("IMAGES")));
                            } catch (Exception e) {

                                Log.e("net: ", "Not working");
                            }

                        }
                        // Looked up here, only once the ads are known, because it is handed to the
                        // adapter along with the arrays.
                        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);

                        final MyAddPagerAdapter myAddPagerAdapter = new MyAddPagerAdapter(Peer.this, ad_images, dotsLayout, relativeLayout, ad_urls);
                        viewPager.setAdapter(myAddPagerAdapter);
                        // Page interval of 5 seconds, with the page count equal to the number of
                        // ads that parsed.
                        pageSwitcher(5, ad_images.length);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            RequestQueue requestQueue = Utilities.requestQueue(this);
            requestQueue.add(sr);
        } catch (Exception g) {


            // Only setup failures reach this catch, such as encoding errors or a failure while
            // queuing. Response errors go to the Volley listeners instead.
            Log.e("error Response: ", "make sure you have internet connection");
        }


    }


    /**
     * Starts a new Timer on every call; the previous one is not cancelled, and onDestroy cancels
     * the last one. The period is in milliseconds, so seconds = 5 gives 5000.
     */
    public void pageSwitcher(int seconds, int pageCount) {
        timer = new Timer(); // At this line a new Thread will be created
        timer.scheduleAtFixedRate(new RemindTask(pageCount), 0, seconds * 1000); // period in milliseconds
    }

    /**
     * page is the next item index to show and minus marks the backward direction. Every RemindTask
     * shares both through the activity.
     */
    Timer timer;
    int page = 0;
    boolean minus = false;

    /**
     * Moves the ad slider back and forth on each tick. With pageCount 3 the items passed to
     * setCurrentItem run 0, 1, 2, 3, 2, 1, 0, then -1, 0, 1 and onward, because minus flips when
     * page reaches 0 and page is decremented once more after that.
     */
    class RemindTask extends TimerTask {

        /**
         * Fixed when the task is created, from the number of ads at that time.
         */
        int pageCount;

        RemindTask(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public void run() {

            // TimerTask.run executes on the Timer's own thread, and the ViewPager may only be
            // changed on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {

                    // page has passed the last index, so the direction switches to backward and
                    // the counter starts falling.
                    if (page > pageCount - 1) {
                        minus = true;
                        viewPager.setCurrentItem(page--);
                    } else {
                        if (minus) {
                            if (page == 0) {
                                minus = false;
                                viewPager.setCurrentItem(page--);
                            } else {
                                viewPager.setCurrentItem(page--);
                            }

                        } else {
                            viewPager.setCurrentItem(page++);
                        }
                    }

                }
            });

        }
    }

    /**
     * Acts only on a successful pick that carries a Uri. It decodes the bitmap, previews it,
     * compresses it into memory, names it and starts the upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null)
        {
            filePath = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                // imageView is the report dialog preview assigned by the photo button just before
                // the chooser opened.
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
                dialog.setMessage("Please wait...");
                dialog.show();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // JPEG at quality 50 of 100. The bytes are kept in memory and not written to a
                // file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                imageInputStream = new ByteArrayInputStream(baos.toByteArray());

                String timeStamp = null;
                try {
                    timeStamp = String.valueOf(System.currentTimeMillis());
                } catch (Exception e) {
                    Toast.makeText(this, "time failed", Toast.LENGTH_SHORT).show();
                }

                String email = databaseHelper.getUserEmail();
                // Name format is the user email, an underscore, the millisecond timestamp and
                // ".png", for example <email>_<millis>.png. The name is set before the upload
                // starts, so SendPost can send it even while the upload is still running.
                imageName = email + "_" + timeStamp + ".png";

                // The task reads imageInputStream and imageName from the activity fields, so the
                // argument is not used.
                new UploadImageAsync().execute("");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Posts the picked image to Utilities.SERVER_URL as a single-part multipart/form-data body.
     * doInBackground runs off the main thread, so every toast and dialog dismissal is posted with
     * runOnUiThread. The returned string is not used by onPostExecute.
     */
    private class UploadImageAsync extends AsyncTask<String, Void, String>
    {
        protected void onPreExecute(){}
        protected String doInBackground(String... urls)
        {
            try
            {
                try
                {
                    URL url = new URL(Utilities.SERVER_URL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Allow Inputs & Outputs
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    // Enable POST method
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                    // The body is framed by this boundary: an opening line of two dashes plus
                    // boundary, then the part, then a closing line of two dashes, boundary and two
                    // dashes.
                    String boundary = "*****";
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                            +boundary);
                    conn.setRequestProperty("pic", "image.png");
                    DataOutputStream outputStream = new DataOutputStream( conn.getOutputStream() );
                    outputStream.writeBytes("--" + boundary + "\r\n");
                    // The form field is named pic and the file name sent is imageName. No
                    // Content-Type header is written for the part.
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" +"pic"+ "\";"
                            +"filename=\""+ imageName +"\"" +"\r\n");
                    outputStream.writeBytes("\r\n");
                    // Read image data
                    int bytesAvailable = imageInputStream.available();
                    // Copies at most 1 MiB per pass. available() on a ByteArrayInputStream is the
                    // count of unread bytes. Example: 2,621,440 bytes go out as 1,048,576,
                    // 1,048,576 and 524,288, after which the read returns no positive count and
                    // the loop ends.
                    int maxBufferSize = 1024 * 1024;
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = imageInputStream.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bufferSize);
                        bytesAvailable = imageInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = imageInputStream.read(buffer, 0, bufferSize);
                    }
                    outputStream.writeBytes("\r\n");
                    outputStream.writeBytes( "--" + boundary + "--" + "\r\n" );
                    // getResponseCode completes the request and waits for the server's status.
                    // Only 200 counts as success.
                    int serverResponseCode = conn.getResponseCode();
                    String serverResponseMessage = conn.getResponseMessage();
                    if(serverResponseCode == 200){
                        Peer.this.runOnUiThread(new Runnable(){
                            public void run() {
                                Toast.makeText(Peer.this, "File Upload Complete please submit your form.", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        });
                    }else{
                        Peer.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(Peer.this, "Error: " + serverResponseCode + ", " + serverResponseMessage, Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        });
                    }
                    // The streams are closed only after the response status is read. On an
                    // exception the closes are skipped.
                    imageInputStream.close();
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    Peer.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Peer.this, e.toString(), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });
                    e.printStackTrace();
                }
            }
            catch (Exception ex)
            {
                Peer.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(Peer.this, ex.toString(), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });
                ex.printStackTrace();
            }
            return "Executed";
        }
        protected void onProgressUpdate(Void... values) {}
        protected void onPostExecute(String result)
        {
        }
    }
    /**
     * Builds the session report dialog: a topic spinner and a session spinner, each with a
     * placeholder first entry, four text fields, a photo button and submit. SendPost compares the
     * chosen items with the placeholder strings, so those strings must match exactly.
     */
    private void getReport() {
        pdialog.setMessage("Uploading data to the Server...");
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(Peer.this);
        View mView = getLayoutInflater().inflate(R.layout.ses_report, null);

        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();

        final String[] sessions = {"Select A Topic", "HIV and AIDS.", "STDs.", "Maternal Health.", "Family Planning.",
                "Teenage Pregnancies.", "Menstruation.", "Behavioral Changes" ,"Relationships", "GBV", "Life Skills Of Young People"};

        ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sessions);
        final Spinner sesTopic = (Spinner) mView.findViewById(R.id.sessionTopic);
        sesTopic.setAdapter(dataAdapter);

        // Index 0 is the placeholder that SendPost rejects as no session chosen.
        final String[] sessOne = {"Select A Session.", "Session One.", "Session Two.", "Session Three."};
        ArrayAdapter dataAdapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sessOne);
        final Spinner peerSession = (Spinner) mView.findViewById(R.id.session);
        peerSession.setAdapter(dataAdapter2);

        final Button submit = (Button) mView.findViewById(R.id.submit_report);
        final EditText ttPaticipantsNo = (EditText) mView.findViewById(R.id.ttPaticipantsNo);
        final EditText maleCount = (EditText) mView.findViewById(R.id.editText);
        final EditText femaleCount = (EditText) mView.findViewById(R.id.editText2);
        final EditText mvenue = (EditText) mView.findViewById(R.id.editText3);

        Button take_photo = (Button) mView.findViewById(R.id.cam);

        dialog.show();
        take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bound before the chooser opens so the picked image previews inside this dialog.
                imageView =  mView.findViewById(R.id.icam);
                showFileChosser();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown on the UI thread here. Each SendPost outcome dismisses it.
                pdialog.show();
                (new SendPost(peerSession, ttPaticipantsNo, maleCount, femaleCount, mvenue, sesTopic)).start();

            }
        });
    }

    /**
     * Puts a custom layout in place of the messages item's action view so it can show an unread
     * count. countMessages fills the badge asynchronously. Tapping the badge opens Messanger and
     * clears and hides it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.peer, menu);
        final MenuItem item = menu.findItem(R.id.action_messages);
        MenuItemCompat.setActionView(item, R.layout.menu_item);
        RelativeLayout notifCount = (RelativeLayout) MenuItemCompat.getActionView(item);
        final TextView tv = (TextView) notifCount.findViewById(R.id.cartCountTextView);
        countMessages(tv);
        notifCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Peer.this, Messanger.class);
                startActivity(intent);
                tv.setText(null);
                tv.setVisibility(View.INVISIBLE);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu run again, so the unread count is fetched
     * afresh each time the screen resumes.
     */
    public void onResume() {
        invalidateOptionsMenu();

        super.onResume();
    }

    /**
     * Stops the ad slider's timer, whose thread would otherwise keep running and hold this screen.
     */
    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Asks the server for the user's notification count and shows the raw response text as the
     * badge. Null, empty, "null" or "0" leave the badge untouched; for example, "3" sets the badge
     * background and shows 3.
     */
    private void countMessages(final TextView textView) {
        try {
            String data = URLEncoder.encode("action", "UTF-8") + "="
                    + URLEncoder.encode("count_notifications", "UTF-8");
            data += "&" + URLEncoder.encode("user_email", "UTF-8") + "="
                    + URLEncoder.encode(databaseHelper.getUserEmail(), "UTF-8");

            String url = Utilities.addr + data;
            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String count = response;
                    if ((count == null || count.isEmpty() || count.equals("null")) || count.equals("0")) {

                    } else {
                        Drawable draw = getResources().getDrawable(R.drawable.notification_back);
                        textView.setBackground(draw);
                        textView.setText(count);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            RequestQueue requestQueue = Utilities.requestQueue(this);
            requestQueue.add(sr);
        } catch (Exception g) {
            Log.e("error Response: ", "make sure you have internet connection");
        }

    }

    /**
     * Both the messages item and the report item are consumed here. Other ids go to the default
     * handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

//noinspection SimplifiableIfStatement
        if (id == R.id.action_messages) {
            startActivity(new Intent(this, Messanger.class));
            return true;
        }
        if (id == R.id.action_report) {
            getReport();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Topic items open FrequentlyAskedQuestions with the same subject strings as the home icons.
     * Share sends a fixed text through the system chooser, logout clears the local session and
     * ends the process, profile opens PublicProfile for the current email, and referrals opens
     * MyReferrals.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.hiv) {
            Intent intent = new Intent(this, FrequentlyAskedQuestions.class);
            intent.putExtra("subject", "HIV and AIDS.");
            startActivity(intent);
        } else if (id == R.id.maternal) {
            Intent intent = new Intent(this, FrequentlyAskedQuestions.class);
            intent.putExtra("subject", "Maternal Health.");
            startActivity(intent);
        } else if (id == R.id.family) {
            Intent intent = new Intent(this, FrequentlyAskedQuestions.class);
            intent.putExtra("subject", "Family Planning.");
            startActivity(intent);
        } else if (id == R.id.std) {
            Intent intent = new Intent(this, FrequentlyAskedQuestions.class);
            intent.putExtra("subject", "STDs.");
            startActivity(intent);
        } else if (id == R.id.teenage) {
            Intent intent = new Intent(this, FrequentlyAskedQuestions.class);
            intent.putExtra("subject", "Teenage Pregnancies.");
            startActivity(intent);
        } else if (id == R.id.menstruation) {
            Intent intent = new Intent(this, FrequentlyAskedQuestions.class);
            intent.putExtra("subject", "Menstruation.");
            startActivity(intent);
        }  else if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.telnezo.peele");
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share"));
        } else if (id == R.id.logout) {
           databaseHelper.logout();
            // System.exit ends the whole process right after logout, so the drawer-closing lines
            // below never run on this path.
            System.exit(0);
        } else if (id == R.id.userprofile) {
            Intent sp = new Intent(this, PublicProfile.class);
            sp.putExtra("userEmail", databaseHelper.getUserEmail());
            startActivity(sp);
            // Returns before the drawer close below, so the drawer stays open behind the profile
            // screen.
            return true;
        } else if (id == R.id.myReferrals) {
            Intent referrals = new Intent(this, MyReferrals.class);
            startActivity(referrals);

        }


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Replaces the static helper with an anonymous DatabaseManager on file db.db, version 1.
     * onCreate makes the CURENT_USER and ACCOUNT_TYPE tables if missing. onUpgrade drops only
     * CURENT_USER, and since both creates use IF NOT EXISTS, ACCOUNT_TYPE keeps its rows.
     */
    public void openDatabase() {

        databaseHelper = new DatabaseManager(this, "db.db", 1) {

            @Override
            public void onCreate(SQLiteDatabase db) {

                db.execSQL("CREATE TABLE IF NOT EXISTS CURENT_USER (EMAIL TEXT,  PASSWORD TEXT,  NAME TEXT)");

                db.execSQL("CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (TYPE TEXT,  ORGANIZATION TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS CURENT_USER");
                onCreate(db);
            }

        };

    }
    /**
     * Loads all posts. It expects a TOPICS array whose entries have ID, QUESTION, DESCRIPTION,
     * TOPIC and BITMAP1 to BITMAP4. It fills the list adapter and the first three posts fill the
     * tabs; an empty result shows a message dialog instead.
     */
    private void getPosts() {

        // All eight arrays are emptied before the request so they start in step.
        id = new String[]{};
        titles = new String[]{};
        descriptions = new String[]{};
        img1 = new String[]{};
        img2 = new String[]{};
        img3 = new String[]{};
        img4 = new String[]{};
        top= new String[]{};

        try {
            String data = URLEncoder.encode("action", "UTF-8") + "="
                    + URLEncoder.encode("topicsAll", "UTF-8");

            String url = Utilities.addr + data;
            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject js = new JSONObject(response);
                        JSONArray jArray = js.getJSONArray("TOPICS");
                        for (int i = 0; i < jArray.length(); i++) {
                            // Any missing key skips that entry. Every key is read before anything
                            // is appended, so the arrays stay aligned.
                            try {
                                JSONObject oneObject = jArray.getJSONObject(i);

                                String postId = oneObject.getString("ID");
                                String question = oneObject.getString("QUESTION");
                                String description = oneObject.getString("DESCRIPTION");
                                String bitmap1 = oneObject.getString("BITMAP1");
                                String topic = oneObject.getString("TOPIC");
                                String bitmap2 = oneObject.getString("BITMAP2");
                                String bitmap3 = oneObject.getString("BITMAP3");
                                String bitmap4 = oneObject.getString("BITMAP4");
                                id = adds(id, postId);
                                titles = adds(titles, question);
                                descriptions = adds(descriptions, description);
                                img1 = adds(img1, bitmap1);
                                top= adds(top, topic);
                                img2 = adds(img2, bitmap2);
                                img3 = adds(img3, bitmap3);
                                img4= adds(img4, bitmap4);

                            } catch (Exception e) {

                                Log.e("net: ", "Not working");
                            }

                        }
                        // The tabs depend on the count: one post fills only tab 1, two fill tabs 1
                        // and 2, and three or more fill all three. Unfilled tabs keep their layout
                        // content and get no click handler.
                        if (titles.length >= 1) {
                            FeedQuestionsAdapter adapter = new FeedQuestionsAdapter(Peer.this, titles, descriptions, top, img1, img2, img3, img4, id);
                            lv.setAdapter(adapter);

                            // Maps the post's topic string to an icon. For example, "STDs." gives
                            // R.mipmap.std2, while a topic with no match such as "GBV" gives 0,
                            // which leaves the icon empty.
                            int icon1 = top[0].equals("HIV and AIDS.")? R.mipmap.hiv2 : top[0].equals("STDs.")? R.mipmap.std2 :  top[0].equals("Maternal Health.")? R.mipmap.mama : top[0].equals("Family Planning.")? R.mipmap.fam : top[0].equals("Menstruation.")? R.mipmap.mens : top[0].equals("Teenage Pregnancies.")? R.mipmap.tenagep : 0;
                            iconView1.setImageResource(icon1);
                            // The poster image is the post's first image path with
                            // Utilities.img_url prefixed.
                            imageLoader.DisplayImage(Utilities.img_url + img1[0], avator1);
                            title1.setText(titles[0]);
                            // A tab tap runs a full search using that post's title as the query.
                            tabsBox1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Peer.this, FullSearchPosts.class);
                                    intent.putExtra("input", titles[0]);
                                    startActivity(intent);
                                }
                            });

                            if (titles.length >= 2) {
                                int icon2 = top[1].equals("HIV and AIDS.")? R.mipmap.hiv2 : top[1].equals("STDs.")? R.mipmap.std2 :  top[1].equals("Maternal Health.")? R.mipmap.mama : top[1].equals("Family Planning.")? R.mipmap.fam : top[1].equals("Menstruation.")? R.mipmap.mens : top[1].equals("Teenage Pregnancies.")? R.mipmap.tenagep : 0;
                                iconView2.setImageResource(icon2);
                                imageLoader.DisplayImage(Utilities.img_url + img1[1], avator2);
                                title2.setText(titles[1]);
                                tabsBox2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Peer.this, FullSearchPosts.class);
                                        intent.putExtra("input", titles[1]);
                                        startActivity(intent);
                                    }
                                });
                            }
                            if (titles.length >= 3) {
                                int icon3 = top[2].equals("HIV and AIDS.")? R.mipmap.hiv2 : top[2].equals("STDs.")? R.mipmap.std2 :  top[2].equals("Maternal Health.")? R.mipmap.mama : top[2].equals("Family Planning.")? R.mipmap.fam : top[2].equals("Menstruation.")? R.mipmap.mens : top[2].equals("Teenage Pregnancies.")? R.mipmap.tenagep : 0;
                                iconView3.setImageResource(icon3);
                                imageLoader.DisplayImage(Utilities.img_url +img1[2], avator3);
                                title3.setText(titles[2]);
                                tabsBox3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Peer.this, FullSearchPosts.class);
                                        intent.putExtra("input", titles[2]);
                                        startActivity(intent);
                                    }
                                });
                            }
                        } else {
                            // Runs only when no entry parsed, either because the array was empty
                            // or because every entry lacked a key.
                            showMessage("Ohh Ohh!,", "Nothing to show yet.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Covers Volley failures such as no connection or an error status. Unparseable
                    // replies end in the JSONException catch instead.
                    Toast.makeText(Peer.this, "Connection Error", Toast.LENGTH_SHORT).show();
                }
            });
            RequestQueue requestQueue = Utilities.requestQueue(this);
            requestQueue.add(sr);
        } catch (Exception g) {


            Log.e("error Response: ", "make sure you have internet connection");
        }
    }

    /**
     * Returns a new array one longer than the input, with newElement last; the input array is left
     * unchanged. Example: {"a","b"} with "c" gives {"a","b","c"}. Each call copies every element,
     * so building n entries costs n(n-1)/2 copies in total.
     */
    public String[] adds(String[] mStringArray, String newElement) {
        int currentSize = mStringArray.length;
        String newArray[] = new String[currentSize + 1];
        for (int i = 0; i < currentSize; i++) {
            newArray[i] = mStringArray[i];
        }
        newArray[currentSize] = newElement;
        return newArray;
    }

    /**
     * Reuses the shared builder, so each call shows a fresh dialog with the latest title and
     * message. Tapping outside cancels it.
     */
    public void showMessage(String title, String Message) {
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.show();
    }

    /**
     * Serves suggestions from resultList rather than ArrayAdapter's own storage. getCount and
     * getItem read that list, which each filter pass replaces with the list autocomplete returns.
     */
    class AutocompleteAdapter extends ArrayAdapter<String> implements Filterable {
        private ArrayList<String> resultList;

        public AutocompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public String getItem(int position) {
            return resultList.get(position);
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Filter runs this on its worker thread. autocomplete returns an empty list at
                    // once, so count is 0 here even when the server later finds matches. A null
                    // constraint returns empty results and keeps the old list.
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {

                        // Retrieve the autocomplete results.
                        resultList = autocomplete(constraint.toString());

                        // Assign the data to the FilterResults
                        filterResults.values = resultList;
                        filterResults.count = resultList.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // With count 0 the view is told the data is invalid. The suggestions show
                    // later, when autocomplete's callback calls notifyDataSetChanged on the
                    // adapter holding the same list object.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
    }

    /**
     * Returns right away with an empty list. The Volley callback fills that same list object later
     * on the main thread and then notifies the search box's adapter, so the suggestions show.
     */
    public ArrayList<String> autocomplete(String input) {
        // 12 is only the starting capacity. The list grows to fit however many suggestions arrive.
        final ArrayList resultList = new ArrayList(12);
        try {
            // Sends action peer_search with the typed text as sample. The reply should be a JSON
            // object whose SAMPLE array holds objects with a DATA string.
            String data = URLEncoder.encode("action", "UTF-8") + "="
                    + URLEncoder.encode("peer_search", "UTF-8");
            data += "&" + URLEncoder.encode("sample", "UTF-8") + "="
                    + URLEncoder.encode(input, "UTF-8");

            String url = Utilities.addr + data;
            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject js = new JSONObject(response);
                        JSONArray jArray = js.getJSONArray("SAMPLE");
                        for (int i = 0; i < jArray.length(); i++) {
                            // A bad entry shows a toast and is skipped, so the other suggestions
                            // are still added.
                            try {
                                JSONObject oneObject = jArray.getJSONObject(i);
                                resultList.add(oneObject.getString("DATA"));
                            } catch (Exception e) {
                                Log.e("net: ", "Not working");
                                Toast.makeText(Peer.this, "Json Error" + e, Toast.LENGTH_SHORT).show();
                            }
                        }
                        ((AutocompleteAdapter) ((AutoCompleteTextView) findViewById(R.id.askNote)).getAdapter()).notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(Peer.this, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(Peer.this, "Connection Error", Toast.LENGTH_SHORT).show();
                }
            });
            RequestQueue requestQueue = Utilities.requestQueue(this);
            requestQueue.add(sr);
        } catch (Exception g) {


            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(Peer.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
        // Returned before the request completes; the callback above fills it later.
        return resultList;
    }

    /**
     * Loads the top quiz performers from a USERS array, appending twelve fields per user in reply
     * order. The first four users also get their picture loaded into catItem1 to catItem4. Every
     * array is emptied first so indexes line up with the new reply.
     */
    public void fetchBestQuizPerformers() {
        hivperformance = new String[]{};
        stdperformance = new String[]{};
        maternalperformance = new String[]{};
        fplanningperformance = new String[]{};
        tpregnancyperformance = new String[]{};
        mensturuationperformance = new String[]{};
        totalPosts = new String[]{};
        totalComments = new String[]{};
        totalLikes = new String[]{};
        userOrganization = new String[]{};
        userFullName = new String[]{};
        userImages = new String[]{};

        try {
            String data = URLEncoder.encode("action", "UTF-8") + "="
                    + URLEncoder.encode("fetchBestQuizPerformers", "UTF-8");

            String url = Utilities.addr + data;
            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject js = new JSONObject(response);
                        JSONArray jArray = js.getJSONArray("USERS");
                        // This try wraps the whole loop, not each entry. A missing key in any
                        // entry, including the four read into locals at the top, stops processing
                        // there, and the users before it are kept.
                        try {
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject oneObject = jArray.getJSONObject(i);

                                String email = oneObject.getString("EMAIL");
                                String phone = oneObject.getString("PHONE");
                                String sex = oneObject.getString("SEX");
                                String prevl = oneObject.getString("PREVLAGE");

                                // Appended in a fixed order ending with userImages, which the
                                // catItem click guards rely on.
                                hivperformance = adds(hivperformance, oneObject.getString("HIV"));
                                stdperformance = adds(stdperformance, oneObject.getString("STD"));
                                maternalperformance = adds(maternalperformance, oneObject.getString("MARTERNAL"));
                                fplanningperformance = adds(fplanningperformance, oneObject.getString("F_PLANNING"));
                                tpregnancyperformance = adds(tpregnancyperformance, oneObject.getString("T_PREGNANCY"));
                                mensturuationperformance = adds(mensturuationperformance, oneObject.getString("MENSTRUATION"));
                                totalPosts = adds(totalPosts, oneObject.getString("POSTS"));
                                totalComments = adds(totalComments, oneObject.getString("COMMENTS"));
                                totalLikes = adds(totalLikes, oneObject.getString("LIKES"));
                                userOrganization = adds(userOrganization, oneObject.getString("ORGANIZATION"));
                                userFullName = adds(userFullName, oneObject.getString("NAME"));
                                userImages = adds(userImages, oneObject.getString("BITMAP"));

                                // Only the first four users are drawn. Their picture paths get
                                // Utilities.img_url prefixed, like the post images.
                                if (i == 0) {
                                    ImageView catItem1 = (ImageView) findViewById(R.id.catItem1);
                                    imageLoader.DisplayImage(Utilities.img_url + oneObject.getString("BITMAP"), catItem1);

                                } else if (i == 1) {
                                    ImageView catItem2 = (ImageView) findViewById(R.id.catItem2);
                                    imageLoader.DisplayImage(Utilities.img_url + oneObject.getString("BITMAP"), catItem2);

                                } else if (i == 2) {
                                    ImageView catItem3 = (ImageView) findViewById(R.id.catItem3);
                                    imageLoader.DisplayImage(Utilities.img_url + oneObject.getString("BITMAP"), catItem3);

                                } else if (i == 3) {
                                    ImageView catItem4 = (ImageView) findViewById(R.id.catItem4);
                                    imageLoader.DisplayImage(Utilities.img_url + oneObject.getString("BITMAP"), catItem4);

                                }


                            }
                        } catch (Exception e) {

                            Log.e("net: ", "Not working");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            RequestQueue requestQueue = Utilities.requestQueue(this);
            requestQueue.add(sr);
        } catch (Exception g) {

            Log.e("error Response: ", "make sure you have internet connection");
        }
    }

    /**
     * Worker thread that validates the report dialog's inputs and sends them. It keeps references
     * to the dialog's views, and every user-visible message is posted back with runOnUiThread.
     */
    private class SendPost extends Thread {
        private Spinner peerSession;
        private EditText ttPaticipantsNo;
        private EditText maleCount;
        private EditText femaleCount;
        private EditText mvenue;
        private Spinner sesTopic;

        SendPost(Spinner peerSession, EditText ttPaticipantsNo, EditText maleCount, EditText femaleCount, EditText mvenue, Spinner sesTopic) {


            this.peerSession = peerSession;
            this.ttPaticipantsNo = ttPaticipantsNo;
            this.maleCount = maleCount;
            this.femaleCount = femaleCount;
            this.mvenue = mvenue;
            this.sesTopic = sesTopic;

        }

        @Override
        public void run() {
            String timeStamp = null;
            try {
                timeStamp = String.valueOf(System.currentTimeMillis());
            } catch (Exception e) {
                Toast.makeText(Peer.this, "time failed", Toast.LENGTH_SHORT).show();
            }

            // The spinners' selected items are the texts shown in them, so the placeholders come
            // back as their literal strings.
            String session = peerSession.getSelectedItem().toString();
            String sessionTopic = sesTopic.getSelectedItem().toString();
            String total_participants = ttPaticipantsNo.getText().toString();
            String male_paticipants = maleCount.getText().toString();
            String female_paticipants = femaleCount.getText().toString();
            String venue = mvenue.getText().toString();
            String bitmap = imageName;
            String userEmail = databaseHelper.getUserEmail();


            final String common = "Select A Session.";
            final String commonTopic = "Select A Topic";

            // Checks stop at the first failure: session placeholder, then topic placeholder, then
            // missing image name, then any empty field. Example: with a session chosen but the
            // topic left on "Select A Topic", only "Please Select A Topic." is shown.
            if (session.equals(common) || session == null) {
                Log.e("error Response: ", "make sure you have internet connection");
                pdialog.dismiss();
                pdialog.dismiss();
                runOnUiThread(new Runnable() {
                    public void run() {

                        Toast.makeText(Peer.this, "Select A Session.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (sessionTopic.equals(commonTopic)) {
                pdialog.dismiss();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(Peer.this, "Please Select A Topic.", Toast.LENGTH_SHORT).show();

                    }
                });




            } else if (bitmap == null || bitmap.isEmpty()) {
                pdialog.dismiss();

                runOnUiThread(new Runnable() {
                    public void run() {

                        Toast.makeText(Peer.this, "Please Select An Image.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (session == null || session.isEmpty() || total_participants == null || total_participants.isEmpty() ||
                    male_paticipants == null || male_paticipants.isEmpty() || female_paticipants == null || female_paticipants.isEmpty()
                    || venue == null || venue.isEmpty() || userEmail == null || userEmail.isEmpty()) {
                Log.e("error Response: ", "Fill out all the required fields");
                Log.e("session", session);
                Log.e("total_paticipants", total_participants);
                Log.e("male_paticipants", male_paticipants);
                Log.e("female_paticipants", female_paticipants);
                Log.e("venue", venue);
                Log.e("bitmap", bitmap);
                Log.e("userEmail", userEmail);
                Log.e("sessionTopic", sessionTopic);
                pdialog.dismiss();
                pdialog.dismiss();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(Peer.this, "Fill out all the required fields", Toast.LENGTH_SHORT).show();
                    }
                });


            } else {
                try {
                    // Sends action reportSession with session, counts, venue, the image name as
                    // bitmap, userEmail and topic, each URL-encoded. The whole report goes as a
                    // GET query.
                    final String data = URLEncoder.encode("session", "UTF-8") + "="
                            + URLEncoder.encode(session, "UTF-8") + "&"
                            + URLEncoder.encode("action", "UTF-8") + "="
                            + URLEncoder.encode("reportSession", "UTF-8") + "&"
                            + URLEncoder.encode("total_paticipants", "UTF-8") + "="
                            + URLEncoder.encode(total_participants, "UTF-8") + "&"
                            + URLEncoder.encode("male_paticipants", "UTF-8") + "="
                            + URLEncoder.encode(male_paticipants, "UTF-8") + "&"
                            + URLEncoder.encode("female_paticipants", "UTF-8") + "="
                            + URLEncoder.encode(female_paticipants, "UTF-8") + "&"
                            + URLEncoder.encode("venue", "UTF-8") + "="
                            + URLEncoder.encode(venue, "UTF-8") + "&"
                            + URLEncoder.encode("bitmap", "UTF-8") + "="
                            + URLEncoder.encode(imageName, "UTF-8") + "&"
                            + URLEncoder.encode("userEmail", "UTF-8") + "="
                            + URLEncoder.encode(userEmail, "UTF-8") + "&"
                            + URLEncoder.encode("topic", "UTF-8") + "="
                            + URLEncoder.encode(sessionTopic, "UTF-8");

                    String url = Utilities.addr + data;
                    // Volley delivers this listener on the main thread, so the view resets below
                    // run there.
                    StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("Response: ", "Message: " + response);

                            // Only a reply of exactly "true" counts as sent. For example, "true"
                            // followed by a newline takes the failure branch.
                            if (response.equals("true")) {
                                pdialog.dismiss();
                                Peer.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(Peer.this, "Your Question has been sent", Toast.LENGTH_SHORT).show();
                                    }
                                });

                                // Clearing the name means the next report needs a new image,
                                // because the image check above fails while imageName is null. The
                                // spinners keep their selections.
                                imageName = null;
                                ttPaticipantsNo.setText("");
                                maleCount.setText("");
                                femaleCount.setText("");
                                mvenue.setText("");
                                imageView.setVisibility(View.INVISIBLE);
                                photo = null;

                            } else {
                                pdialog.dismiss();
                                Toast.makeText(Peer.this, "Your report was not sent, try again", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            pdialog.dismiss();
                            Log.e("error Response: ", "Did not work");
                            pdialog.dismiss();
                            Peer.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Peer.this, "Network error", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    RequestQueue requestQueue = Utilities.requestQueue(Peer.this);
                    requestQueue.add(sr);
                } catch (Exception g) {


                    pdialog.dismiss();
                    Log.e("error Response: ", ".........." + g.toString());
                    pdialog.dismiss();
                    Peer.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Peer.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }
}
