/*
 * Shows the user's avatar and two name labels, and lets the user edit them. Names come from
 * AppPreferences and the avatar from big.png in the app's private files directory. initViews wires
 * the back button and the avatar tap, which opens ProfileImageDialog. It also wires two name rows
 * that open EditNameDialog in modes 1 and 2; their shared callback re-reads both names. Leaving
 * goes through goBack to finishEditing, and onDestroyView posts event 104 on the default EventBus.
 * A root-view key listener handles back, closing a tagged take-photo fragment first if one exists;
 * it is installed in onResume and again after a rotation, when that take-photo fragment is also
 * rebuilt.
 */
package app.profile;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.io.File;

import app.events.ActionEvent;
import app.util.AppPreferences;
import app.util.AppUtils;

public class EditProfileFragment extends Fragment
{
    /**
     * Bound in initViews: userNameView displays the AppPreferences nick name and nickNameView the
     * normal name, both here and in updateUserTexts.
     */
    public TextViewCustom userNameView, nickNameView;
    public ImageView avatarImage, avatarFrontImage;
    /**
     * Orientation the view was built in, updated on each real rotation; it is 0 until
     * onViewCreated sets it.
     */
    public int lastOrientation;

    public final void initViews(View v)
    {
        RelativeLayout back_button = v.findViewById(R.id.backButton);
        back_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goBack(EditProfileFragment.this);
            }
        });

        userNameView = v.findViewById(R.id.user_name_edit);
        nickNameView = v.findViewById(R.id.user_nick_name_edit);
        avatarImage = v.findViewById(R.id.user_avatar);
        avatarFrontImage = v.findViewById(R.id.user_avatar_front);
        avatarFrontImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Nothing here waits for the dialog; the avatar is redrawn only when loadAvatar or
                // refreshAll is called.
                new ProfileImageDialog(getActivity()).show(true);
            }
        });

        // Runs after avatarImage and avatarFrontImage are bound, because loadAvatar does nothing
        // while avatarImage is null.
        loadAvatar();

        userNameView.setText(AppPreferences.getUserNickName(getActivity()));
        nickNameView.setText(AppPreferences.getUserNormalName(getActivity()));

        LinearLayout nickNameEditButton = v.findViewById(R.id.layout_user_name_edit);
        // One callback serves both name dialogs, so whichever name changed, both labels are
        // re-read from preferences.
        final EditNameDialog.DoneCallback callback = new EditNameDialog.DoneCallback()
        {
            @Override
            public void onDone()
            {
                updateUserTexts();
            }
        };

        nickNameEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                EditNameDialog cd = new EditNameDialog(getActivity());
                cd.setDoneCallback(callback);
                // Mode 1 is opened from the layout_user_name_edit row and mode 2 from
                // layout_user_nick_name_edit; EditNameDialog interprets the number.
                cd.show(1);
            }
        });


        LinearLayout normalNameEditButton = v.findViewById(R.id.layout_user_nick_name_edit);

        normalNameEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                EditNameDialog cd = new EditNameDialog(getActivity());
                cd.setDoneCallback(callback);
                cd.show(2);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.performace_edit_profile_layout, container, false);
    }

    /**
     * When big.png exists it is decoded and shown with the default front overlay; otherwise the
     * image is cleared with resource 0 and the user front overlay is shown. Skipped before
     * initViews and when detached.
     */
    public final void loadAvatar()
    {
        if (avatarImage != null && getActivity() != null)
        {

            File f = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
            if (f.exists())
            {
                // Decodes the full file on the calling thread; decodeFile returns null for an
                // unreadable file, which leaves the image view empty.
                avatarImage.setImageBitmap(BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png"));
                avatarFrontImage.setImageResource(R.drawable.ic_avatar_front_default);

            } else
            {
                avatarImage.setImageResource(0);
                avatarFrontImage.setImageResource(R.drawable.ic_avatar_front_user);
            }
        }
    }

    /**
     * Redraws the avatar and both names first, then posts event 104, so this screen is already
     * current when the event goes out.
     */
    public void refreshAll()
    {
        loadAvatar();
        updateUserTexts();

        postUpdateEvent();
    }

    public void updateUserTexts()
    {
        // The name dialog's callback can fire after the fragment was detached or while the
        // activity closes; this check keeps getActivity() from being used then.
        if (getActivity() != null && !getActivity().isFinishing())
        {
            userNameView.setText(AppPreferences.getUserNickName(getActivity()));
            nickNameView.setText(AppPreferences.getUserNormalName(getActivity()));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        int newOrientation = newConfig.orientation;

        // Example: built in portrait and rotated to landscape, the values differ and the block
        // runs once; a later call with the same orientation is ignored.
        if (newOrientation != lastOrientation)
        {
            lastOrientation = newOrientation;

            //on screen rotation listeners reset
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    setupKeyListener();
                    if (getActivity() != null && !getActivity().isFinishing())
                    {
                        ((MainActivity) getActivity()).hideBottomNavigation();
                    }
                }
            }, 150);

            // A take-photo fragment found under this tag is removed and a fresh TakePhotoFragment
            // is added under the same tag and container. This rebuilds the photo screen for the
            // new orientation. The casts require the host to be MainActivity.
            FragmentManager fm = ((MainActivity) getActivity()).getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("performance_take_photo_fragment_tag");
            if (fragment != null)
            {
                FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                // Two separate commits on the same manager; pending transactions run in commit
                // order, so the remove is applied before the add.
                ft.remove(fragment).commit();

                FragmentTransaction fts = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                fts.add(R.id.CoursesContentContainer, new TakePhotoFragment(), "performance_take_photo_fragment_tag").commit();
            }
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        initViews(v);
        // Recorded after initViews, so the first rotation is compared with the orientation the
        // view was created in.
        lastOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A View.OnKeyListener only receives keys sent to a focused view, so focus and listener
        // are set again each time the screen resumes.
        setupKeyListener();
    }

    @Override
    public void onDestroyView()
    {
        // Posting event 104 here covers every way the view goes away: back button, back key or
        // removal by the host.
        postUpdateEvent();

        super.onDestroyView();
    }

    /**
     * Makes the root view focusable in touch mode and focuses it so the listener gets key events.
     * Only the back key's ACTION_UP is consumed; the down event and all other keys return false
     * and go on.
     */
    public void setupKeyListener()
    {
        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Example: back while the take-photo fragment is present removes only that
                    // fragment and stays here; the next back press calls goBack.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        FragmentManager fm = ((MainActivity) getActivity()).getSupportFragmentManager();
                        Fragment fragment = fm.findFragmentByTag("performance_take_photo_fragment_tag");
                        if (fragment != null)
                        {
                            FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                            ft.remove(fragment).commit();
                        } else
                        {
                            goBack(EditProfileFragment.this);
                        }

                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Hands this fragment to AppUtils.showFragmentWithAnimation and shows the bottom navigation
     * that ProfileFragment hid when opening the editor. Skipped when detached.
     */
    public final void finishEditing()
    {
        if (getActivity() != null)
        {
            AppUtils.showFragmentWithAnimation(getActivity(), this);
            ((MainActivity) getActivity()).showBottomNavigation();
        }
    }

    public final void postUpdateEvent()
    {
        // Same event code 104 that ProfileFragment posts after a verification email request
        // completes.
        org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(104));
    }

    /**
     * Static entry shared by the back button and the back key listener.
     */
    public static void goBack(EditProfileFragment fragment)
    {
        fragment.finishEditing();
    }
}
