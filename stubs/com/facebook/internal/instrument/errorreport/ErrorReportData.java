// Stand-in (not the real Facebook SDK): one error report of the SDK, kept as a JSON file
// error_log_<timestamp>.json ({"error_message", "timestamp"}) in the instrument folder.
package com.facebook.internal.instrument.errorreport;

import com.facebook.internal.instrument.InstrumentUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ErrorReportData {

    private final String filename;
    private String errorMessage;
    private Long timestamp;

    public ErrorReportData(String message) {
        this.timestamp = System.currentTimeMillis() / 1000;
        this.errorMessage = message;
        this.filename = InstrumentUtility.ERROR_REPORT_PREFIX + timestamp + ".json";
    }

    public ErrorReportData(File file) {
        this.filename = file.getName();
        try {
            JSONObject object = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            this.timestamp = object.optLong("timestamp", 0L);
            this.errorMessage = object.optString("error_message", null);
        } catch (IOException | JSONException e) {
            this.timestamp = null;
            this.errorMessage = null;
        }
    }

    public boolean isValid() {
        return errorMessage != null && timestamp != null;
    }

    public int compareTo(ErrorReportData other) {
        Long otherTimestamp = other.timestamp;
        if (timestamp == null) {
            return -1;
        }
        if (otherTimestamp == null) {
            return 1;
        }
        return otherTimestamp.compareTo(timestamp);
    }

    public void save() {
        File dir = InstrumentUtility.getInstrumentReportDir();
        if (!isValid() || dir == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, filename))) {
            out.write(toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A report that cannot be written is dropped.
        }
    }

    public void clear() {
        File dir = InstrumentUtility.getInstrumentReportDir();
        if (dir != null) {
            new File(dir, filename).delete();
        }
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("error_message", errorMessage);
            object.put("timestamp", timestamp);
        } catch (JSONException e) {
            return "";
        }
        return object.toString();
    }
}
