package onboarding.model;

/**
 * One benefit of premium on the welcome paywall: its icon and text.
 */
public class BenefitItem {

    private final int iconRes;
    private final String text;

    public BenefitItem(int iconRes, String text) {
        this.iconRes = iconRes;
        this.text = text;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getText() {
        return text;
    }
}
