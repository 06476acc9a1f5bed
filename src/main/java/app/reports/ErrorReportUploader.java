package app.reports;

import app.cache.a0_2;

import e6.f_2;

import gp.n_2;

import app.reports.a_2;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import n5.m_2;
import n5.p_2;
import n5.s_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rp.j_2;
import rp.w_2;

import wp.e_2;

public final class ErrorReportUploader {

    public static final ErrorReportUploader INSTANCE = new ErrorReportUploader();

    private ErrorReportUploader() {
    }

    public static final void uploadIfEnabled() {
        if (m_2.i()) {
            uploadReports();
        }
    }

    public static final File[] listReportFiles() {
        File file = f_2.c();
        // A null directory gives an empty array instead of null, so callers can loop without
        // checking.
        if (file == null) {
            return new File[0];
        }

        File[] files = file.listFiles(ReportFileFilter.INSTANCE);
        j_2.d(files, "reportDir.listFiles { di…OR_REPORT_PREFIX)))\n    }");
        return files;
    }

    /**
     * Any exception from building the report or from e() is caught and dropped, so callers never
     * see it.
     */
    public static final void sendReport(String fileName) {
        try {
            new a_2(fileName).e();
        } catch (Exception e) {
        }
    }

    public static final void uploadReports() {
        if (a0_2.N()) {
            return;
        }

        File[] files = listReportFiles();
        ArrayList<a_2> reports = new ArrayList<>();

        for (File file : files) {
            a_2 errorReport = new a_2(file);
            // Only files whose report returns true from d() are sorted and sent.
            if (errorReport.d()) {
                reports.add(errorReport);
            }
        }

        n_2.r(reports, ReportComparator.INSTANCE);

        JSONArray payload = new JSONArray();
        int index = 0;
        // At most 1000 reports go into one payload. Because this comes after the sort, the
        // comparator decides which reports are included.
        while (index < reports.size() && index < 1000) {
            payload.put(reports.get(index));
            index++;
        }

        f_2.i("error_reports", payload, new p_2.b_2() {
            @Override
            public final void b(s_2 response) {
                j_2.e(response, "response");

                if (response.b() != null) {
                    return;
                }

                try {
                    JSONObject json = response.d();

                    if (json != null) {
                        boolean success = json.getBoolean("success");

                        if (success) {
                            Iterator iterator = reports.iterator();

                            while (iterator.hasNext()) {
                                ((a_2) iterator.next()).a();
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    private static final class ReportComparator<T> implements Comparator<a_2> {

        public static final ReportComparator INSTANCE = new ReportComparator<>();

        ReportComparator() {
        }

        @Override
        public final int compare(a_2 first, a_2 second) {
            j_2.d(second, "o2");
            return first.b(second);
        }
    }

    private static final class ReportFileFilter implements FilenameFilter {

        public static final ReportFileFilter INSTANCE = new ReportFileFilter();

        ReportFileFilter() {
        }

        @Override
        public final boolean accept(File file, String name) {
            j_2.d(name, "name");
            w_2 strings = w_2.a;
            // The format yields "^error_log_[0-9]+.json$". At least one digit is needed, so
            // error_log_7.json is accepted and error_log_.json is not.
            String pattern = String.format("^%s[0-9]+.json$", Arrays.copyOf(new Object[]{"error_log_"}, 1));
            j_2.d(pattern, "java.lang.String.format(format, *args)");
            return new e_2(pattern).a(name);
        }
    }
}
