/*
 * Holds one catalog entry: a rank, a title, a description, Play Billing SkuDetails, and the
 * selected and locked flags. It can link to one parent node and one child node. The fields are
 * public and can also be reached through getters and setters. Many methods are second names for
 * one field, so writing through one name changes what the others return. resolveDescription is the
 * only method that follows the links: it asks the child first, then the parent, and falls back to
 * the node's own description.
 */
package app.model4;

import com.android.billingclient.api.SkuDetails;

public class CatalogNode {
    /**
     * The long constructor, setParent, setFiftyOff and setAlternate all write this one field.
     */
    public CatalogNode parent;
    /**
     * The long constructor, setChild and setThirtyOff write this field; getChild and
     * getLifetimeOffer read it back.
     */
    public CatalogNode child;
    public int rank;
    public String title;
    public String description;
    public boolean locked;

    public SkuDetails getDetails() {
        return details;
    }

    /**
     * May be null. getPrice checks for that, while getDetails and getSkuDetails return it as it
     * is.
     */
    public SkuDetails details;
    public boolean selected;

    /**
     * Leaves parent and child null, so resolveDescription on such a node returns its own
     * description.
     */
    public CatalogNode(int rank, String title, SkuDetails details, String description, boolean selected, boolean locked) {
        this.rank = rank;
        this.title = title;
        this.details = details;
        this.description = description;
        this.selected = selected;
        this.locked = locked;
    }

    /**
     * Recurses through the links and calls each branch twice, once to test for null and once to
     * return. E.g. if the child has a null description and no links, the child branch gives null
     * and is skipped; a parent holding "x" then gives "x".
     */
    public String resolveDescription() {
        if (child != null && child.resolveDescription() != null) return child.resolveDescription();
        if (parent != null && parent.resolveDescription() != null) return parent.resolveDescription();
        return description;
    }

    public CatalogNode(int rank, String title, CatalogNode parent, CatalogNode child, SkuDetails details, String description, boolean selected, boolean locked) {
        this.rank = rank;
        this.title = title;
        this.parent = parent;
        this.child = child;
        this.details = details;
        this.description = description;
        this.selected = selected;
        this.locked = locked;
    }

    public int getRank() {
        return rank;
    }

    public CatalogNode getParent() {
        return parent;
    }

    public CatalogNode getChild() {
        return child;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setParent(CatalogNode parent) {
        this.parent = parent;
    }

    public void setChild(CatalogNode child) {
        this.child = child;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /*
     * The store's view of a node: rank is the course id (0 for all courses), title the SKU,
     * description the purchase token, selected whether the purchase is active and locked whether
     * it was uploaded. The child is the 30%-off variant, the parent the 50%-off one.
     */

    public int getId() {
        return rank;
    }

    public int getCourseId() {
        return rank;
    }

    public String getSku() {
        return title;
    }

    public SkuDetails getSkuDetails() {
        return details;
    }

    public String getPrice() {
        // Returns an empty string instead of null when no SkuDetails were given.
        return details != null ? details.getPrice() : "";
    }

    public String getToken() {
        return description;
    }

    public String getPurchaseToken() {
        return description;
    }

    public boolean isActive() {
        return selected;
    }

    public void setActive(boolean active) {
        this.selected = active;
    }

    public boolean isPurchased() {
        return selected;
    }

    /** No purchase time is kept on a node. */
    public long getPurchaseTime() {
        return 0L;
    }

    public boolean isUploaded() {
        return locked;
    }

    /**
     * This writes the same child slot that getLifetimeOffer reads.
     */
    public void setThirtyOff(CatalogNode node) {
        this.child = node;
    }

    /**
     * setFiftyOff and setAlternate both write parent, so whichever is called later replaces the
     * other. getOffer and getAlternate both read that slot.
     */
    public void setFiftyOff(CatalogNode node) {
        this.parent = node;
    }

    public CatalogNode getLifetimeOffer() {
        return child;
    }

    public CatalogNode getOffer() {
        return parent;
    }

    public void setAlternate(CatalogNode node) {
        this.parent = node;
    }

    public CatalogNode getAlternate() {
        return parent;
    }
}
