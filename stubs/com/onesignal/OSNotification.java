// Stand-in (not the real OneSignal SDK): a push as OneSignal hands it to the app: title, body, launch URL
// and the additional data, read from OneSignal's payload JSON ("title", "alert", "launchURL"/"u",
// "additionalData"/"a", "androidNotificationId").
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    private final JSONObject payload;

    public OSNotification(JSONObject payload) {
        this.payload = payload;
    }

    public String getNotificationId() {
        return payload.optString("notificationId", null);
    }

    public int getAndroidNotificationId() {
        return payload.optInt("androidNotificationId");
    }

    public String getTitle() {
        return payload.optString("title", null);
    }

    public String getBody() {
        return payload.optString("alert", payload.optString("body", null));
    }

    public String getLaunchURL() {
        return payload.optString("launchURL", payload.optString("u", null));
    }

    public JSONObject getAdditionalData() {
        JSONObject data = payload.optJSONObject("additionalData");
        return data != null ? data : payload.optJSONObject("a");
    }

    public JSONObject toJSONObject() {
        return payload;
    }
}
