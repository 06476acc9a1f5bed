/*
 * Collects saved error report files from the instrument report directory, keeps those whose report
 * is valid, sorts them and posts up to 1000 of them in one batch through
 * InstrumentUtility.sendReports under the "error_reports" key. uploadIfEnabled runs the upload
 * only when the SDK's auto-log setting is on, and uploadReports also stops when data processing is
 * restricted. The reports are cleared only once the server answers with "success": true. An error
 * response, or a response that cannot be read, leaves the files in place for a later run.
 */
package app.reports;

import com.facebook.internal.Utility;

import com.facebook.internal.instrument.InstrumentUtility;

import kotlin.collections.CollectionsKt;

import com.facebook.internal.instrument.errorreport.ErrorReportData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import kotlin.text.Regex;

public final class ErrorReportUploader {

    public static final ErrorReportUploader INSTANCE = new ErrorReportUploader();

    private ErrorReportUploader() {
    }

    public static final void uploadIfEnabled() {
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            uploadReports();
        }
    }

    /**
     * Returns an empty array when there is no report directory; otherwise it lists only the names
     * that ReportFileFilter accepts.
     */
    public static final File[] listReportFiles() {
        File file = InstrumentUtility.getInstrumentReportDir();
        if (file == null) {
            return new File[0];
        }

        File[] files = file.listFiles(ReportFileFilter.INSTANCE);
        // File.listFiles returns null when the path is not a directory or cannot be read, and this
        // check then throws instead of passing null on.
        Intrinsics.checkNotNullExpressionValue(files, "reportDir.listFiles { di…OR_REPORT_PREFIX)))\n    }");
        return files;
    }

    /**
     * Any exception from building the report or from save() is caught and dropped, so callers never
     * see it.
     */
    public static final void sendReport(String fileName) {
        try {
            new ErrorReportData(fileName).save();
        } catch (Exception e) {
        }
    }

    public static final void uploadReports() {
        if (Utility.isDataProcessingRestricted()) {
            return;
        }

        File[] files = listReportFiles();
        ArrayList<ErrorReportData> reports = new ArrayList<>();

        for (File file : files) {
            ErrorReportData errorReport = new ErrorReportData(file);
            // Only files whose report returns true from isValid() are sorted and sent.
            if (errorReport.isValid()) {
                reports.add(errorReport);
            }
        }

        // The order comes from ErrorReportData.compareTo, and that order decides which reports
        // fall inside the 1000 cap below.
        CollectionsKt.sortWith(reports, ReportComparator.INSTANCE);

        JSONArray payload = new JSONArray();
        int index = 0;
        // Caps the batch: with 1200 valid reports, indexes 0 to 999 of the sorted list go into the
        // payload and the loop stops.
        while (index < reports.size() && index < 1000) {
            payload.put(reports.get(index));
            index++;
        }

        InstrumentUtility.sendReports("error_reports", payload, new GraphRequest.Callback() {
            @Override
            public final void onCompleted(GraphResponse response) {
                Intrinsics.checkNotNullParameter(response, "response");

                // A transport or server error skips clearing, so the reports stay on disk.
                if (response.getError() != null) {
                    return;
                }

                try {
                    JSONObject json = response.getJSONObject();

                    if (json != null) {
                        // getBoolean throws JSONException when the key is missing or is not a
                        // boolean; that is caught below and nothing is cleared.
                        boolean success = json.getBoolean("success");

                        if (success) {
                            // Walks the reports list built above and calls clear() on each entry.
                            Iterator iterator = reports.iterator();

                            while (iterator.hasNext()) {
                                ((ErrorReportData) iterator.next()).clear();
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    private static final class ReportComparator<T> implements Comparator<ErrorReportData> {

        public static final ReportComparator INSTANCE = new ReportComparator<>();

        ReportComparator() {
        }

        @Override
        public final int compare(ErrorReportData first, ErrorReportData second) {
            Intrinsics.checkNotNullExpressionValue(second, "o2");
            // Delegates to ErrorReportData.compareTo.
            return first.compareTo(second);
        }
    }

    private static final class ReportFileFilter implements FilenameFilter {

        public static final ReportFileFilter INSTANCE = new ReportFileFilter();

        ReportFileFilter() {
        }

        @Override
        public final boolean accept(File file, String name) {
            Intrinsics.checkNotNullExpressionValue(name, "name");
            StringCompanionObject strings = StringCompanionObject.INSTANCE;
            // Builds the pattern ^error_log_[0-9]+.json$ on every call: "error_log_17.json"
            // matches, while "error_log_.json" fails because it needs at least one digit.
            String pattern = String.format("^%s[0-9]+.json$", Arrays.copyOf(new Object[]{"error_log_"}, 1));
            Intrinsics.checkNotNullExpressionValue(pattern, "java.lang.String.format(format, *args)");
            return new Regex(pattern).matches(name);
        }
    }
}
