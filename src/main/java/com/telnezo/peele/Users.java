/*
 * Shows one of five server-backed lists, chosen by the "subject" string in the launching intent,
 * and lets the user edit an organization through a bottom-sheet form. onCreate reads the subject,
 * uses it as the title and calls one loader. Each loader appends URL-encoded query pairs to
 * Utilities.addr and queues a Volley GET. Its response callback parses a JSON array into parallel
 * String fields, growing them one row at a time with adds. If any row parsed, it hands them to an
 * adapter on the users_list ListView; otherwise a dialog says there is nothing to show. The update
 * button posts the form fields, the same EditTexts that go to the organizations adapter.
 */
package com.telnezo.peele;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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

public class Users extends AppCompatActivity {

    /**
     * Holds the "subject" extra. It picks the loader in onCreate and is also handed to the user
     * and peer adapters.
     */
    String externalVal;
    ListView lv;
    AlertDialog.Builder builder;
    /**
     * Controls the bottom sheet that holds the organization form. It is passed to OrgsListAdapter
     * along with the form fields.
     */
    private BottomSheetBehavior behavior;

    /**
     * Parallel arrays: index i in each array of a group belongs to the same row. They start empty
     * so adds can append to them. img1, name, email and phone are shared by the doctor/admin
     * loader and the peer loader. prevlege is filled only for peers, the o-prefixed arrays for
     * organizations, and myhospitals for hospitals.
     */
    String[] img1 = {}, name = {}, email = {}, phone = {}, prevlege = {}, oid = {}, oname = {}, oemail = {}, ophone1 = {}, ophone2 = {}, owebsite = {}, myhospitals={};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry a "subject" string extra. With no extras, or no such
        // key, the equals checks below fail with a NullPointerException.
        externalVal = extras.getString("subject");

        setTitle(externalVal);
        builder = new AlertDialog.Builder(this);

        // BottomSheetBehavior.from needs design_bottom_sheet to be a child of a CoordinatorLayout;
        // otherwise it throws IllegalArgumentException.
        behavior = BottomSheetBehavior.from(findViewById(R.id.design_bottom_sheet));

        // The form starts collapsed. The callback below leaves state changes and slides to the
        // behavior's defaults.
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // Found once and kept final so the click listener, the organizations adapter and the
        // update callbacks all use the same field instances.
        final EditText oName = (EditText) findViewById(R.id.oName);
        final EditText oEmail = (EditText) findViewById(R.id.oEmail);
        final EditText oPhone1 = (EditText) findViewById(R.id.oPhone1);
        final EditText oPhone2 = (EditText) findViewById(R.id.oPhone2);
        final EditText oWebsite = (EditText) findViewById(R.id.oWebsite);
        final EditText oPassword = (EditText) findViewById(R.id.oPassword);
        Button updateOrganization = (Button) findViewById(R.id.updateOrganization);

        // Matching is exact, trailing full stop included. "My Doctors" without the dot falls
        // through to the "Wrong Action" toast and leaves the list empty. Doctors and
        // administrators share one loader and differ only in the request value.
        if (externalVal.equals("My Doctors.")) {
            open_admin_and_doctors("Doctor");
        } else if (externalVal.equals("My Peer Educators.")) {
            open_peer_educators();
        } else if (externalVal.equals("My Administrators.")) {
            open_admin_and_doctors("Admin");
        } else if (externalVal.equals("My Organizations.")) {
            open_organizations(oName, oEmail, oPhone1, oPhone2, oWebsite);
        } else if (externalVal.equals("My Hospitals.")) {
            open_hospitals();
        } else {
            Toast.makeText(Users.this, "Wrong Action", Toast.LENGTH_SHORT).show();
        }

