/*
 * Shows a dialog for editing one of two profile names, saves the name remotely, and only then
 * stores it in preferences. show(mode) builds the views and must run before save, which reads the
 * fields it assigns. Mode 1 edits the nickname, saved as the signed-in user's display name through
 * Firebase Auth. Mode 2 edits the username, which is checked locally and then posted with a fresh
 * ID token to a change_username endpoint through a shared Volley queue. On success each path
 * stores the value, fires the optional done callback registered through setDoneCallback, and hides
 * the dialog; the loading animation covers each running request and is hidden on every outcome.
 */
package app.profile;

import app.dashboard3.BaseSignInActivity;
import app.dialog.DialogVisibilityHelper;
import app.dialog.InfoDialog;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.ClickHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.auth.FirebaseAuth;

import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditNameDialog {

	public Context context;
	public Dialog dialog;
	/**
	 * 1 for the nickname and 2 for the username; set by show and read again by save to pick the
	 * save path.
	 */
	public int mode;
	public EditText nameEditText;
	public LottieAnimationView loadingView;
	public TextViewCustom errorTextView;
	/**
	 * Set per mode in show; it drives both the input length filter and the counter text.
	 */
	public int maxLength;
	public CallbackHolder callbackHolder;
	/**
	 * Static, so a single Volley queue, built lazily on the application context, is shared by
	 * every instance.
	 */
	private static RequestQueue requestQueue;

	public EditNameDialog(Context context) {
		this.context = context;
		dialog = new Dialog(context);
	}

	/**
	 * Creates the holder on first use so setDoneCallback always has somewhere to store the
	 * callback; save checks the field itself, so when no callback was set nothing is fired.
	 */
	public CallbackHolder getCallbackHolder() {
		if (callbackHolder != null) {
			return callbackHolder;
		}

		callbackHolder = new CallbackHolder();
		return callbackHolder;
	}

	public void show(int mode) {
		// The context is cast to Activity, so this dialog can only be built from an activity, and
		// nothing is shown once that activity is finishing.
		if (!((Activity) context).isFinishing()) {
			this.mode = mode;

			// The no-title feature must be requested before setContentView, as the platform
			// requires.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.edit_profile_names_layout);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(true);
			if (dialog.getWindow() != null) {
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}

			loadingView = dialog.findViewById(R.id.loadingLottie);

			TextViewCustom titleView = dialog.findViewById(R.id.title_txt);
			nameEditText = dialog.findViewById(R.id.editText);
			final TextViewCustom counterText = dialog.findViewById(R.id.counter_text);
			errorTextView = dialog.findViewById(R.id.error_text);

			LinearLayout cancelButton = dialog.findViewById(R.id.cancel_button);
			final LinearLayout saveButton = dialog.findViewById(R.id.save_button);

			String text = "";
			// Any other mode leaves the text empty and keeps maxLength at its earlier value, which
			// is zero on a fresh instance.
			switch (mode) {
				case 1: {
					text = AppPreferences.getUserNickName(context);
					titleView.setText(context.getResources().getString(R.string.p_b_e4));
					maxLength = 50;
				}
				break;
				case 2: {
					text = AppPreferences.getUserNormalName(context);
					titleView.setText(context.getResources().getString(R.string.p_b_e5));
					maxLength = 20;
				}
				break;
			}

			nameEditText.setText(text);
			nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
			// For example, a stored username abcde in mode 2 shows 5/20.
			counterText.setText(text.length() + "/" + maxLength);

			nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// Done on an empty field consumes the action without saving; the save
						// button has no such check and calls save in every case.
						if (v.getText() != null && !v.getText().toString().isEmpty()) {
							save();
						}

						return true;
					}

					return false;
				}
			});


			nameEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String fromBox = nameEditText.getText().toString();

					// An empty field only dims the save button, it does not disable it.
					saveButton.setAlpha(fromBox.isEmpty() ? 0.7f : 1.0f);
					counterText.setText(fromBox.isEmpty() ? "0/" + maxLength : fromBox.length() + "/" + maxLength);
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			nameEditText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});

			new ClickHelper(cancelButton, true).setClickListener(new ClickHelper.ClickListener() {
				@Override
				public boolean onClick(View v) {
					new DialogVisibilityHelper().setDialogVisible(false, dialog);
					return false;
				}
			});

			new ClickHelper(saveButton, true).setClickListener(new ClickHelper.ClickListener() {
				@Override
				public boolean onClick(View v) {
					save();
					return false;
				}
			});

			new DialogVisibilityHelper().setDialogVisible(true, dialog);
		}
	}

	public void showLoading() {
		if (loadingView != null) {
			loadingView.setAnimation("pizza_loading.json");
			loadingView.playAnimation();
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	public void hideLoading() {
		if (loadingView != null) {
			loadingView.pauseAnimation();
			loadingView.clearAnimation();
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * For example, ab fails on length, Abc fails because of the capital letter, and abc_1 passes.
	 */
	public final boolean isValidUsername(String name) {
		// Check if the string is empty or less than 3 characters
		if (name.isEmpty() || name.length() < 3) {
			return false;
		}

		// Check if the string contains only lowercase English letters (a-z) or digits (0-9) or the character "_"
		String validPattern = "^[a-z0-9_]+$";
		Pattern pattern = Pattern.compile(validPattern);
		Matcher matcher = pattern.matcher(name);
		return matcher.matches();
	}

	public final void save() {
		// When getSdkVersionValue returns zero, nothing is saved and the internet-connection info
		// dialog is shown instead.
		if (AppUtils.getSdkVersionValue(context) != 0) {
			final String newName = nameEditText.getText().toString();
			if (mode == 1) {
				showLoading();


				FirebaseUser user = ((BaseSignInActivity) context).getCurrentUser();

				// A missing or anonymous user ends the attempt right away: loading is hidden and
				// the dialog stays open.
				if (user != null && !user.isAnonymous()) {
					UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().setDisplayName(newName).build();
					user.updateProfile(profileUpdates).addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void result) {
							if (context != null) {
								hideLoading();

								// The preference is written only after the remote update succeeds,
								// so a failed update leaves the stored nickname unchanged.
								AppPreferences.setUserNickName(context, newName);

								if (callbackHolder != null && CallbackHolder.getCallback(callbackHolder) != null) {
									CallbackHolder.getCallback(callbackHolder).onDone();
								}

								new DialogVisibilityHelper().setDialogVisible(false, dialog);
							}
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							hideLoading();
						}
					});
				} else {
					hideLoading();
				}
			}

			if (mode == 2) {
				if (isValidUsername(newName)) {
					errorTextView.setVisibility(View.GONE);

					try {
						JSONObject json = new JSONObject();
						json.put("username", newName);
						final String requestBody = json.toString();

						FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
						// Without a signed-in user nothing happens and no loading is shown.
						if (user != null) {
							showLoading();

							// Passing true forces a token refresh, so the Authorization header
							// carries a current token.
							user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
								@Override
								public void onComplete(@NonNull final Task<GetTokenResult> task) {
									if (task.isSuccessful()) {

										Request<String> myReq = new com.android.volley.toolbox.StringRequest(Request.Method.POST,
												context.getString(R.string.host_functions) + "/change_username",
												new Response.Listener<String>() {
													@Override
													public void onResponse(String response) {
														// -1 stands for success; it is replaced only by the
														// code inside error when success is false.
														int errorCode = -1;
														try {
															JSONObject resp = new JSONObject(response);
															if (!resp.getBoolean("success")) {
																errorCode = resp.getJSONObject("error").getInt("code");
															}
														} catch (JSONException ignored) {
														}

														hideLoading();


														if (errorCode == -1) {
															// As with the nickname, the username is stored
															// locally only after the server accepts it.
															AppPreferences.setUserNormalName(context, newName);

															if (callbackHolder != null && CallbackHolder.getCallback(callbackHolder) != null) {
																CallbackHolder.getCallback(callbackHolder).onDone();
															}

															new DialogVisibilityHelper().setDialogVisible(false, dialog);
														} else {
															errorTextView.setVisibility(View.VISIBLE);
															switch (errorCode) {
																case 101:
																	errorTextView.setText(R.string.p_b_e9);
																	break;
																case 102:
																	errorTextView.setText(R.string.p_b_e10);
																	break;
																case 103: {
																	errorTextView.setText(R.string.p_b_e8);
																	break;
																}
															}
														}
													}

												}, new Response.ErrorListener() {
											@Override
											public void onErrorResponse(com.android.volley.VolleyError error) {
												hideLoading();
											}
										}) {
											@Override
											public Map<String, String> getHeaders() {
												Map<String, String> headers = new HashMap<>();
												// The header is built when Volley sends the request,
												// reading the token from the completed task captured
												// by this closure.
												headers.put("Authorization", "Bearer " + task.getResult().getToken());
												return headers;
											}

											@Override
											public byte[] getBody() {
												return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
											}

											@Override
											public String getBodyContentType() {
												return "application/json; charset=utf-8";
											}
										};

										// Created on first use, so the queue exists only once a
										// username is actually posted.
										if (requestQueue == null) {
											requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context.getApplicationContext());
										}
										// Zero initial timeout, one retry and a backoff multiplier
										// of 1.
										myReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1f));
										requestQueue.add(myReq);
									} else {
										// A failed token fetch ends the attempt with only the
										// loading animation removed and no message.
										hideLoading();
									}
								}
							});
						}
					} catch (JSONException ignored) {
					}
				} else {
					// A name rejected locally never reaches the server and gets the same message
					// as server code 103.
					errorTextView.setVisibility(View.VISIBLE);
					errorTextView.setText(R.string.p_b_e8);
				}
			}
		} else {
			InfoDialog dialog = new InfoDialog();
			dialog.showInfo(context, context.getString(R.string.internet_connection_title), context.getString(R.string.internet_connection_message));
		}
	}

	/**
	 * Can be called before or after show, because the holder is read only when a save succeeds.
	 */
	public void setDoneCallback(DoneCallback callback) {
		CallbackHolder callbackHolder = getCallbackHolder();
		CallbackHolder.setCallback(callbackHolder, callback);
	}

	public interface DoneCallback {
		void onDone();
	}

	/**
	 * The static accessors read and write the holder's single callback field; setCallback returns
	 * the callback it stored.
	 */
	public static class CallbackHolder {
		public DoneCallback callback;

		public static DoneCallback getCallback(CallbackHolder holder) {
			return holder.callback;
		}

		public static DoneCallback setCallback(CallbackHolder holder, DoneCallback callback) {
			holder.callback = callback;
			return callback;
		}
	}

}
