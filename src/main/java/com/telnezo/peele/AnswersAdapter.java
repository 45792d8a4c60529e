/*
 * Shows a list of answer strings, one ans_item row each, numbered from one.
 */
package com.telnezo.peele;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class AnswersAdapter extends ArrayAdapter {
    String [] answers;
    Context context;
    public AnswersAdapter(Context context, String[] answers) {
        super(context, R.layout.ans_item, answers);
        this.context = context;
        this.answers = answers;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.ans_item, parent, false);
        TextView listNo = (TextView)rootView.findViewById(R.id.answer);
        // Position is zero-based, so it is shifted by one: the answer at position 0 shows as "1. "
        // followed by its text.
        listNo.setText((position + 1) + ". " + answers[position]);
        return rootView;
    }
}
