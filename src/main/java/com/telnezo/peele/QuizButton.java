/*
 * A topic menu for quizzes: each of six tabs starts the Quize activity with a subject extra naming
 * its topic. The subject strings, trailing full stop included, are the same text as the topic
 * labels in PublishSolution's spinner, so a label changed in one place no longer matches the
 * other.
 */
package com.telnezo.peele;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

public class QuizButton extends AppCompatActivity {

    RelativeLayout hivTab, stdTab, maternalTab,
            familyTab, menstruationTab, teenageTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_button);
        // Each of these IDs must exist in activity_quiz_button; otherwise findViewById returns
        // null and the setOnClickListener call below throws.
        hivTab = (RelativeLayout) findViewById(R.id.hivTab);
        stdTab = (RelativeLayout) findViewById(R.id.stdTab);
        maternalTab = (RelativeLayout) findViewById(R.id.maternalTab);
        familyTab = (RelativeLayout) findViewById(R.id.familyTab);
        menstruationTab = (RelativeLayout) findViewById(R.id.menstruationTab);
        teenageTab = (RelativeLayout) findViewById(R.id.teenageTab);

        // Every listener builds a fresh intent carrying only the subject extra and passes it to
        // startActivity, so nothing from an earlier tap is carried over.
        hivTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent global = new Intent(QuizButton.this, Quize.class);
                global.putExtra("subject", "HIV and AIDS.");
                startActivity(global);
            }
        });
        stdTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent global = new Intent(QuizButton.this, Quize.class);
                global.putExtra("subject", "STDs.");
                startActivity(global);
            }
        });
        maternalTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent global = new Intent(QuizButton.this, Quize.class);
                global.putExtra("subject", "Maternal Health.");
                startActivity(global);
            }
        });
        familyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent global = new Intent(QuizButton.this, Quize.class);
                global.putExtra("subject", "Family Planning.");
                startActivity(global);
            }
        });
        menstruationTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 Intent global = new Intent(QuizButton.this, Quize.class);
                global.putExtra("subject", "Menstruation.");
                startActivity(global);
            }
        });
        teenageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent global = new Intent(QuizButton.this, Quize.class);
                global.putExtra("subject", "Teenage Pregnancies.");
                startActivity(global);
            }
        });
    }
}
