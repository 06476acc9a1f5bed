/*
 * Shows the photo stored as avatar.jpg in the app's files directory, decoded through
 * AppUtils.decodeRotatedBitmap with the current mode, under a title chosen by that mode. The back
 * key, the back button and the clear icon all open the same discard dialog, whose positive answer
 * runs finishEditing. Accept adds an EditPhotoFragment that carries the same mode. setMode has to
 * be called before the view is created, because setupViews reads mode while it builds the screen.
 * When the orientation changes, the layout is inflated again into the fragment's existing root
 * view.
 */
package app.profile;

import app.dialog.SimpleDialog;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.french6000.R;

import app.util.AppUtils;

public class ShowPhotoFragment extends Fragment
{
    /**
     * Selects the title and the decode path, and is passed on to EditPhotoFragment. Value 1 is
     * what TakePhotoFragment sets, and finishEditing then re-shows the take-photo fragment.
     */
    public int mode;

    /**
     * Baseline for onConfigurationChanged. It is set in onViewCreated and refreshed on every
     * rebuild, so each new orientation triggers exactly one rebuild.
     */
    public int lastOrientation;


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Posted 150 ms later so that focus and the key listener are set again after the rebuild
        // below has added the new views.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                bindKeyListener();
            }
        }, 150);

        // Rebuild the layout when the orientation changes
        if (newConfig.orientation != lastOrientation)
        {
            // Updated before the rebuild, so a later change back to the old orientation is still
            // detected. For example, portrait (1) to landscape (2) stores 2.
            lastOrientation = newConfig.orientation;

            try
            {
                ViewGroup root = (ViewGroup) getView();
                if (root != null && getActivity() != null)
                {
                    // The fragment's root is kept. Its children are replaced by a freshly inflated
                    // layout, which is attached by hand because inflation here uses attachToRoot
                    // false.
                    root.removeAllViewsInLayout();
                    View v = onCreateView(getActivity().getLayoutInflater(), root, null);
                    if (v != null)
                    {
                        setupViews(v);
                        root.addView(v);
                    }
                }
            } catch (NullPointerException ignored)
            {
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        bindKeyListener();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.performace_show_photo_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        setupViews(view);
        // Records the starting orientation that onConfigurationChanged compares against.
        lastOrientation = getResources().getConfiguration().orientation;
    }

    public void bindKeyListener()
    {
        if (getView() != null)
        {
            // The root must be focusable and focused, because a view's OnKeyListener only receives
            // key events while it has focus.
            getView().setFocusableInTouchMode(true);

            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only the release of the back key is consumed. The press and every other key
                    // return false and pass on.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            showDiscardDialog();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Has no effect on a view that already exists until setupViews runs again, for example on an
     * orientation rebuild.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * Returns to the previous screen: it re-shows the take-photo fragment when mode is 1, passes
     * this fragment to AppUtils.showFragmentWithAnimation, and re-arms the edit-profile fragment's
     * key listener so the back key works there again.
     */
    public final void finishEditing()
    {
        if (getActivity() != null)
        {
            if (mode == 1)
            {
                AppUtils.showFragmentByTag(getActivity(), "performance_take_photo_fragment_tag", false);
            }
            AppUtils.showFragmentWithAnimation(getActivity(), this);

            Fragment editProfileFragment = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
            // The cast assumes that the fragment under this tag is an EditProfileFragment.
            if (editProfileFragment != null) ((EditProfileFragment) editProfileFragment).setupKeyListener();
        }
    }


    public final void setupViews(@NonNull View root)
    {
        RelativeLayout backButton = root.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDiscardDialog();
            }
        });

        TextView title = root.findViewById(R.id.title_txt);
        // Any mode other than 1 or 2 keeps the title text from the layout.
        switch (mode)
        {
            case 1:
                title.setText(R.string.p_b_e13);
                break;

            case 2:
                title.setText(R.string.p_b_e12);
                break;
        }

        ImageView showPhoto = root.findViewById(R.id.show_proto_image);

        if (getActivity() != null)
        {
            // This is the same file that TakePhotoFragment writes each time it captures. When
            // decoding returns null, the image view keeps its layout default.
            Bitmap imgData = AppUtils.decodeRotatedBitmap(mode, getActivity().getFilesDir().getAbsolutePath() + "/" + "avatar.jpg");

            if (imgData != null) showPhoto.setImageBitmap(imgData);
        }

        ImageView clear = root.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDiscardDialog();
            }
        });

        ImageView accept = root.findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Adds the editor on top of this fragment, without an animation, in the shared
                // content container. This fragment stays in place underneath.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                EditPhotoFragment editPhotoFragment = new EditPhotoFragment();
                editPhotoFragment.setPhotoType(mode);
                transaction.setCustomAnimations(0, 0);
                transaction.add(R.id.CoursesContentContainer, editPhotoFragment, "performance_edit_photo_fragment_tag").commit();

            }
        });
    }

    public final void showDiscardDialog()
    {
        SimpleDialog dialogBack = new SimpleDialog(getActivity());
        dialogBack.showSimple("", getResources().getString(R.string.p_b_e17), getResources().getString(R.string.p_b_e18), getResources().getString(R.string.p_b_e19), false);
        dialogBack.setCallback(new SimpleDialog.DialogCallback()
        {
            @Override
            public boolean onPositive()
            {
                // Only the positive answer leaves the screen. The negative answer closes the
                // dialog and changes nothing.
                finishEditing();
                return false;
            }

            @Override
            public boolean onNegative()
            {
                return false;
            }
        });
    }
}
