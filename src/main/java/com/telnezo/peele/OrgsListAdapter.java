/*
 * Shows organizations as list rows from parallel arrays, each row with Delete and Update buttons.
 * Delete asks for confirmation, then uses Volley to send a GET to Utilities.addr with action
 * delete_organizations and the row's name. If the reply is "true", it re-fetches the list with
 * get_organizations, parses the ORGS JSON array into fresh arrays and installs a new
 * OrgsListAdapter on the same ListView. Update copies the row into the shared edit fields and
 * expands the bottom sheet. Each getView also builds a static DatabaseManager for "db.db" with
 * table-creation hooks.
 */
package com.telnezo.peele;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgsListAdapter extends ArrayAdapter {
    /**
     * id through phone2 hold the displayed rows. The o-prefixed arrays collect the reloaded list
     * and start empty so adds() can grow them.
     */
    private String[] id, name, email, phone1, phone2, oid = new String[0], oname = new String[0], oemail = new String[0], ophone1 = new String[0], ophone2 = new String[0], owebsite = new String[0];
    /**
     * Parallel to name, read at the same position.
     */
    String[] website;
    private Context context;
    AlertDialog.Builder builder;
    private ListView lv;
    /**
     * Edit fields of the bottom sheet, shared by every row and passed on to any reloaded adapter.
     */
    private EditText oName, oEmail, oPhone1, oPhone2, oWebsite;
    private BottomSheetBehavior behavior;
    /**
     * Static, so each openDatabase call from any instance replaces the helper.
     */
    private static DatabaseManager databaseHelper;

    public OrgsListAdapter(Context context, String[] id, String[] name, String[] email, String[] phone1, String[] phone2, ListView lv, String[] website, BottomSheetBehavior behavior, EditText oName,
                           EditText oEmail, EditText oPhone1, EditText oPhone2, EditText oWebsite) {
        // name backs the ArrayAdapter, so its length sets the row count; every other array must be
        // at least that long.
        super(context, R.layout.users_list_item, R.id.userName, name);
        this.lv = lv;
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.context = context;
        this.website = website;
        this.behavior = behavior;

        this.oName = oName;
        this.oEmail = oEmail;
        this.oPhone1 = oPhone1;
        this.oPhone2 = oPhone2;
        this.oWebsite = oWebsite;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are inflated fresh on each call and convertView is ignored. openDatabase runs for
        // every row, rebuilding the static helper each time.
        final View listItem = inflater.inflate(R.layout.orgs_list_item, parent, false);
        openDatabase();

        final TextView name1 = (TextView) listItem.findViewById(R.id.orgName);
        TextView email1 = (TextView) listItem.findViewById(R.id.org_email);
        TextView phone11 = (TextView) listItem.findViewById(R.id.org_phone1);
        TextView phone21 = (TextView) listItem.findViewById(R.id.org_phone2);
        TextView website1 = (TextView) listItem.findViewById(R.id.org_website);

        Button delete = (Button) listItem.findViewById(R.id.delete);
        Button update = (Button) listItem.findViewById(R.id.update);

        // The builder field ends up holding the one made for the most recent row; showMessage
        // reuses it.
        builder = new AlertDialog.Builder(context);

        name1.setText(name[position]);
        email1.setText(email[position]);
        phone11.setText(phone1[position]);
        phone21.setText(phone2[position]);
        website1.setText(website[position]);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(context).create();
                alertDialog.setTitle("Warning!!...");

                // The message uses the name as currently shown in this row.
                alertDialog.setMessage("By selecting Delete Button, " + name1.getText().toString() + " will be deleted from the System..");

                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                // Only a Delete button is added; dismissing the dialog any other way sends
                // nothing.
                alertDialog.setButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            //Encode the query parameters:
                            String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("delete_organizations", "UTF-8");
                            data += "&" + URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(name[position], "UTF-8");

                            final String addr = Utilities.addr + data;

                            StringRequest stringRequest = new StringRequest(Request.Method.GET, addr,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // Only the exact body "true" counts as success; any
                                            // other body is shown to the user as a toast.
                                            if (response.equals("true")) {
                                                Toast.makeText(context, "Organization has been deleted", Toast.LENGTH_SHORT).show();

                                                // The whole list is fetched again rather than
                                                // removing the row locally.
                                                open_organizations();
                                            } else {
                                                Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
                                }
                            });
                            RequestQueue requestQueue = Utilities.requestQueue(context);
                            requestQueue.add(stringRequest);
                        } catch (Exception e) {
                            Log.e("error Response: ", "make sure you have internet connection");
                            Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                alertDialog.show();
            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Fills the shared fields with this row's values, then opens the sheet for
                // editing.
                oName.setText(name[position]);
                oEmail.setText(email[position]);
                oPhone1.setText(phone1[position]);
                oPhone2.setText(phone2[position]);
                oWebsite.setText(website[position]);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return listItem;
    }

    public void openDatabase() {
        // Version 1 helper: onCreate creates both tables only if they are absent; onUpgrade drops
        // CURENT_USER and then reruns onCreate.
        databaseHelper = new DatabaseManager(context, "db.db", 1) {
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

    private void open_organizations() {
        // Detaching the adapter empties the list while the request runs. It stays empty if the
        // request fails or the JSON cannot be parsed.
        lv.setAdapter(null);
        // The collectors are reset so a reload never appends to an earlier result.
        oid = new String[0];
        oname = new String[0];
        oemail = new String[0];
        ophone1 = new String[0];
        ophone2 = new String[0];
        owebsite = new String[0];

        try {
            //Encode the query parameters:
            String data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("get_organizations", "UTF-8");

            final String addr = Utilities.addr + data;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, addr,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // The body must be a JSON object holding an ORGS array; otherwise
                                // the JSONException branch shows the raw response.
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray jsonArray = jsonObject.getJSONArray("ORGS");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // A malformed entry is skipped with a toast while the loop
                                    // continues; all its fields are read before the first adds(),
                                    // so the arrays stay aligned.
                                    try {
                                        JSONObject jo1 = jsonArray.getJSONObject(i);
                                        // getString throws if a key is missing, sending that entry
                                        // to the catch before any array has grown.
                                        String id1 = jo1.getString("ID"), name1 = jo1.getString("NAME"), email1 = jo1.getString("EMAIL");
                                        String phone11 = jo1.getString("PHONE1"), phone21 = jo1.getString("PHONE2"), website1 = jo1.getString("WEBSITE");

                                        oid = adds(oid, id1);
                                        oname = adds(oname, name1);
                                        oemail = adds(oemail, email1);
                                        ophone1 = adds(ophone1, phone11);
                                        ophone2 = adds(ophone2, phone21);
                                        owebsite = adds(owebsite, website1);

                                    } catch (Exception e) {
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(context, "Json Error" + e, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // The new adapter shares this one's ListView, bottom sheet and
                                // edit fields, so reloaded rows behave the same way.
                                if (oname.length > 0) {
                                    OrgsListAdapter orgsListAdapter = new OrgsListAdapter(context, oid, oname, oemail, ophone1, ophone2, lv, owebsite, behavior, oName, oEmail, oPhone1, oPhone2, oWebsite);
                                    lv.setAdapter(orgsListAdapter);
                                } else {
                                    // Uses the builder from the most recent getView.
                                    showMessage("Ohh Ohh!,", "Nothing to show yet.");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(context, "JSONObject js failed " + response, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_SHORT).show();
                }
            });
            RequestQueue requestQueue = Utilities.requestQueue(context);
            requestQueue.add(stringRequest);

        } catch (Exception e) {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(context, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a copy one slot longer with temp at the end, e.g. ["a","b"] plus "c" gives
     * ["a","b","c"]; str itself is left unchanged. Each call copies the whole array, so loading n
     * entries copies about n²/2 elements.
     */
    public String[] adds(String[] str, String temp) {
        String[] save = new String[(str.length + 1)];
        for (int i = 0; i < str.length; i++) {
            save[i] = str[i];
        }
        save[(save.length - 1)] = temp;
        return save;
    }

    /**
     * Builder.show() creates and shows a new dialog each time, so repeated calls reuse the same
     * builder settings.
     */
    public void showMessage(String title, String message) {
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }
}
