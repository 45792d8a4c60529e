package com.telnezo.peele;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class HospitalsListAdapter extends ArrayAdapter {

    public HospitalsListAdapter(Context context, String[] hospitals, ListView lv) {
        // The hospital name is bound to hospitalName by ArrayAdapter itself.
        super(context, R.layout.hospitals_list_item, R.id.hospitalName, hospitals);
    }
}
