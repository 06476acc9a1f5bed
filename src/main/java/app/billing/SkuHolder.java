/*
 * Carries one billing product entry as public fields with matching getters. Its two constructors
 * fill separate groups of fields: one sets only a list position and a quantity, and the other sets
 * the store SkuDetails, a title, a length in months and a trial length in days. Fields a
 * constructor leaves out keep Java defaults, so callers must know which form they hold.
 */
package app.billing;

import com.android.billingclient.api.SkuDetails;

//------------------------------------------------------------------------------------------------
public class SkuHolder
{
    public String title;
    public int position;
    public int quantity;
    public int durationMonths;
    public SkuDetails details;
    public int trialDays;

//------------------------------------------------------------------------------------------------
    public SkuHolder(int position, int quantity) {
        // Built this way, title and details stay null, and durationMonths and trialDays stay 0.
        this.position = position;
        this.quantity = quantity;
    }

//------------------------------------------------------------------------------------------------
    public SkuHolder(SkuDetails details, String title, int durationMonths, int trialDays) {
        // Built this way, position and quantity stay 0.
        this.details = details;
        this.title = title;
        this.durationMonths = durationMonths;
        this.trialDays = trialDays;
    }

//------------------------------------------------------------------------------------------------
    public String getTitle() {
        return title;
    }

//------------------------------------------------------------------------------------------------
    public int getQuantity() {
        return quantity;
    }

//------------------------------------------------------------------------------------------------
    public int getDurationMonths() {
        return durationMonths;
    }

//------------------------------------------------------------------------------------------------
    public int getPosition() {
        return position;
    }

//------------------------------------------------------------------------------------------------
    public SkuDetails getDetails() {
        return details;
    }

//------------------------------------------------------------------------------------------------
    public int getTrialDays() {
        return trialDays;
    }
//------------------------------------------------------------------------------------------------
}
