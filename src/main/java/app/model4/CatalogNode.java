package app.model4;

import com.android.billingclient.api.SkuDetails;

/**
 * Node with optional parent and child links. It carries billing SkuDetails, a rank, a title, a
 * description and selection and lock flags.
 */
public class CatalogNode {
    public CatalogNode parent;
    public CatalogNode child;
    public int rank;
    public String title;
    public String description;
    public boolean locked;

    public SkuDetails getDetails() {
        return details;
    }

    public SkuDetails details;
    public boolean selected;

    /**
     * Leaves parent and child null, so resolveDescription returns this node's own description
     * until links are set.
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
     * The child's resolved description wins over the parent's. This node's own description is used
     * only when neither neighbour yields a non-null one, and it may itself be null. Each neighbour
     * is resolved twice per call.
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

}