        // Wired whatever the subject is, so the button posts the form from any of the five
        // screens.
        updateOrganization.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                updateOrganization(oName, oEmail, oPhone1, oPhone2, oWebsite, oPassword);
            }
        });
    }

    /**
     * Fetches hospital names with action=get_hospitals. It expects a JSON object whose HOSPITALS
     * array holds objects that each have a HOSPITAL string.
     */
    private void open_hospitals() {
        // Reset so that calling this again rebuilds the list instead of appending to earlier
        // names.
        myhospitals = new String[]{};

        try {
            //String encoded parameters
            String text = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("get_hospitals", "UTF-8");

            // The encoded pair is appended to Utilities.addr with nothing in between, so whatever
            // separator comes before the query has to be part of addr itself.
            String url = Utilities.addr + text;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Volley delivers this callback on the main thread, which is why
                                // it can show toasts and set adapters directly.
                                JSONObject jsonObject = new JSONObject(response);

                                JSONArray jsonArray = jsonObject.getJSONArray("HOSPITALS");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each row has its own try, so one bad row is skipped with a
                                    // toast and the rest still load. With three rows and the
                                    // second lacking HOSPITAL, myhospitals ends with two names.
                                    try {
                                        //read the json objects and add them to an array of strings
                                        JSONObject jo = jsonArray.getJSONObject(i);
                                        myhospitals = adds(myhospitals, (jo.getString("HOSPITAL")));
                                    } catch (Exception ae) {
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(Users.this, "Json Error" + ae, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Zero rows, or all rows failing, leads to the dialog instead of
                                // an adapter.
                                if (myhospitals.length > 0) {
                                    lv = (ListView) findViewById(R.id.users_list);
                                    HospitalsListAdapter hospitalsListAdapter = new HospitalsListAdapter(Users.this, myhospitals, lv);
                                    lv.setAdapter(hospitalsListAdapter);
                                } else {
                                    showMessage("Ohh Ohh!,", "Nothing to show yet.");
                                }

                            } catch (JSONException e) {
                                // Reached when the reply is not a JSON object or has no HOSPITALS
                                // array; the raw reply is shown in the toast.
                                e.printStackTrace();
                                Toast.makeText(Users.this, "JSONObject js failed "+response, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Covers transport and HTTP failures after the request was queued.
                            Toast.makeText(Users.this, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    });

            //instantiate the RequestQueue
            RequestQueue requestQueue = Utilities.requestQueue(Users.this);
            // The request runs asynchronously, so this method returns before any list appears.
            requestQueue.add(stringRequest);

        } catch (Exception exception) {
            // Reached only if encoding or queuing throws. Network failures after queuing go to the
            // error listener instead.
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(Users.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the form as action=update_organizations. A name is required; every other field is
     * optional.
     */
    private void updateOrganization(final EditText oName, final EditText oEmail, final EditText oPhone1, final EditText oPhone2, final EditText oWebsite, EditText oPassword) {
        final String orgName = oName.getText().toString();
        String orgEmail = oEmail.getText().toString();
        String orgPhone1 = oPhone1.getText().toString();
        String orgPhone2 = oPhone2.getText().toString();
        String orgWebsite = oWebsite.getText().toString();
        String orgPassword = oPassword.getText().toString();

        if (orgName == null || orgName.isEmpty()) {
            // With an empty name the field shows an error and no request is sent.
            oName.setError("Name Is Required");
        } else {
            // An empty optional field is still sent as an empty value such as "email=", so the
            // body always carries all six keys.
            if (orgEmail == null || orgEmail.isEmpty())
                orgEmail = "";
            if (orgPhone1 == null || orgPhone1.isEmpty())
                orgPhone1 = "";
            if (orgPhone2 == null || orgPhone2.isEmpty())
                orgPhone2 = "";
            if (orgWebsite == null || orgWebsite.isEmpty())
                orgWebsite = "";
            if (orgPassword == null || orgPassword.isEmpty())
                orgPassword = "";

            try {
                //String encoded parameters
                String text = URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(orgName, "UTF-8");
                text += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(orgEmail, "UTF-8");
                text += "&" + URLEncoder.encode("phone1", "UTF-8") + "=" + URLEncoder.encode(orgPhone1, "UTF-8");
                text += "&" + URLEncoder.encode("phone2", "UTF-8") + "=" + URLEncoder.encode(orgPhone2, "UTF-8");
                text += "&" + URLEncoder.encode("website", "UTF-8") + "=" + URLEncoder.encode(orgWebsite, "UTF-8");
                text += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(orgPassword, "UTF-8");
                // The fields, password too, go in the POST body, not the URL that logs keep.
                final String body = text;

                // Only the action goes in the URL query; the fields travel in the body built
                // above.
                String url = Utilities.addr + URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("update_organizations", "UTF-8");
                //instantiate the RequestQueue
                RequestQueue requestQueue = Utilities.requestQueue(this);
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e("Response: ", "Message: " + response);
                                // The raw reply is always toasted first; the checks below add a
                                // second message only for "true" or "exist".
                                Toast.makeText(Users.this, response, Toast.LENGTH_SHORT).show();
                                // Exact string match. "true" confirms the update and clears five
                                // of the fields, "exist" reports failure, and any other reply gets
                                // only the raw toast above.
                                if (response.equals("true")) {
                                    Toast.makeText(Users.this, orgName + " has been updated", Toast.LENGTH_SHORT).show();
                                    oName.setText("");
                                    oEmail.setText("");
                                    oPhone1.setText("");
                                    oPhone2.setText("");
                                    oWebsite.setText("");
                                } else if (response.equals("exist")) {
                                    Toast.makeText(Users.this, orgName + " update failed.", Toast.LENGTH_SHORT).show();
                                }

                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("error Response: ", error.toString());
                                // orgName is final so both callbacks can name the organization in
                                // their messages.
                                Toast.makeText(Users.this, "Connection Error, " + orgName + " was not updated", Toast.LENGTH_SHORT).show();
                            }
                        }) {
                    @Override
                    public byte[] getBody() {
                        return body.getBytes();
                    }
                };

                requestQueue.add(stringRequest);

            } catch (Exception exception) {
                // Setup failures here are only logged, with no toast, so the user sees no response
                // to the tap.
                Log.e("error Response: ", "make sure you have internet connection");
            }
        }
    }

    /**
     * Loads organizations with action=get_organizations into six parallel arrays. The adapter it
     * builds gets the rows, the bottom-sheet behavior and the form fields.
     */
    private void open_organizations(final EditText oName, final EditText oEmail, final EditText oPhone1, final EditText oPhone2, final EditText oWebsite) {
        // All six arrays are reset together so their lengths stay equal if the list is loaded
        // again.
        oid = new String[]{};
        oname = new String[]{};
        oemail = new String[]{};
        ophone1 = new String[]{};
        ophone2 = new String[]{};
        owebsite = new String[]{};

        try {
            //String encoded parameters
            String text = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("get_organizations", "UTF-8");

            String url = Utilities.addr + text;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray jsonArray = jsonObject.getJSONArray("ORGS");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject jo = jsonArray.getJSONObject(i);
                                        // All six keys are read before any append. A row missing,
                                        // say, WEBSITE throws before any array grows, so the
                                        // arrays keep equal lengths and index i still means the
                                        // same organization everywhere.
                                        String id = jo.getString("ID"), orgName = jo.getString("NAME"), orgEmail = jo.getString("EMAIL");
                                        String orgPhone1 = jo.getString("PHONE1"), orgPhone2 = jo.getString("PHONE2"), orgWebsite = jo.getString("WEBSITE");
                                        oid = adds(oid, (id));
                                        oname = adds(oname, (orgName));
                                        oemail = adds(oemail, (orgEmail));
                                        ophone1 = adds(ophone1, (orgPhone1));
                                        ophone2 = adds(ophone2, (orgPhone2));
                                        owebsite = adds(owebsite, (orgWebsite));
                                    } catch (Exception ae) {
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(Users.this, "Json Error" + ae, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // oname's length stands for all six arrays, since they grow
                                // together.
                                if (oname.length > 0) {
                                    lv = (ListView) findViewById(R.id.users_list);
                                    OrgsListAdapter orgsListAdapter = new OrgsListAdapter(Users.this, oid, oname, oemail, ophone1, ophone2, lv, owebsite, behavior, oName, oEmail, oPhone1, oPhone2, oWebsite);
                                    lv.setAdapter(orgsListAdapter);
                                } else {
                                    showMessage("Ohh Ohh!,", "Nothing to show yet.");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(Users.this, "JSONObject js failed "+response, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(Users.this, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    });

            //instantiate the RequestQueue
            RequestQueue requestQueue = Utilities.requestQueue(Users.this);
            requestQueue.add(stringRequest);

        } catch (Exception exception) {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(Users.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * stringDoctor is sent as the request value, "Doctor" or "Admin" from onCreate. The reply's
     * USERS array fills the shared img1, name, email and phone arrays.
     */
    private void open_admin_and_doctors(String stringDoctor) {

        // The arrays are not reset here; they are still empty from their field initializers
        // because onCreate runs only one loader.
        try {
            //String encoded parameters
            String text = URLEncoder.encode("request", "UTF-8") + "=" + URLEncoder.encode(stringDoctor, "UTF-8");
            text += "&" + URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("get_admin_and_doctors", "UTF-8");
            String url = Utilities.addr + text;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray jsonArray = jsonObject.getJSONArray("USERS");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject jo = jsonArray.getJSONObject(i);
                                        // All four values are read before appending, so a row
                                        // missing PHONE changes no array and the four stay
                                        // aligned.
                                        String userImg = jo.getString("BITMAP"), userName = jo.getString("NAME"), userEmail = jo.getString("EMAIL"), userPhone = jo.getString("PHONE");
                                        img1 = adds(img1, (userImg));
                                        name = adds(name, (userName));
                                        email = adds(email, (userEmail));
                                        phone = adds(phone, (userPhone));
                                    } catch (Exception ae) {
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(Users.this, "Json Error" + ae, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                if (name.length > 0) {
                                    lv = (ListView) findViewById(R.id.users_list);
                                    // externalVal goes to the adapter alongside the rows, so it
                                    // knows which subject it is listing.
                                    UsersListAdapter usersListAdapter = new UsersListAdapter(Users.this, img1, name, email, phone, externalVal, lv);
                                    lv.setAdapter(usersListAdapter);
                                } else {
                                    showMessage("Ohh Ohh!,", "Nothing to show yet.");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(Users.this, "JSONObject js failed "+response, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(Users.this, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    });

            //instantiate the RequestQueue
            RequestQueue requestQueue = Utilities.requestQueue(Users.this);
            requestQueue.add(stringRequest);

        } catch (Exception exception) {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(Users.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Like the doctor/admin loader, but with action=get_peer_educators and a fifth per-row value,
     * stored in prevlege.
     */
    private void open_peer_educators() {

        try {
            //String encoded parameters
            String text = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode("get_peer_educators", "UTF-8");
            String url = Utilities.addr + text;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray jsonArray = jsonObject.getJSONArray("USERS");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject jo = jsonArray.getJSONObject(i);
                                        String userImg = jo.getString("BITMAP"), userName = jo.getString("NAME"), userEmail = jo.getString("EMAIL"), userPhone = jo.getString("PHONE");
                                        // The key is spelled PREVLAGE in the reply, unlike the
                                        // prevlege field. It is read with the other four before
                                        // any append, keeping all five arrays aligned.
                                        String userPrevlege = jo.getString("PREVLAGE");
                                        img1 = adds(img1, (userImg));
                                        name = adds(name, (userName));
                                        email = adds(email, (userEmail));
                                        phone = adds(phone, (userPhone));
                                        prevlege = adds(prevlege, (userPrevlege));
                                    } catch (Exception ae) {
                                        Log.e("net: ", "Not working");
                                        Toast.makeText(Users.this, "Json Error" + ae, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                if (name.length > 0) {
                                    lv = (ListView) findViewById(R.id.users_list);
                                    // Unlike UsersListAdapter, this adapter also receives the
                                    // prevlege array.
                                    PeersListAdapter peersListAdapter = new PeersListAdapter(Users.this, img1, name, email, phone, prevlege, externalVal, lv);
                                    lv.setAdapter(peersListAdapter);
                                } else {
                                    showMessage("Ohh Ohh!,", "Nothing to show yet.");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(Users.this, "JSONObject js failed "+response, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(Users.this, "Connection Error", Toast.LENGTH_SHORT).show();
                        }
                    });

            //instantiate the RequestQueue
            RequestQueue requestQueue = Utilities.requestQueue(Users.this);
            requestQueue.add(stringRequest);

        } catch (Exception exception) {
            Log.e("error Response: ", "make sure you have internet connection");
            Toast.makeText(Users.this, "make sure you have internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a new array one longer than list, with item last; list itself is left unchanged.
     * Adding "c" to {"a","b"} gives {"a","b","c"}. Each call copies every existing element, so
     * building n rows costs n(n-1)/2 copies in all. A null list throws a NullPointerException.
     */
    public String[] adds(String[] list, String item) {
        //create an array with length 1 larger than the list array to be returned
        String[] newArray = new String[list.length + 1];
        //loop through each array element in list, adding each element to the new array
        for (int i = 0; i < list.length; i++) {
            newArray[i] = list[i];
        }
        //add custom item to the end of your new array.
        newArray[newArray.length - 1] = item;
        // Callers must store the returned array, as the loaders do, because the argument array
        // never grows.
        return newArray;
    }

    /**
     * Reuses the single builder created in onCreate, overwriting its title and message each time.
     * Builder.show creates and shows a new dialog on every call, which back or an outside tap can
     * dismiss.
     */
    public void showMessage(String title, String Message) {

        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.show();
    }
}
