/*
 * Displays the user's avatar, names and email and offers sign-out, edit and email-verification
 * actions. initViews reads names and email from AppPreferences and the avatar from big.png in app
 * storage, hiding empty rows, and wires each button through ClickHelper. The refresh button and
 * the verification controls are set up only when the host reports isSignedInUser. refreshViews
 * re-reads the same sources and hides those controls once that check fails. Edit stacks
 * EditProfileFragment in the same container; the host must be a BaseSignInActivity and a
 * MainActivity.
 */
package app.profile;

import app.dialog.SimpleDialog;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import com.google.firebase.auth.FirebaseUser;

import java.io.File;

import app.dashboard3.BaseSignInActivity;
import app.events.ActionEvent;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

public class ProfileFragment extends Fragment
{
    public ImageView avatarImage, avatarFrontImage;
    public TextView userNameText, userNickNameText;
    /**
     * Both are used only on the isSignedInUser branch of initViews; notVerifiedContainer stays
     * null otherwise, which refreshViews checks before use.
     */
    public ImageView refreshButton;
    public LinearLayout notVerifiedContainer;

    public final void initViews(final View v)
    {
        avatarImage = v.findViewById(R.id.profile_image_view);
        avatarFrontImage = v.findViewById(R.id.profile_image_view_front);

        ImageView user_name_image = v.findViewById(R.id.profile_user_name_image);
        userNameText = v.findViewById(R.id.profile_user_name);
        userNickNameText = v.findViewById(R.id.profile_user_name_v2);

        ImageView user_email_image = v.findViewById(R.id.profile_user_email_image);
        TextView userEmailText = v.findViewById(R.id.profile_user_email);

        String name = AppPreferences.getUserNickName(getActivity());
        String normalName = AppPreferences.getUserNormalName(getActivity());
        final String mail = AppPreferences.getUserMail(getActivity());

        // Runs from onViewCreated, so getActivity() is used without the null check the click
        // handlers make.
        File f = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
        if (f.exists())
        {
            avatarImage.setImageBitmap(BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png"));
            avatarFrontImage.setVisibility(View.VISIBLE);
        } else
        {
            avatarImage.setImageResource(R.drawable.ic_avatar_default);
            avatarFrontImage.setVisibility(View.GONE);
        }

        // An empty nick name hides the row; refreshViews later sets its text but never makes it
        // visible again.
        if (name.isEmpty())
        {
            userNameText.setVisibility(View.GONE);
        } else
        {
            userNameText.setText(name);
        }

        // With no normal name stored, AppUtils.loadUserProfile is called and the label keeps its
        // layout text; refreshViews sets it once the preference is non-empty.
        if (normalName.isEmpty())
        {
            AppUtils.loadUserProfile(getActivity());
        } else
        {
            // Example: a stored normal name ann is shown as @ann.
            userNickNameText.setText("@" + normalName);
        }

        if (mail.isEmpty())
        {
            userEmailText.setVisibility(View.GONE);
        } else
        {
            userEmailText.setText(mail);
        }

        // The sign-in type icon goes beside the name only when a name exists and no email does.
        // Name set and mail empty gives the name icon; name and mail set gives the email icon.
        // Both empty also gives the email icon, though the email text is hidden.
        if (!name.isEmpty() && mail.isEmpty())
        {
            user_name_image.setImageResource(getAvatarIcon());
        } else
        {
            user_email_image.setImageResource(getAvatarIcon());
        }

        LinearLayout sign_out_button = v.findViewById(R.id.profile_user_sign_out);
        new ClickHelper(sign_out_button, true)
                .setListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        final SimpleDialog d = new SimpleDialog(getContext());
                        // Sign-out runs only from the dialog's positive button, and is skipped if
                        // the fragment has been detached by then.
                        d.showSimple(getResources().getString(R.string.sign_out_dialog_title), getResources().getString(R.string.sign_out_dialog_message), getResources().getString(R.string.sign_out_dialog_button_yes), getResources().getString(R.string.sign_out_dialog_button_no), false);
                        d.setCallback(new SimpleDialog.DialogCallback()
                        {
                            @Override
                            public boolean onPositive()
                            {
                                if (getActivity() != null)
                                {
                                    ((BaseSignInActivity) getActivity()).signOutUser();
                                }
                                return false;
                            }

                            @Override
                            public boolean onNegative()
                            {
                                return false;
                            }
                        });
                        return false;
                    }
                });

        LinearLayout edit_button = v.findViewById(R.id.profile_user_edit);
        new ClickHelper(edit_button, true)
                .setListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        if (getActivity() != null)
                        {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                            // add rather than replace keeps this profile under the editor.
                            // commitAllowingStateLoss does not throw after the activity saved its
                            // state, but such a transaction can be lost on restore.
                            ft.add(R.id.CoursesContentContainer, new EditProfileFragment(), "performance_edit_profile_fragment_tag").commitAllowingStateLoss();

                            // Bottom navigation is hidden 200 ms later; EditProfileFragment shows
                            // it again when closing.
                            new Handler().postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    if (getActivity() != null)
                                    {
                                        ((MainActivity) getActivity()).hideBottomNavigation();
                                    }
                                }
                            }, 200);
                        }
                        return false;
                    }
                });

        refreshButton = v.findViewById(R.id.profile_refresh_button);
        // isSignedInUser gates the whole verification block, while the refresh click below checks
        // the activity's separate isUserSignedIn method.
        if (getActivity() != null && ((BaseSignInActivity) getActivity()).isSignedInUser())
        {
            refreshButton.setVisibility(View.VISIBLE);
            new ClickHelper(refreshButton, true)
                    .setListener(new ClickHelper.ClickListener()
                    {
                        @Override
                        public boolean onClick(View v)
                        {
                            if (getActivity() != null && ((BaseSignInActivity) getActivity()).isUserSignedIn())
                            {
                                FirebaseUser user = ((BaseSignInActivity) getActivity()).getCurrentUser();
                                if (user != null)
                                {
                                    // Asks Firebase Auth to send a verification email; the
                                    // completion listener posts event 104 without inspecting
                                    // whether the task succeeded.
                                    com.google.android.gms.tasks.Task<Void> task = user.sendEmailVerification();
                                    task.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>()
                                    {
                                        @Override
                                        public void onComplete(com.google.android.gms.tasks.Task<Void> task)
                                        {
                                            org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(104));
                                        }
                                    });
                                }
                            }

                            return false;
                        }
                    });

            notVerifiedContainer = v.findViewById(R.id.not_verified_email_container);
            notVerifiedContainer.setVisibility(View.VISIBLE);

            TextView notVerifiedEmailText = v.findViewById(R.id.not_verified_email_text);
            String text1 = getResources().getString(R.string.n_p_s1_a);
            String text2 = getResources().getString(R.string.n_p_s1_b);
            // The two strings are joined with a newline into one two-line notice.
            notVerifiedEmailText.setText(text1 + "\n" + text2);

            LinearLayout verify_resend_button = v.findViewById(R.id.verify_email_resend);
            new ClickHelper(verify_resend_button, true)
                    .setListener(new ClickHelper.ClickListener()
                    {
                        @Override
                        public boolean onClick(View v)
                        {
                            // Uses mail as read at initViews time, so an address changed later is
                            // not picked up until the view is rebuilt; the two true flags are
                            // passed to the activity.
                            if (getActivity() != null)
                            {
                                ((BaseSignInActivity) getActivity()).sendEmailLink(mail, true, true);
                            }
                            return false;
                        }
                    });

            LinearLayout verify_change_button = v.findViewById(R.id.verify_email_change);
            new ClickHelper(verify_change_button, true)
                    .setListener(new ClickHelper.ClickListener()
                    {
                        @Override
                        public boolean onClick(View v)
                        {
                            // Event code 12 is left to its subscribers; this screen does nothing
                            // else on the tap.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(12));
                            return false;
                        }
                    });
        } else
        {
            refreshButton.setVisibility(View.GONE);
        }
    }

    public void refreshViews()
    {

        if (getActivity() != null)
        {
            userNameText.setText(AppPreferences.getUserNickName(getActivity()));

            String normalName = AppPreferences.getUserNormalName(getActivity());
            if (!normalName.isEmpty())
            {
                userNickNameText.setText("@" + normalName);
            }

            File f = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
            if (f.exists())
            {
                avatarImage.setImageBitmap(BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png"));
                avatarFrontImage.setVisibility(View.VISIBLE);
            } else
            {
                avatarImage.setImageResource(R.drawable.ic_avatar_default);
                avatarFrontImage.setVisibility(View.GONE);
            }

            // Only hides: the null checks cover controls never set up, and nothing here shows them
            // again if the check later passes.
            if (getActivity() != null && !((BaseSignInActivity) getActivity()).isSignedInUser())
            {
                if (refreshButton != null)
                {
                    refreshButton.setVisibility(View.GONE);
                }

                if (notVerifiedContainer != null)
                {
                    notVerifiedContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.performace_profile_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        initViews(v);
    }

    /**
     * Maps stored sign-in types 1 to 7 to their drawables; any other value returns -1.
     */
    public final int getAvatarIcon()
    {
        switch (AppPreferences.getUserSignInType(getActivity()))
        {
            case 1: {
                return R.drawable.ic_avatar_sign_in_1;
            }
            case 2: {
                return R.drawable.ic_avatar_sign_in_2;
            }
            case 3: {
                return R.drawable.ic_avatar_sign_in_3;
            }
            case 4: {
                return R.drawable.ic_avatar_sign_in_4;
            }
            case 5: {
                return R.drawable.ic_avatar_sign_in_5;
            }
            case 6: {
                return R.drawable.ic_avatar_sign_in_6;
            }
            case 7: {
                return R.drawable.ic_avatar_sign_in_7;
            }
        }
        return -1;
    }
}
