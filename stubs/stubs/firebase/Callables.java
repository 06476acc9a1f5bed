// Stand-in internals (not a library class): the work of the app's Firebase callable functions, done on this
// machine for com.google.firebase.functions.HttpsCallableReference.
//
// - PROMOCODE_activate, IN_GAME_PURCHASE, RESTORE_PURCHASE, purchaseNotificationClientAndroid_V3,
//   notificationClientFlower, notificationClientPromocode would grant access, hints, flowers or purchases: like a
//   billing stand-in that answers unpaid, they refuse (the call fails with PERMISSION_DENIED).
// - REPORT_nps_report, REPORT_reportmistake and Payment_Fail keep the report in the Firestore stand-in, as a new
//   document of functions/<name>/calls with the request's fields and the time received; they answer
//   {success: true, id: <document id>}.
// - Any other name fails with NOT_FOUND.
package stubs.firebase;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Callables {

    private Callables() {
    }

    /** Runs a callable; its answer is what HttpsCallableResult.getData() gives. */
    public static Object call(String name, Object data) throws Exception {
        Map<String, Object> request = new LinkedHashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                request.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        switch (name) {
            case "PROMOCODE_activate":
            case "IN_GAME_PURCHASE":
            case "RESTORE_PURCHASE":
            case "purchaseNotificationClientAndroid_V3":
            case "notificationClientFlower":
            case "notificationClientPromocode":
                throw new Exception("PERMISSION_DENIED: " + name + " is refused by the stand-in (nothing is granted or bought)");
            case "REPORT_nps_report":
            case "REPORT_reportmistake":
            case "Payment_Fail":
                return keep(name, request);
            default:
                throw new Exception("NOT_FOUND: no callable function " + name);
        }
    }

    private static Map<String, Object> keep(String name, Map<String, Object> request) {
        request.put("received", FieldValue.serverTimestamp());
        DocumentReference report = FirebaseFirestore.getInstance().collection("functions/" + name + "/calls").document();
        report.set(request);
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", true);
        answer.put("id", report.getId());
        return answer;
    }
}
