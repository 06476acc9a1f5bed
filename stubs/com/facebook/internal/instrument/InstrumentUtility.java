// Stand-in (not the real Facebook SDK): where the SDK keeps its error reports (<cache dir>/instrument) and
// how it sends them (a Graph request to <app id>/instruments, which has no server here; see GraphRequest).
package com.facebook.internal.instrument;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public final class InstrumentUtility {

    public static final String ERROR_REPORT_PREFIX = "error_log_";

    private InstrumentUtility() {
    }

    public static File getInstrumentReportDir() {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), "instrument");
        return dir.exists() || dir.mkdirs() ? dir : null;
    }

    public static void sendReports(String key, JSONArray reports, GraphRequest.Callback callback) {
        if (reports.length() == 0) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(key, reports.toString());
        } catch (JSONException e) {
            return;
        }
        GraphRequest.newPostRequest(null, "instruments", params, callback).executeAsync();
    }
}
