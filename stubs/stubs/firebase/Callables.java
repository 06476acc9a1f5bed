// Stand-in internals (not a library class): the work of the app's Firebase callable functions, done on this
// machine for com.google.firebase.functions.HttpsCallableReference.
//
// - PROMOCODE_activate, IN_GAME_PURCHASE, RESTORE_PURCHASE, purchaseNotificationClientAndroid_V3,
//   notificationClientFlower, notificationClientPromocode would grant access, hints, flowers or purchases: like a
//   billing stand-in that answers unpaid, they refuse (the call fails with PERMISSION_DENIED).
// - REPORT_nps_report, REPORT_reportmistake and Payment_Fail keep the report in the Firestore stand-in, as a new
//   document of functions/<name>/calls with the request's fields and the time received; they answer
//   {success: true, id: <document id>} (with the caller's uid when someone is signed in).
// - EMAIL_get_provider asks the sign-in stand-in (FirebaseAuth) which providers the address signed up with and
//   answers {data: n}: 1 password, 3 Google, 4 Facebook, 5 Twitter, 6 GitHub, 7 Apple, 8 Yahoo, 9 Microsoft,
//   0 no account.
// - referallink records that the signed-in user came through the invitation of referralUserId (a user document
//   id): the referrer's count v1/users/<referrer>/cg/rf/rt in the Realtime Database stand-in goes up by one, the
//   referral is kept in functions/referallink/referred/<user document id> and the answer is
//   {reward: rewardAmount}. A user's own link answers {error: {code: 1}}, a second referral {error: {code: 3}}.
// - Any other name fails with NOT_FOUND.
package stubs.firebase;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
            case "EMAIL_get_provider":
                return provider(String.valueOf(request.get("email")));
            case "referallink":
                return referral(String.valueOf(request.get("referralUserId")), request.get("rewardAmount"));
            default:
                throw new Exception("NOT_FOUND: no callable function " + name);
        }
    }

    private static Map<String, Object> keep(String name, Map<String, Object> request) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            request.put("uid", user.getUid());
        }
        request.put("received", FieldValue.serverTimestamp());
        DocumentReference report = FirebaseFirestore.getInstance().collection("functions/" + name + "/calls").document();
        report.set(request);
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", true);
        answer.put("id", report.getId());
        return answer;
    }

    private static Map<String, Object> provider(String email) throws Exception {
        List<String> providers = Arrays.asList("password", "", "google.com", "facebook.com", "twitter.com", "github.com",
                "apple.com", "yahoo.com", "microsoft.com");
        int found = 0;
        for (String method : result(FirebaseAuth.getInstance().fetchSignInMethodsForEmail(email)).getSignInMethods()) {
            if (found == 0 && providers.contains(method)) {
                found = providers.indexOf(method) + 1;
            }
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("data", found);
        return answer;
    }

    private static Map<String, Object> referral(String referrer, Object reward) throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            throw new Exception("UNAUTHENTICATED: referallink needs a signed-in user");
        }
        String me = documentId(user.getUid());
        DocumentReference record = FirebaseFirestore.getInstance().collection("functions/referallink/referred").document(me);
        Map<String, Object> answer = new HashMap<>();
        if (referrer.isEmpty() || referrer.equals("null") || referrer.equals(me)) {
            answer.put("error", error(1));
        } else if (result(record.get()).exists()) {
            answer.put("error", error(3));
        } else {
            Map<String, Object> referral = new HashMap<>();
            referral.put("referrer", referrer);
            referral.put("reward", reward);
            referral.put("received", FieldValue.serverTimestamp());
            record.set(referral);
            FirebaseDatabase.getInstance().getReference("v1/users").child(referrer).child("cg/rf/rt").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData count) {
                    Object value = count.getValue();
                    count.setValue(value instanceof Number ? ((Number) value).longValue() + 1 : 1);
                    return Transaction.success(count);
                }

                @Override
                public void onComplete(DatabaseError error, boolean committed, DataSnapshot data) {
                }
            });
            answer.put("reward", reward);
        }
        return answer;
    }

    private static Map<String, Object> error(int code) {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        return error;
    }

    /** The app's user document id: the uid with the characters that database keys refuse replaced. */
    public static String documentId(String uid) {
        return uid.trim().replace(".", "-").replace("#", "*").replace("$", "~").replace("[", "<").replace("]", ">");
    }

    /** The result of a Task of the sign-in or Firestore stand-in, which are done when returned. */
    private static <T> T result(Task<T> task) throws Exception {
        if (!task.isComplete()) {
            throw new Exception("DEADLINE_EXCEEDED: no answer");
        }
        if (!task.isSuccessful()) {
            throw task.getException();
        }
        return task.getResult();
    }
}
