package verification;

import com.android.billingclient.api.PurchaseHistoryRecord;

/**
 * A purchase that PurchaseVerifier found genuine: its history record.
 */
public class SkuInfo {

    public final Entry entry;

    public SkuInfo(PurchaseHistoryRecord record) {
        entry = new Entry(record);
    }

    public static class Entry {
        public final PurchaseHistoryRecord record;

        public Entry(PurchaseHistoryRecord record) {
            this.record = record;
        }
    }
}
