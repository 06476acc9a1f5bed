/*
 * Shows the about screen inside the more-menu. It fills in the version label, makes three rows
 * open web pages and reports the screen name. onViewCreated wires the views once. onResume
 * attaches a key listener to the root view each time the fragment comes back, so that releasing
 * the back key goes to the parent class's dispatchAction and is consumed there.
 */
package app.menu2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.util.ClickHelper;
import app.util.ScreenTracker;

public class AboutMenuFragment extends MoreMenuFragment4 {
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.more_about_menu_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view is made focusable and given focus so that key events reach the
            // listener set below; a view without focus does not receive them.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of the back key is handled, and returning true consumes it.
                    // The press and every other key return false and keep their usual handling.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK: {
                                dispatchAction(7);
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All view setup needs a context and is skipped when there is none, but the screen name is
        // still reported below.
        if (getContext() != null) {

            setupMoreMenu(7);

            TextViewCustom version = view.findViewById(R.id.app_version_txt);
            if (version != null) {
                // Starts from the formatted string with version "1.0", so the label still shows a
                // value when the package lookup below fails.
                String versionTxt = getResources().getString(R.string.more_menu_item_about_app_version, "1.0");
                try {
                    PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    // On success the label uses the app's own versionName instead; a versionName
                    // of 2.3 is formatted into the same string resource in place of 1.0.
                    versionTxt = getResources().getString(R.string.more_menu_item_about_app_version, pInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                version.setText(versionTxt);
            }

            LinearLayout logoContainer = view.findViewById(R.id.logoContainer);
            if (logoContainer != null) {
                new ClickHelper(logoContainer, true).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        try {
                            // ACTION_VIEW hands the address to whatever app handles web links. If
                            // none is installed, ActivityNotFoundException is caught and only
                            // logged, so the tap does nothing visible.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/")));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
            }

            LinearLayout privacy = view.findViewById(R.id.privacy_button);
            if (privacy != null) {
                // The privacy and terms rows follow the same pattern as the logo: each opens its
                // own page and fails quietly when no app can show it.
                new ClickHelper(privacy, true).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/privacy")));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
            }

            LinearLayout eula = view.findViewById(R.id.eula_button);
            if (eula != null) {
                new ClickHelper(eula, true).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.languageapp.example/terms")));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
            }
        }

        // Runs outside the context check, so the screen is reported even when the setup above was
        // skipped.
        ScreenTracker screenTracker = new ScreenTracker();
        screenTracker.setScreenName(getActivity(), "About More");
    }
}
