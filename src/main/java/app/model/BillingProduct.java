package app.model;

import com.android.billingclient.api.SkuDetails;

/**
 * Setters exist only for index, token and status; all other fields are set by the constructor,
 * though every field is public.
 */
public class BillingProduct
{
    public boolean active;
    public int index;
    public int kind;
    public int count;
    public int status;

    public long priceMicros;
    public long expiry;

    public String sku;
    public String token;

    public SkuDetails details;

    public BillingProduct(int index, String sku, SkuDetails details, int kind, int count, long priceMicros, long expiry, int status, String token, boolean active)
    {
        this.index = index;
        this.sku = sku;
        this.details = details;
        this.kind = kind;
        this.count = count;
        this.priceMicros = priceMicros;
        this.expiry = expiry;
        this.status = status;
        this.token = token;
        this.active = active;
    }

    public long getExpiry()
    {
        return expiry;
    }

    public int getKind()
    {
        return kind;
    }

    public int getIndex()
    {
        return index;
    }

    public int getCount()
    {
        return count;
    }

    /*
     * The store's names for the stored subscription row: count is its period in months, priceMicros
     * the time it renews or ends (column renew), expiry the time a paused one resumes (column
     * autoResume), token the purchase token.
     */

    public int getMonths()
    {
        return count;
    }

    public long getExpiryTime()
    {
        return priceMicros;
    }

    public long getResumeTime()
    {
        return expiry;
    }

    public String getPurchaseToken()
    {
        return getValidToken();
    }

    /**
     * The product kind picks how the store card describes the plan.
     */
    public int getStyle()
    {
        return kind;
    }

    /**
     * Null, empty and the text "NULL" in any letter case all count as no token and return null, so
     * callers only need a null check.
     */
    public String getValidToken()
    {
        if (token == null || token.isEmpty() || token.equalsIgnoreCase("NULL"))
            return null;

        return token;
    }

    public long getPriceMicros()
    {
        return priceMicros;
    }

    public String getSku()
    {
        return sku;
    }

    public SkuDetails getDetails()
    {
        return details;
    }

    public SkuDetails getSkuDetails()
    {
        return details;
    }

    public int getStatus()
    {
        return status;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }
}
