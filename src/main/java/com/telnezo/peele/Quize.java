/*
 * Runs a multiple-choice quiz for one health subject, moving through a ViewFlipper's start page
 * (0), question page (1) and summary page (2). The subject arrives as an intent extra, and the
 * Start button has FetchQuiz load the questions from the server with Volley, fill parallel
 * per-question arrays and render the first question. Each Next press scores the checked radio
 * button against the status array, then renders the following question until move passes the last
 * one. The summary page then shows counts and a percentage, and UpdateUserPerformance sends that
 * percentage to the server table chosen in onCreate.
 */
package com.telnezo.peele;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the CircleDisplay selection listener so the summary's display can report to this
 * activity; both callbacks at the end only log.
 */
public class Quize extends AppCompatActivity implements CircleDisplay.SelectionListener {

    private ViewFlipper mViewFlipper;
    private CircleDisplay mCircleDisplay;

    /**
     * Summary-page labels, filled only when Next is pressed after the last question.
     */
    TextView totalQuestions,correctAnswers,wrongAnswers,answeredQuestions,unansweredQuestions;

    /**
     * tableProperty is the server-side table name sent with the score; it is set in onCreate only
     * when the subject matches a known topic.
     */
    String quizSubject,tableProperty;
    /**
     * STATUS text of each option of the question on screen, indexed by the option's radio button
     * id; it is rebuilt from empty for every question.
     */
    String[]  status = new String[0];
    /**
     * One entry per fetched question in each of these arrays, appended together in FetchQuiz so
     * they share one length and index.
     */
    String[]  id = new String[0];
    String[]  email = new String[0];
    String[]  question = new String[0];
    String[]  avator = new String[0];
    String[]  organization = new String[0];
    String[]  name = new String[0];
    String[]  time = new String[0];
    String[]  answer = new String[0];

    /**
     * Score counters, zeroed in FetchQuiz and raised only in the Next handler.
     */
    int CorrectCount = 0;
    int AnswerdQuestions = 0;

    // to store and retrieve Data offline
    private DatabaseManager databaseHelper;

    /**
     * Index of the next question to render; after question k is on screen, move is k + 1.
     */
    int move = 0;

