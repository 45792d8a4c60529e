/*
 * Opens the frequent questions for a health topic: each of the six views gets a listener that
 * starts FrequenyQnsPatients with that topic's text as the "subject" extra.
 */
package com.telnezo.peele;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/** The home of a patient: the health topics, each opening its frequent questions. */
public class Victim extends AppCompatActivity {

    /**
     * Paired by index with topics, so both arrays must keep the same order and length; for example
     * index 4 is vmenstruation with "Menstruation.".
     */
    int[] topicViews = {R.id.vhiv, R.id.vstd, R.id.vmaternal, R.id.vfamily, R.id.vmenstruation, R.id.vpregnancy};
    String[] topics = {"HIV and AIDS.", "STDs.", "Maternal Health.", "Family Planning.", "Menstruation.", "Teenage Pregnancies."};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_victim);

        for (int i = 0; i < topicViews.length; i++) {
            // Copied into a final local so each listener keeps its own topic.
            final String subject = topics[i];
            findViewById(topicViews[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Victim.this, FrequenyQnsPatients.class);
                    intent.putExtra("subject", subject);
                    startActivity(intent);
                }
            });
        }
    }
}
