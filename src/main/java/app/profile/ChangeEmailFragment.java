/*
 * Lets the user type a new email address and passes it to the hosting sign-in activity for a
 * registration check, unless it equals the address already stored in preferences. The layout is
 * inflated in onCreateView, and onViewCreated wires the back button, the keyboard Done action and
 * the change button; both submit paths go through changeEmail. Leaving, by the on-screen button or
 * by the hardware back key caught in onResume, goes through goBack, which also asks MainActivity
 * to show its bottom navigation. The host activity must therefore be castable both to
 * BaseSignInActivity and to MainActivity.
 */
package app.profile;

import app.dashboard3.BaseSignInActivity;
import app.dialog.InfoDialog;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.ClickHelper;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

public class ChangeEmailFragment extends Fragment {

	/**
	 * Assigned in setupViews, so it stays null until the view exists; setEmail relies on that null
	 * check.
	 */
	public EditText emailEditText;

	public final void changeEmail(String newEmail) {
		if (getActivity() != null) {
			String oldEmail = AppPreferences.getUserMail(getActivity());
			if (!oldEmail.isEmpty() && oldEmail.equals(newEmail)) {
				InfoDialog dialog = new InfoDialog();
				dialog.showInfo(getActivity(), getResources().getString(R.string.g_g_g_1), getResources().getString(R.string.g_g_g_2));
			} else {
				((BaseSignInActivity) getActivity()).checkEmailRegistration(newEmail);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The root view must be focusable and focused for its key listener to receive the back
		// key.
		if (getView() != null) {
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the key-up event is handled, so one press of back runs goBack once
					// rather than once for down and once for up.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							goBack();
							return true;
						}
					}
					return false;
				}
			});
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.performance_change_email_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		setupViews(view);
	}

	public final void setupViews(View view) {
		RelativeLayout backButton = view.findViewById(R.id.backButton);
		new ClickHelper(backButton, true).setClickListener(new ClickHelper.ClickListener() {
			@Override
			public boolean onClick(View v) {
				goBack();
				return false;
			}
		});

		emailEditText = view.findViewById(R.id.email_edit_text);
		emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					changeEmail(emailEditText.getText().toString());
				}
				// Returning false leaves the keyboard's own Done handling in place after the
				// submit.
				return false;
			}
		});

		TextView changeEmailButton = view.findViewById(R.id.change_email_button);
		changeEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeEmail(emailEditText.getText().toString());
			}
		});
	}

	public void goBack() {
		if (getActivity() != null) {
			AppUtils.showFragmentWithAnimation(getActivity(), this);
			((MainActivity) getActivity()).showBottomNavigation();
		}
	}

	/**
	 * Calls made before the view is built, or with null, change nothing.
	 */
	public void setEmail(String email) {
		if (emailEditText != null) {
			if (email != null) {
				emailEditText.setText(email);
			}
		}
	}

}
