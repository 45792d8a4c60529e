package com.telnezo.peele;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Where the app's server is. The setting "peele.server" (a system property) points it elsewhere,
 * e.g. -Dpeele.server=http://127.0.0.1:18080/ for the stand-in in stubs/.
 */
public class Utilities {

    public static final String host = System.getProperty("peele.server", "https://dashboard.backend.example/app/");

    public static final String addr = host + "api.php?";
    public static final String img_url = host + "images/";
    public static final String audio_url = host + "audio/";
    public static final String SERVER_URL = host + "upload.php";

    private static RequestQueue requestQueue;

    /** The app's one request queue: a queue per request would start threads that never stop. */
    public static synchronized RequestQueue requestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
