/*
 * Binds one row per question to the frequent_list_item layout, filling the avatar, name, date,
 * email, shared title and description from parallel arrays indexed by row position. Tapping a
 * row's comments area parses that row's answers entry as JSON and collects each reply. It then
 * puts the replies into a separate list through AnswersAdapter and advances the shared
 * ViewFlipper. The activity that builds the adapter owns that list, the flipper and the question
 * text view, and the adapter only writes into them.
 */
package com.telnezo.peele;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrequentQuestionsAdapter extends ArrayAdapter {

    Context context;
    String[] images;
    ViewFlipper mViewFlipper;
    /**
     * Parallel arrays read by position: the row count comes from images, so each of these must be
     * at least as long as images or getView throws for the higher positions.
     */
    String[] fullNames; String[] userEmails; String[] postDescription; String[] postDate;
    /**
     * postTitles is a single string shown as the title of every row, not a per-row array.
     */
    String[] answers; String[] postId; String postTitles; ImageLoader imageLoader;
    ListView commentListView; TextView ansQuestion;


    public FrequentQuestionsAdapter(Context context, String[] images, String[] fullNames, String[] postDate, String[] userEmails,
                                    String postTitles, String[] postDescription, String[] postId, ListView commentListView, ViewFlipper mViewFlipper, String[] answers, TextView ansQuestion) {
        // Passing images as the backing list makes the row count equal images.length; getView
        // below does all the binding, so the default text binding for R.id.avator is not used.
        super(context, R.layout.frequent_list_item, R.id.avator, images);
        this.context = context;
        this.images = images;
        this.fullNames = fullNames;
        this.postDate = postDate;
        this.userEmails = userEmails;
        this.postTitles = postTitles;
        this.postDescription = postDescription;
        this.postId = postId;
        this.commentListView = commentListView;
        this.mViewFlipper = mViewFlipper;
        this.answers = answers;
        this.ansQuestion = ansQuestion;
        //imageLoader
        imageLoader = new ImageLoader(context);


    }

    @Override
    public View getView(final int position, View parentView, ViewGroup parent) {


        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the recycled view passed in as parentView is
        // ignored, so scrolling builds fresh views each time.
        View mViews = mInflater.inflate(R.layout.frequent_list_item, parent, false);

        //Declarations
        ImageView userImage = (ImageView) mViews.findViewById(R.id.avator);
        TextView username = (TextView) mViews.findViewById(R.id.userName);
        TextView date = (TextView) mViews.findViewById(R.id.date);
        TextView useremail = (TextView) mViews.findViewById(R.id.short_sms);
        TextView topic_title = (TextView) mViews.findViewById(R.id.title);
        TextView description = (TextView) mViews.findViewById(R.id.description);
        LinearLayout comments = (LinearLayout) mViews.findViewById(R.id.comments);

        //Allocate the values
        imageLoader.DisplayImage(Utilities.img_url + images[position], userImage);
        username.setText(fullNames[position]);
        date.setText(postDate[position]);
        useremail.setText(userEmails[position]);
        topic_title.setText(postTitles);
        description.setText(postDescription[position]);


        comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // answers[position] must be a JSON object holding an ANSWER array; if parsing it
                // or reading that key fails, the exception is printed, and the text is not changed
                // and the flipper does not move.
                try {
                    String[] replies = new String[0];
                    JSONObject answer = new JSONObject(answers[position]);
                    JSONArray questions = answer.getJSONArray("ANSWER");
                    // The question text is set only after the ANSWER array was read, so an
                    // unparsable entry leaves the previous text in place.
                    ansQuestion.setText(postDescription[position]);
                    for (int j = 0; j < questions.length(); j++) {
                        try {


                            JSONObject topics = questions.getJSONObject(j);

                            // Each reply's QUESTION field becomes one list line; an element that
                            // is not an object or lacks the key is logged and skipped, so three
                            // elements with a bad middle one give two lines.
                            replies = adds(replies, topics.getString("QUESTION"));


                        } catch (Exception e) {
                            Log.e("net: ", "Not working");
                        }
                    }
                    AnswersAdapter commentAdapter = new AnswersAdapter(context, replies);
                    commentListView.setAdapter(commentAdapter);
                    // Advances the flipper one child; the activity's back handling steps it back
                    // again.
                    mViewFlipper.showNext();

                } catch (JSONException jsonErr) {
                    jsonErr.printStackTrace();
                }
            }
        });

        return mViews;
    }

    /**
     * Returns a new array one slot longer than arr with name in the last slot, leaving arr
     * unchanged, so callers must keep the result; ["a","b"] plus "c" gives ["a","b","c"]. Each
     * call copies the whole array, so building n items this way copies about n²/2 elements.
     */
    public String[] adds(String[] arr, String name) {
        // creating new arr of size arr.length+1
        String tempArr[] = new String[arr.length + 1];

        // loop to copy elements of original
        // array to new array
        for (int i = 0; i < arr.length; i++) {
            tempArr[i] = arr[i];
        }

        // adding new element to the new array
        tempArr[tempArr.length - 1] = name;

        // returning the new array
        return tempArr;
    }

}
