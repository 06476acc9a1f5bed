/*
 * Lets a registered user restore a purchase by order id. The typed id is checked for length,
 * normalized and sent to a Firebase callable function, and the numeric code or error message in
 * the reply picks a dialog in showResultDialog. The screen also shows a WebView shared through the
 * Application, which loads a local asset page. Once that page has loaded, it reports its height
 * back through this fragment, registered as the JavaScript object MyApp, and resize sizes the
 * WebView to match. The typed id survives recreation through the "orderID" key in the saved state,
 * and onDestroyView detaches the shared WebView and its hooks.
 */
package app.menu2;

import app.dialog.DelayedProgressDialog;
import app.dialog.InfoDialog;
import app.dialog.StorePromoDialog;
import app.model.Checkpoint;
import app.util.AppUtils;
import app.util.ClickHelper;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.activities.Application;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import org.greenrobot.eventbus.EventBus;

public class RestorePurchaseFragment extends MoreMenuFragment4
{
    /**
     * Name of the Firebase callable function invoked by sendRestoreRequest.
     */
    public final String  RESTORE_PURCHASE = "RESTORE_PURCHASE";
    public LinearLayout webContainer;
    public WebView webView;
    public EditText orderEditText;
    /**
     * Text restored from saved state. It starts empty but becomes null when the bundle lacks the
     * "orderID" key, a case onViewCreated handles.
     */
    public String orderId = "";

    /**
     * Checks run in order. An unregistered user gets the first info dialog and no validation; a
     * registered user with a short id gets the same strings as result code 4. Only then is the raw
     * text sent, to be normalized in sendRestoreRequest.
     */
    public final void onRestoreRequested(EditText editText)
    {
        if (AppUtils.isUserRegistered(getContext()))
        {
            if (isValidOrderId(editText))
            {
                sendRestoreRequest(editText.getText().toString());
            }
            else
            {
                InfoDialog dialog = new InfoDialog();
                dialog.showInfo(getContext(), getContext().getResources().getString(R.string.r_p_s_t_4), getContext().getResources().getString(R.string.r_p_s_m_4));
            }
        }
        else
        {
            InfoDialog dialog = new InfoDialog();
            dialog.showInfo(getContext(), getContext().getResources().getString(R.string.r_p_s_t_1), getContext().getResources().getString(R.string.r_p_s_m_1));
        }
    }

    /**
     * A view can have only one parent and this WebView is shared, so it is removed from whatever
     * parent holds it, whether this screen's container or another.
     */
    public final void removeWebView()
    {
        if (webView != null)
        {
            ViewParent parent = webView.getParent();
            if (parent != null)
            {
                ViewGroup group = (ViewGroup) webView.getParent();
                group.removeView(webView);
            }
        }
    }

