/*
 * Displays the photo saved as avatar.jpg in the app files directory in a touch image view so the
 * user can position it. The user then either saves what the view shows as the profile images or
 * leaves after confirming the discard. setPhotoType must be called before the view is created,
 * because setupViews reads photoType both for the title and for decoding the file. Both leaving
 * paths restore the edit-profile fragment's key listener and make the same three showFragmentByTag
 * calls; accepting also saves the images, refreshes that fragment and posts a sticky event. The
 * hardware back key, the back button and the cross icon all lead to the discard confirmation.
 */
package app.profile;

import app.dialog.SimpleDialog;
import util.AppUtils;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import com.norvotix.french6000.R;
import com.norvotix.widgets.imageView.TouchImageView;

import app.events.ActionEvent;
import org.greenrobot.eventbus.EventBus;

public class EditPhotoFragment extends Fragment {

	public TouchImageView photoView;
	public int photoType;
	/**
	 * The orientation the current layout was built for; recorded in onViewCreated and compared on
	 * each configuration change.
	 */
	public int orientation;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The back-key listener is attached again after a 150 ms delay on the main thread, so it
		// runs after this method has rebuilt the layout below.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				registerBackKey();
			}
		}, 150);

		if (newConfig.orientation != orientation) {
			orientation = newConfig.orientation;

			try {
				// On an orientation change the root is emptied and a freshly inflated layout is
				// set up and added into it, which reloads the bitmap from the file.
				ViewGroup v = (ViewGroup) getView();
				if (v != null) {
					if (getActivity() != null) {
						v.removeAllViewsInLayout();
						View view = onCreateView(getActivity().getLayoutInflater(), v, null);
						if (view != null) {
							setupViews(view);
							v.addView(view);
						}
					}
				}
			} catch (NullPointerException ignored) {
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		registerBackKey();
	}

	public final void registerBackKey() {
		if (getView() != null) {
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							confirmDiscard();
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
		return inflater.inflate(R.layout.performace_edit_photo_layout, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		setupViews(view);

		orientation = getResources().getConfiguration().orientation;
	}

	/**
	 * Renders the view as it is currently drawn, at its current size; the view must already be
	 * laid out, since createBitmap rejects a width or height of zero.
	 */
	public final Bitmap captureBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(photoView.getWidth(), photoView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		photoView.draw(canvas);
		return bitmap;
	}

	/**
	 * Leaves without saving; the confirm dialog's positive choice calls it.
	 */
	public final void applyPhoto() {
		if (getActivity() != null) {
			Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
			if (fragment != null) {
				((EditProfileFragment) fragment).setupKeyListener();
			}

			AppUtils.showFragmentByTag(getActivity(), "performance_take_photo_fragment_tag", false);
			AppUtils.showFragmentByTag(getActivity(), "performance_show_photo_fragment_tag", false);
			AppUtils.showFragmentByTag(getActivity(), "performance_edit_photo_fragment_tag", true);
		}
	}

	public final void setupViews(View view) {
		RelativeLayout backButton = view.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDiscard();
			}
		});

		TextView title = view.findViewById(R.id.title_txt);
		switch (photoType) {
			case 1: {
				title.setText(R.string.p_b_e13);
				break;
			}
			case 2: {
				title.setText(R.string.p_b_e12);
				break;
			}
		}

		photoView = view.findViewById(R.id.touch_image);
		if (getActivity() != null) {
			// A null decode leaves the view empty.
			Bitmap bitmap = AppUtils.decodeRotatedBitmap(photoType, getActivity().getFilesDir().getAbsolutePath() + "/avatar.jpg");
			if (bitmap != null) {
				photoView.setImageBitmap(bitmap);
			}
		}

		ImageView wrong = view.findViewById(R.id.wrong);
		wrong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDiscard();
			}
		});

		ImageView right = view.findViewById(R.id.right);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					AppUtils.saveProfileImages(getActivity(), captureBitmap());
					Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
					if (fragment != null) {
						((EditProfileFragment) fragment).refreshAll();
						((EditProfileFragment) fragment).setupKeyListener();
					}

					AppUtils.showFragmentByTag(getActivity(), "performance_take_photo_fragment_tag", false);
					AppUtils.showFragmentByTag(getActivity(), "performance_show_photo_fragment_tag", false);
					AppUtils.showFragmentByTag(getActivity(), "performance_edit_photo_fragment_tag", true);

					// Posted as sticky, so subscribers that register after this post still receive
					// the event.
					EventBus.getDefault().postSticky(new ActionEvent(104));
				}
			}
		});
	}

	public final void confirmDiscard() {
		SimpleDialog simpleDialog = new SimpleDialog(getActivity());
		simpleDialog.showSimple("", getResources().getString(R.string.p_b_e17), getResources().getString(R.string.p_b_e18), getResources().getString(R.string.p_b_e19), false);
		// Only the positive choice leaves the screen; the negative one returns to editing.
		simpleDialog.setCallback(new SimpleDialog.DialogCallback() {
			@Override
			public boolean onPositive() {
				applyPhoto();
				return false;
			}

			@Override
			public boolean onNegative() {
				return false;
			}
		});
	}

	public void setPhotoType(int photoType) {
		this.photoType = photoType;
	}
}
