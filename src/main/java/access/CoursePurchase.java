/*
 * Immutable value holder for one course access. The constructor sets every field once, and each
 * getter returns one field unchanged. No field is checked, so the codes and times are exactly what
 * the caller passed.
 */
package access;

/**
 * A course access as the server keeps it (a purchase document of the user): course, SKU, access
 * type, purchase status, period in months, auto-renewing, start and end date, auto-resume time.
 */
public class CoursePurchase {

    private final int courseId;
    private final String sku;
    private final int accessType;
    private final int purchaseStatus;
    private final int period;
    private final boolean autoRenewing;
    /**
     * The three times are stored as given. Nothing here checks that the start comes before the
     * end.
     */
    private final long startDate;
    private final long endDate;
    private final long autoResume;

    /**
     * courseId, accessType, purchaseStatus and period are all ints. Passing them in the wrong
     * order still compiles and silently mixes up the fields.
     */
    public CoursePurchase(int courseId, String sku, int accessType, int purchaseStatus, int period, boolean autoRenewing,
                          long startDate, long endDate, long autoResume) {
        this.courseId = courseId;
        this.sku = sku;
        this.accessType = accessType;
        this.purchaseStatus = purchaseStatus;
        this.period = period;
        this.autoRenewing = autoRenewing;
        this.startDate = startDate;
        this.endDate = endDate;
        this.autoResume = autoResume;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getSku() {
        return sku;
    }

    public int getAccessType() {
        return accessType;
    }

    public int getPurchaseStatus() {
        return purchaseStatus;
    }

    public int getPeriod() {
        return period;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public long getAutoResume() {
        return autoResume;
    }
}
