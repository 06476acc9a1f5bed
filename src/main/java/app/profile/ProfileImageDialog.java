/*
 * Shows the profile-picture actions in a dialog: pick an image from the gallery, take a new photo
 * in a TakePhotoFragment, or delete the current pictures. Each action closes the dialog after it
 * runs. The context must be a MainActivity, because it receives the picker result and hosts the
 * fragment container. show builds the whole content again on every call.
 */
package app.profile;

import app.dialog.DialogVisibilityHelper;
import util.AppUtils;
import app.util.ClickHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import java.io.File;

public class ProfileImageDialog {

	public Dialog dialog;
	public Context context;

	public ProfileImageDialog(Context context) {
		dialog = new Dialog(context);
		this.context = context;
	}

	public void show(boolean visible) {
		// The cast means the context must be an activity, and nothing is shown once it is
		// finishing.
		if (!((Activity) context).isFinishing()) {
			// requestWindowFeature must come before setContentView.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.edit_profile_image_settings_layout);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(true);
			if (dialog.getWindow() != null) {
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}

			RelativeLayout choose = dialog.findViewById(R.id.edit_profile_choose);
			new ClickHelper(choose, true).setClickListener(new ClickHelper.ClickListener() {
				@Override
				public boolean onClick(View v) {
					try {
						// Request code 911 marks this result for the activity's onActivityResult;
						// if no picker can start, the exception is swallowed and the dialog still
						// closes.
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						((MainActivity) context).startActivityForResult(photoPickerIntent, 911);
					} catch (Exception ignored) {
					}

					new DialogVisibilityHelper().setDialogVisible(false, dialog);
					return false;
				}
			});

			RelativeLayout take = dialog.findViewById(R.id.edit_profile_take);
			new ClickHelper(take, true).setClickListener(new ClickHelper.ClickListener() {
				@Override
				public boolean onClick(View v) {
					((MainActivity) context).getSupportFragmentManager().beginTransaction()
							.add(R.id.CoursesContentContainer, new TakePhotoFragment(), "performance_take_photo_fragment_tag")
							.commit();

					new DialogVisibilityHelper().setDialogVisible(false, dialog);
					return false;
				}
			});

			// The delete row is made visible and wired only when big.png exists.
			final File photoFile = new File(context.getFilesDir().getAbsolutePath() + "/big.png");
			if (photoFile.exists()) {
				RelativeLayout delete = dialog.findViewById(R.id.edit_profile_delete);
				delete.setVisibility(View.VISIBLE);
				new ClickHelper(delete, true).setClickListener(new ClickHelper.ClickListener() {
					@Override
					public boolean onClick(View v) {
						try {
							// deleteProfileImages runs first, then big.png, avatar.jpg and
							// normal.png are removed and the edit-profile fragment, if present,
							// redraws; an exception skips the remaining steps, but the dialog
							// still closes.
							AppUtils.deleteProfileImages((Activity) context);
							photoFile.delete();

							File file = new File(context.getFilesDir().getAbsolutePath() + "/avatar.jpg");
							if (file.exists()) {
								file.delete();
							}

							file = new File(context.getFilesDir().getAbsolutePath() + "/normal.png");
							if (file.exists()) {
								file.delete();
							}

							Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
							if (f != null) {
								((EditProfileFragment) f).refreshAll();
							}
						} catch (Exception ignored) {
						}

						new DialogVisibilityHelper().setDialogVisible(false, dialog);
						return false;
					}
				});
			}

			LinearLayout cancel = dialog.findViewById(R.id.cancelBtn);
			new ClickHelper(cancel, true).setClickListener(new ClickHelper.ClickListener() {
				@Override
				public boolean onClick(View v) {
					new DialogVisibilityHelper().setDialogVisible(false, dialog);
					return false;
				}
			});

			// true opens the dialog through DialogVisibilityHelper, false calls dialog.show
			// directly.
			if (visible) {
				new DialogVisibilityHelper().setDialogVisible(true, dialog);
			} else {
				dialog.show();
			}
		}
	}

}