    /**
     * The progress dialog is dismissed on failure, on an unsuccessful task, and after a successful
     * reply has been read.
     */
    public final void sendRestoreRequest(String orderID)
    {
        DelayedProgressDialog progressDialog = new DelayedProgressDialog();
        progressDialog.show2(getContext());

        Map<String, Object> data = new HashMap<>();
        // Example: "gpa.12\n34 " becomes "GPA.12\n34" after upper-casing and trimming, then
        // "GPA.1234" once inner newlines are removed; inner newlines can occur because the field
        // is set to multi-line.
        data.put("order_id", orderID.toUpperCase().trim().replace("\n", ""));
        data.put("package_name", getContext().getPackageName());

        FirebaseFunctions.getInstance().getHttpsCallable(RESTORE_PURCHASE)
                .call(data)
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception e)
                    {
                        progressDialog.dismiss();

                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task)
                    {
                        if (!task.isSuccessful())
                        {
                            progressDialog.dismiss();
                            return;
                        }

                        if (task.getResult() != null && task.getResult().getData() != null)
                        {
                            // The reply map holds either "data" with an integer result code, which
                            // goes to showResultDialog, or an "error" map whose "message" is shown
                            // through code 5. A reply with neither shows nothing.
                            HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();

                            if (result.containsKey("data"))
                            {
                                int res = (int) result.get("data");

                                showResultDialog(res, null);
                            }
                            else if (result.containsKey("error"))
                            {
                                HashMap<String, Object> error = (HashMap<String, Object>) result.get("error");

                                if (error != null)
                                {
                                    if (error.containsKey("message"))
                                    {
                                        showResultDialog(5, String.valueOf(error.get("message")));
                                    }
                                }
                            }
                        }

                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Uses the same focus setup as the menu screen, and 29 matches the value passed to
     * setupMoreMenu. Back is consumed on ACTION_UP, giving one dispatch per press; it is
     * reinstalled from onResume.
     */
    public final void registerBackKeyListener()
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
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        dispatchAction(29);
                        return true;
                    }
                    else
                        return false;
                }
            });
        }
    }

    /**
     * Passes only for a non-null field whose text has at least 24 characters: 23 characters fail
     * and 24 pass. Surrounding whitespace counts here, although sendRestoreRequest trims it later.
     */
    public final boolean isValidOrderId(@Nullable EditText orderEditText)
    {
        return orderEditText != null && !orderEditText.getText().toString().isEmpty() && orderEditText.getText().toString().length() >= 24;
    }

    /**
     * Codes 1 to 4 come from the reply's "data" value and 5 from its error message. Any other
     * code, or 5 without a message, shows nothing. Code 1 opens a web dialog and, once that dialog
     * is dismissed, posts Checkpoint(sessionId, 1, 1).
     */
    public final void showResultDialog(int resultID, @Nullable String additionalMessage)
    {
        switch (resultID)
        {
            case 1:
                StorePromoDialog dialog = new StorePromoDialog(getContext());
                dialog.showWebDialog(5);
                dialog.setDismissListener(new StorePromoDialog.DismissCallback()
                {
                    @Override
                    public void onDismiss()
                    {
                        EventBus.getDefault().post(new Checkpoint(sessionId, 1, 1));
                    }
                });
                break;
            case 2:
                InfoDialog infoDialog2 = new InfoDialog();
                infoDialog2.showInfo(getContext(), getContext().getResources().getString(R.string.r_p_s_t_2), getContext().getResources().getString(R.string.r_p_s_m_2));
                break;
            case 3:
                InfoDialog infoDialog3 = new InfoDialog();
                infoDialog3.showInfo(getContext(), getContext().getResources().getString(R.string.r_p_s_t_3), getContext().getResources().getString(R.string.r_p_s_m_3));
                break;
            case 4:
                InfoDialog infoDialog4 = new InfoDialog();
                infoDialog4.showInfo(getContext(), getContext().getResources().getString(R.string.r_p_s_t_4), getContext().getResources().getString(R.string.r_p_s_m_4));
                break;
            case 5:
                if (additionalMessage != null)
                {
                    InfoDialog infoDialog5 = new InfoDialog();
                    infoDialog5.showInfo(getContext(), getContext().getResources().getString(R.string.dialog_wrong_title), additionalMessage);
                }
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.more_menu_restore_purchase_layout, container, false);
    }

    @Override
    public void onDestroyView()
    {
        // This detaches the shared WebView so the next created view can add it without an
        // exception. Its bridge and client are let go, so the shared WebView no longer holds this
        // screen.
        removeWebView();
        if (webView != null)
        {
            webView.removeJavascriptInterface("MyApp");
            webView.setWebViewClient(new WebViewClient());
        }
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerBackKeyListener();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // Saves the current text so that a recreated view refills the field in onViewCreated.
        super.onSaveInstanceState(outState);
        if (orderEditText != null)
        {
            outState.putString("orderID", orderEditText.getText().toString());
        }
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(rootView, savedInstanceState);

        if (savedInstanceState != null)
        {
            // getString returns null when the key is absent, so orderId can be null after this.
            orderId = savedInstanceState.getString("orderID");
        }

        if (getActivity() != null)
        {
            setupMoreMenu(29);

            final EditText hintEditText = rootView.findViewById(R.id.hintEditText);
            orderEditText = rootView.findViewById(R.id.orderEditText);
            hintEditText.setSingleLine(false);
            orderEditText.setSingleLine(false);
				
            final LinearLayout restoreButton = rootView.findViewById(R.id.restoreBtn);
            webContainer = rootView.findViewById(R.id.restore_web_view_container);

            // Obtained from the Application, so the same instance can outlive this fragment; all
            // the setup below runs only when one is returned.
            webView = ((Application) getActivity().getApplication()).obtainWebView(getActivity());

            if (webView != null)
            {
                // Detaches the instance before adding it, because adding a view that still has a
                // parent throws.
                removeWebView();

                webContainer.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The restore button shows full opacity only when the restored id passes
                // isValidOrderId; otherwise it shows 0.6, including when nothing was restored.
                if (orderId != null)
                {
                    orderEditText.setText(orderId);
                    if (isValidOrderId(orderEditText))
                    {
                        restoreButton.setAlpha(1.0f);
                    }
                    else
                    {
                        restoreButton.setAlpha(0.6f);
                    }
                }
                else
                {
                    restoreButton.setAlpha(0.6f);
                }

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
						
                webSettings.setAllowFileAccessFromFileURLs(true);
                webSettings.setAllowUniversalAccessFromFileURLs(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setBuiltInZoomControls(false);

                webView.loadUrl("file:///android_asset/restore_purchase.html");
					
                // After each load the page is asked for its body height, which it sends back
                // through MyApp.resize.
                webView.setWebViewClient(new WebViewClient()
                {

                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        webView.loadUrl("javascript:MyApp.resize(document.body.getBoundingClientRect().height)");
                        super.onPageFinished(view, url);
                    }

                });

                // Exposes this fragment under the name used in onPageFinished and removed in
                // onDestroyView; from the page, only methods marked @JavascriptInterface, here
                // resize, can be called.
                webView.addJavascriptInterface(this, "MyApp");

                orderEditText.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // Any edit sets full opacity, and afterTextChanged lowers it only for
                        // empty text, so a one-character id also shows full opacity.
                        restoreButton.setAlpha(1.0f);
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // Three cases for the hint field: empty text shows a prompt string, text
                        // starting with G or g shows a masked template, and any other text clears
                        // the hint.
                        if (orderEditText.getText().toString().isEmpty())
                        {
                            restoreButton.setAlpha(0.6f);
                            hintEditText.setHint(getResources().getString(R.string.r_p_en_a));
                        }
                        else if (orderEditText.getText().toString().charAt(0) == 'G' || orderEditText.getText().toString().charAt(0) == 'g')
                        {
                            // Caps input at 24 characters, the mask's length, and fills the hint
                            // with the typed text plus the rest of the mask. Example: with
                            // "GPA.12" typed, substring(6) leaves "**-****-****-*****", giving
                            // "GPA.12**-****-****-*****". The filter stays on the field
                            // afterwards.
                            int max_length = 24;
                            InputFilter[] fArray = new InputFilter[1];
                            fArray[0] = new InputFilter.LengthFilter(max_length);

                            orderEditText.setFilters(fArray);

                            // Guards substring, which would throw for text longer than the
                            // 24-character mask.
                            if (max_length >= orderEditText.getText().toString().length())
                            {
                                String sub = "GPA.****-****-****-*****";
                                String postFix = sub.substring(orderEditText.getText().toString().length());
                                String placeHolder = orderEditText.getText().toString() + postFix;
                                hintEditText.setHint(placeHolder);
                            }
                        }
                        else
                        {
                            hintEditText.setHint("");
                        }
                    }
                });

                orderEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
                    {
                        // The keyboard's Done action takes the same path as the button, and
                        // returning false lets the default editor action also run.
                        if (id == EditorInfo.IME_ACTION_DONE)
                        {
                            onRestoreRequested(orderEditText);
                        }
						
                        return false;
                    }
                });

                // A click always goes through onRestoreRequested, which rechecks registration and
                // length whatever the button's opacity.
                new ClickHelper(restoreButton, true).setClickListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        onRestoreRequested(orderEditText);
							
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Called by the page's script on a WebView background thread, so the layout change is posted
     * to the UI thread. The height arrives in CSS pixels, is scaled by display density and padded
     * by 60 px: a height of 200 at density 2.0 gives 460 px. getContext must be a MainActivity.
     */
    @JavascriptInterface
    public void resize(final float height)
    {
        ((MainActivity) getContext()).runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Checked again here because the Runnable runs later on the UI thread.
                if (webView != null)
                {
                    webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * getResources().getDisplayMetrics().density) + 60));
                }
            }

        });
    }
}
