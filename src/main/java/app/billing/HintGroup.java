package app.billing;

import java.util.ArrayList;

/**
 * One section of the store's hints tab: type 2 the hint packs sold through the store app, type 4
 * easy hints and type 5 smart hints exchanged for flowers. The two-argument form (packs) has no
 * icons or texts of its own.
 */
public class HintGroup
{
    public int type;
    public int iconRes;
    public int priceIconRes;
    public String title;
    public String description;
    public ArrayList<SkuHolder> items;

    public HintGroup(int type, ArrayList<SkuHolder> items)
    {
        this.type = type;
        this.items = items;
    }

    public HintGroup(int type, int iconRes, int priceIconRes, String title, String description, ArrayList<SkuHolder> items)
    {
        this.type = type;
        this.iconRes = iconRes;
        this.priceIconRes = priceIconRes;
        this.title = title;
        this.description = description;
        this.items = items;
    }

    public int getType()
    {
        return type;
    }

    public int getIconRes()
    {
        return iconRes;
    }

    public int getPriceIconRes()
    {
        return priceIconRes;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public ArrayList<SkuHolder> getItems()
    {
        return items;
    }
}
