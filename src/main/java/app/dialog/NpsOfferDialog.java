/*
 * Shows an offer dialog that can play a Lottie animation and then open an offer screen. The caller
 * sets a variant, billing products or SKU details, then calls show. With showNow false, the
 * animation plays and on its end the dialog closes; variant 1 opens OfferFragment, variant 2 opens
 * DiscountOfferFragment, and each needs exactly two items. The context must be a MainActivity,
 * because that path calls hideBottomNavigation on it.
 */
package app.dialog;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import app.model.BillingProduct;
import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import app.onboarding.DiscountOfferFragment;
import app.onboarding.OfferFragment;

import java.util.ArrayList;

public class NpsOfferDialog
{
    /**
     * Defaults to 0, which plays the animation and closes the dialog without opening any fragment.
     */
    private int variant;

    public NpsOfferDialog(Context cnx)
    {
        dialog = new Dialog(cnx);
        context = cnx;
    }

    /**
     * With showNow true the dialog is shown through DialogVisibilityHelper and no animation is set
     * up, so no fragment follows.
     */
    public void show(boolean showNow)
    {
        if (((Activity) context).isFinishing())
        {
            return;
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_nps_offer);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        if (showNow)
        {
            DialogVisibilityHelper dh = new DialogVisibilityHelper();
            dh.setDialogVisible(true, dialog);
        }
        else
        {
            dialog.show();
            // The view is looked up after dialog.show(), once the content view is attached.
            LottieAnimationView lav = dialog.findViewById(R.id.npsAnimation);
            lav.setAnimation(R.raw.offer1);
            lav.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The dialog closes first, so the fragment replaces the popup container after
                    // the dialog is gone.
                    dismiss();
                    if (variant == 1)
                    {
                        ArrayList<BillingProduct> data = purchaseItems;
                        // The list must hold exactly two products: for example, a list of two
                        // makes item 0 the primary product and item 1 the selected one, while one
                        // or three items open nothing.
                        if (context != null && data != null && data.size() == 2)
                        {
                            ((MainActivity)context).hideBottomNavigation();
                            FragmentTransaction transaction = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
                            OfferFragment fr = new OfferFragment();
                            fr.setTrackClose(true);
                            fr.setPrimaryProduct(data.get(0));
                            fr.setSelectedProduct(data.get(1));
                            // The new fragment zooms in and the replaced one leaves without
                            // animation.
                            transaction.setCustomAnimations(R.anim.anim_zoom_in, 0);
                            transaction.replace(R.id.popup_menu_container, fr).commit();
                        }
                    }
                    else if (variant == 2)
                    {
                        ArrayList<SkuDetails> data = skuDetails;
                        // Exactly two SKUs are needed, the original price first and the discounted
                        // one second; any other size, or null, opens nothing.
                        if (data != null && data.size() == 2)
                        {
                            ((MainActivity)context).hideBottomNavigation();
                            FragmentTransaction transaction = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
                            DiscountOfferFragment fr = new DiscountOfferFragment();
                            fr.setFromMain(true);
                            fr.setOriginalSku(data.get(0));
                            fr.setDiscountSku(data.get(1));
                            transaction.setCustomAnimations(R.anim.anim_zoom_in, 0);
                            transaction.replace(R.id.popup_menu_container, fr).commit();
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            lav.playAnimation();
        }
    }

    public void dismiss()
    {
        dialog.dismiss();
    }

    private Dialog dialog;

    private Context context;

    /**
     * Read only when the animation ends, so it must be set before then for variant 1 to open a
     * screen.
     */
    public void setPurchaseItems(ArrayList<BillingProduct> purchaseItems)
    {
        this.purchaseItems = purchaseItems;
    }

    private ArrayList<BillingProduct> purchaseItems;

    public void setSkuDetails(ArrayList<SkuDetails> skuDetails)
    {
        this.skuDetails = skuDetails;
    }

    private ArrayList<SkuDetails> skuDetails;

    public void setVariant(int variant)
    {
        this.variant = variant;
    }
}