    /**
     * Non-cancelable progress dialog that covers the fetch and is dismissed on every outcome of
     * it.
     */
    private ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quize);

        openDatabase();

        dialog =  new ProgressDialog(Quize.this);
        dialog.setMessage("Generating Questions...");
        dialog.setCancelable(false);

        mViewFlipper = (ViewFlipper) findViewById(R.id.viewfillper);
        ImageButton goBack = (ImageButton) findViewById(R.id.goback2);
        Button takeQuiz = (Button) findViewById(R.id.startQuiz);

        Bundle extras = getIntent().getExtras();
        // The subject must equal one of the exact strings below, including the trailing period, to
        // get its image and table name.
        quizSubject = extras.getString("subject");

        TextView heading = (TextView) findViewById(R.id.topicTitle);
        heading.setText(quizSubject);

        totalQuestions = (TextView) findViewById(R.id.totalQuestions);
        correctAnswers = (TextView) findViewById(R.id.correctAnswers);
        wrongAnswers = (TextView) findViewById(R.id.wrongAnswers);
        answeredQuestions = (TextView) findViewById(R.id.answeredQuestions);
        unansweredQuestions = (TextView) findViewById(R.id.unansweredQuestions);

        mCircleDisplay = (CircleDisplay) findViewById(R.id.circleDisplay);

        ImageView topicImage = (ImageView) findViewById(R.id.topicImage);

        // The subject picks both the header image and the performance table used by
        // UpdateUserPerformance; an unmatched subject gets the generic icon and leaves
        // tableProperty unset.
        if(quizSubject.equals("HIV and AIDS.")){
            topicImage.setImageResource(R.mipmap.hiv2);
            tableProperty = "hivperformance";

        }
        else if(quizSubject.equals("STDs.")){
            topicImage.setImageResource(R.mipmap.std2);
            tableProperty = "stdperformance";
        }
        else if(quizSubject.equals("Maternal Health.")){
            topicImage.setImageResource(R.mipmap.mama);
            tableProperty = "maternalperformance";
        }
        else if(quizSubject.equals("Family Planning.")){
            topicImage.setImageResource(R.mipmap.fam);
            tableProperty = "fplanningperformance";
        }
        else if(quizSubject.equals("Teenage Pregnancies.")){
            topicImage.setImageResource(R.mipmap.tenagep);
            tableProperty = "tpregnancyperformance";
        }
        else if(quizSubject.equals("Menstruation.")){
            topicImage.setImageResource(R.mipmap.menstruation);
            tableProperty = "mensturuationperformance";
        }

        else{
            topicImage.setImageResource(R.mipmap.icon);
        }

        // Steps back one page of the flipper and does nothing on the first page. From the summary
        // page it goes to the start page, as onBackPressed does: Next on the finished quiz's page
        // would count its last answer again.
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mViewFlipper.getDisplayedChild() == 2) {
                    mViewFlipper.setDisplayedChild(mViewFlipper.getDisplayedChild() - 2);
                } else if (mViewFlipper.getDisplayedChild() > 0) {
                    mViewFlipper.setDisplayedChild(mViewFlipper.getDisplayedChild() - 1);
                }
            }
        });

        // Start may be pressed again after returning from the summary; FetchQuiz resets all state
        // before loading.
        takeQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FetchQuiz(quizSubject);
            }
        });


        Button nextQuestion = (Button) findViewById(R.id.nextQn);
        nextQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // group of radio buttons
                RadioGroup allAnswers = (RadioGroup) findViewById(R.id.orgs);

                try {
                    // count correct answers
                    // get selected radio button from radio group
                    int selectedId = allAnswers.getCheckedRadioButtonId();
                    Toast.makeText(Quize.this,status[selectedId],Toast.LENGTH_SHORT).show();
                    if(status[selectedId].equals("Correct")){
                        CorrectCount ++;
                    }
                    // Counted only when the lookup above succeeded, so a checked option always
                    // counts as answered whether right or wrong.
                    AnswerdQuestions++;

                }
                catch (Exception e){
                    e.printStackTrace();
                }

                // With 3 questions, FetchQuiz shows question 0 and sets move to 1; Next shows
                // questions 1 and 2 (move 3); the following Next scores question 2 and falls to
                // the summary branch.
                if(move < question.length) {
                    // Cleared so the new buttons' ids 0..n-1 line up with the statuses appended
                    // below.
                    status = new String[0];
                    TextView question2 = (TextView) findViewById(R.id.question);
                    allAnswers.clearCheck();
                    allAnswers.removeAllViews();
                    question2.setText(question[move]);
                    try {

                        // Each answer entry is a JSON object whose ANSWER array holds one object
                        // per option, with STATUS for scoring and QUESTION for the option text.
                        JSONObject jsonObject = new JSONObject(answer[move]);
                        JSONArray jsonArray = jsonObject.getJSONArray("ANSWER");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {

                                JSONObject json_data = jsonArray.getJSONObject(i);
                                status = adds(status, json_data.getString("STATUS"));
                                final ViewGroup parent = (ViewGroup) findViewById(R.id.orgs);
                                RadioButton btn = new RadioButton(Quize.this);
                                // The id doubles as the index into status, which is what lets the
                                // scoring above find this option's status.
                                btn.setId(i);
                                btn.setText(json_data.getString("QUESTION"));
                                btn.setBackgroundResource(R.drawable.buttonbackground);
                                btn.setTextSize(20);

                                // Each option fills the width with weight 1 and a 10-pixel bottom
                                // margin between buttons.
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                                layoutParams.setMargins(0, 0, 0, 10);
                                btn.setLayoutParams(layoutParams);
                                parent.addView(btn);


                            } catch (Exception e) {
                                Log.e("net: ", "Not working" + e);
                                Toast.makeText(Quize.this, "Json Error" + e.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // move advances only when the answer JSON parses, so a bad entry leaves
                        // move on the same question.
                        move++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                else{
                    mViewFlipper.showNext();
                    // perform all the Analysis Summary here
                    int UnansweredQuestions = time.length - AnswerdQuestions;
                    int InCorrectCounts = time.length - (CorrectCount + UnansweredQuestions);

                    totalQuestions.setText(time.length + "");
                    correctAnswers.setText(CorrectCount + "");
                    wrongAnswers.setText(InCorrectCounts + "");
                    answeredQuestions.setText(AnswerdQuestions + "");
                    unansweredQuestions.setText(UnansweredQuestions + "");

                    // Integer division truncates: 2 correct out of 3 gives 200 / 3 = 66.
                    int parcentage = (CorrectCount * 100) / time.length;

                    // The display is configured each time the summary is reached, with this
                    // activity as its selection listener.
                    mCircleDisplay.setAnimDuration(4000);
                    mCircleDisplay.setValueWidthPercent(55f);
                    mCircleDisplay.setFormatDigits(1);
                    mCircleDisplay.setDimAlpha(80);
                    mCircleDisplay.setSelectionListener(Quize.this);
                    mCircleDisplay.setTouchEnabled(false);
                    mCircleDisplay.setUnit("%");
                    mCircleDisplay.setStepSize(0.5f);
                    mCircleDisplay.showValue(parcentage, 100f, true);

                    // The score is sent after the summary is shown; the server's reply text is
                    // only toasted.
                    UpdateUserPerformance(parcentage);
                }
            }
        });

    }//End On Create

    private void UpdateUserPerformance(int parcentage){
        try {
            // The query is a chain of URL-encoded key=value pairs joined by "&" and appended
            // directly to Utilities.addr.
            String URL1 = URLEncoder.encode("action","UTF-8") + "=" + URLEncoder.encode("UpdateUserPerformance", "UTF-8");
            URL1 += "&" +URLEncoder.encode("parcentage","UTF-8") + "=" + URLEncoder.encode(String.valueOf(parcentage), "UTF-8");
            URL1 += "&" +URLEncoder.encode("tableProperty","UTF-8") + "=" + URLEncoder.encode(tableProperty, "UTF-8");
            URL1 += "&" +URLEncoder.encode("userEmail","UTF-8") + "=" + URLEncoder.encode(databaseHelper.getUserEmail(), "UTF-8");

            StringRequest stringRequest = new StringRequest(Request.Method.GET,Utilities.addr + URL1,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Toast.makeText(Quize.this, response,Toast.LENGTH_SHORT).show();
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }
            );

            RequestQueue requestQueue = Utilities.requestQueue(Quize.this);
            requestQueue.add(stringRequest);
        }
        catch (Exception e){
            Log.e("error Response: ","make sure you have internet connection");
        }
    }

    /**
     * Creates the helper for the local database "db.db" at version 1; the overrides define its
     * schema.
     */
    public void openDatabase() {
        databaseHelper = new DatabaseManager(this, "db.db", 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String createUSER = "CREATE TABLE IF NOT EXISTS CURENT_USER (EMAIL TEXT,  PASSWORD TEXT,  NAME TEXT)";
                db.execSQL(createUSER);

                String createADMIN = "CREATE TABLE IF NOT EXISTS ACCOUNT_TYPE (TYPE TEXT,  ORGANIZATION TEXT)";
                db.execSQL(createADMIN);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                String dropUSER = "DROP TABLE IF EXISTS CURENT_USER";
                db.execSQL(dropUSER);
                onCreate(db);
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Mirrors the on-screen back arrow; only on the start page does back leave the activity.
        if (mViewFlipper.getDisplayedChild() > 0) {
            if (mViewFlipper.getDisplayedChild() == 2) {
                mViewFlipper.setDisplayedChild(mViewFlipper.getDisplayedChild() - 2);
            } else {
                mViewFlipper.setDisplayedChild(mViewFlipper.getDisplayedChild() - 1);
            }
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, marking it handled without acting on it.
        return true;
    }

    // add items into array
    public String[] adds(String[] arr, String item) {
        int size = arr.length;
        String[] tmp = new String[size + 1];

        for (int i = 0; i < size; i++) {
            tmp[i] = arr[i];
        }
        tmp[size] = item;
        return tmp;
    }

    // function to fetch Client Quiz
    private void FetchQuiz(String quizSubject){

        // Everything is reset so a retake does not append to or score against the previous
        // attempt.
        id = new String[0];
        email = new String[0];
        question = new String[0];
        avator = new String[0];
        organization = new String[0];
        name = new String[0];
        time = new String[0];
        answer = new String[0];
        status = new String[0];

        move = 0;
        CorrectCount = 0;
        AnswerdQuestions = 0;

        dialog.show();
        try {
            String URL = URLEncoder.encode("action","UTF-8") + "=" + URLEncoder.encode("fetchClientQuizQuestions", "UTF-8");
            URL += "&" +URLEncoder.encode("topic","UTF-8") + "=" + URLEncoder.encode(quizSubject, "UTF-8");

            StringRequest stringRequest = new StringRequest(Request.Method.GET,Utilities.addr + URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // The reply must be an object holding a QUESTIONS array; otherwise
                                // the catch below toasts the raw response and the start page stays
                                // shown.
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray jsonArray = jsonObject.getJSONArray("QUESTIONS");

                                // A question that fails to parse is skipped with a toast, and the
                                // loop goes on with the rest.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject json_data = jsonArray.getJSONObject(i);
                                        // All eight fields are read before any array is extended,
                                        // so a missing key skips the question whole and the
                                        // arrays keep one length.
                                        String qId = json_data.getString("ID"), qEmail = json_data.getString("EMAIL"), qQuestion = json_data.getString("QUESTION");
                                        String qAvator = json_data.getString("BITMAP"), qOrganization = json_data.getString("ORG"), qName = json_data.getString("NAME");
                                        String qTime = json_data.getString("DATE"), qAnswer = json_data.getString("ANSWERS");
                                        id         = adds(id,qId);
                                        email      = adds(email,qEmail);
                                        question = adds(question,qQuestion);
                                        avator = adds(avator,qAvator);
                                        organization  = adds(organization,qOrganization);
                                        name  = adds(name, qName);
                                        time = adds(time,qTime);
                                        answer = adds(answer,qAnswer);
                                        // when Everything Goes Successfully;
                                        dialog.dismiss();

                                    } catch (Exception e) {
                                        dialog.dismiss();
                                        Log.e("net: ","Not working" + e);
                                        Toast.makeText(Quize.this,"Json Error" + e.toString(),Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // The first question is rendered here the same way the Next
                                // handler renders later ones, taking move from 0 to 1.
                                TextView question2 = (TextView) findViewById(R.id.question);
                                RadioGroup allAnswers = (RadioGroup) findViewById(R.id.orgs);
                                allAnswers.clearCheck();
                                allAnswers.removeAllViews();
                                try {
                                    // If no question was parsed, question[0] throws, the catch
                                    // below reports "No Data Available Yet", and showNext is never
                                    // reached, so the user stays on the start page.
                                    question2.setText(question[move]);
                                    try {

                                        JSONObject jsonObject1 = new JSONObject(answer[move]);
                                        JSONArray jsonArray1 = jsonObject1.getJSONArray("ANSWER");

                                        for (int i = 0; i < jsonArray1.length(); i++) {
                                            try {

                                                JSONObject json_data = jsonArray1.getJSONObject(i);
                                                status = adds(status, json_data.getString("STATUS"));
                                                final ViewGroup parent = (ViewGroup) findViewById(R.id.orgs);
                                                RadioButton btn = new RadioButton(Quize.this);
                                                btn.setId(i);
                                                btn.setText(json_data.getString("QUESTION"));
                                                btn.setBackgroundResource(R.drawable.buttonbackground);
                                                btn.setTextSize(20);

                                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                                                layoutParams.setMargins(0, 0, 0, 10);

                                                btn.setLayoutParams(layoutParams);
                                                parent.addView(btn);


                                            } catch (Exception e) {
                                                Log.e("net: ", "Not working" + e);
                                                Toast.makeText(Quize.this, "Json Error" + e.toString(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        move++;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Moves from the start page to the question page only after
                                    // the first question is in place.
                                    mViewFlipper.showNext();
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                    dialog.dismiss();
                                    Toast.makeText(Quize.this,"No Data Available Yet",Toast.LENGTH_SHORT).show();
                                }

                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                dialog.dismiss();
                                Toast.makeText(Quize.this, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A Volley network or server error only dismisses the dialog and asks
                            // for a connection.
                            dialog.dismiss();
                            Toast.makeText(Quize.this,"Connect Your Device To The Internet",Toast.LENGTH_SHORT).show();
                        }
                    }
            );

            RequestQueue requestQueue = Utilities.requestQueue(Quize.this);
            requestQueue.add(stringRequest);
        }
        catch (Exception e){
            // Reached when building or queuing the request throws, so the dialog still closes.
            dialog.dismiss();
            Log.e("error Response: ","make sure you have internet connection" + e);
            Toast.makeText(Quize.this,"make sure you have internet connection",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSelectionUpdate(float val, float maxval) {
        // Only logs; the summary's display is not otherwise read back.
        Log.i("Main", "Selection update: " + val + ", max: " + maxval);
    }

    @Override
    public void onValueSelected(float val, float maxval) {
        Log.i("Main", "Selection complete: " + val + ", max: " + maxval);
    }
}
