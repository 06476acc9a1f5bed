/*
 * Loads the page at the URL held in the host_feedback string resource into a JavaScript-enabled
 * WebView, with a Lottie loader shown until a page finishes. The close button and the back key
 * both leave through exitFeedback. onViewCreated sets up the loader, the close button, the key
 * handling and the page load. onPageFinished hides the loader and binds the root view's back key
 * to walk web history. onResume binds it to close at once, and onDestroyView shows the host
 * activity's bottom navigation again.
 */
package app.menu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import app.util.AppUtils;
import app.util.ClickHelper;

public class FeedbackFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returns before touching any view when the fragment is detached, so in that case no page
        // is loaded and no listener is set.
        if (getContext() == null)
            return;

        final LottieAnimationView loader = view.findViewById(R.id.progressLottie);
        loader.setVisibility(View.VISIBLE);
        // The animation is read by name from the app's assets and keeps playing until
        // onPageFinished cancels it.
        loader.setAnimation("pizza_loading.json");
        loader.playAnimation();

        RelativeLayout closeBtn = view.findViewById(R.id.backBtn);
        // The button closes the screen through exitFeedback, the same path back takes when no web
        // history is left.
        new ClickHelper(closeBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                exitFeedback();
                return false;
            }
        });

        final WebView webView = view.findViewById(R.id.features_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Handles back while the WebView itself holds focus. Only the key-up is acted on and
        // consumed, and the key-down is left unconsumed, so one press either steps back one page
        // or closes the screen.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        exitFeedback();
                    }
                    return true;
                }
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every page, including pages reached later by links. Nothing in this
                // class shows the loader again once it is hidden here.
                loader.cancelAnimation();
                loader.setVisibility(View.INVISIBLE);
                loader.animate().alpha(0f).setDuration(350).start();
                // Runs after every finished page. The root view takes focus, so back keys reach
                // its listener, which steps back in web history and closes the screen when there
                // is none.
                if (getView() != null){
                    getView().setFocusableInTouchMode(true);
                    getView().requestFocus();
                    getView().setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                } else {
                                    exitFeedback();
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        // A slash is appended to the resource value. A value that already ends in a slash would
        // therefore load a URL ending in two slashes.
        webView.loadUrl(getString(R.string.host_feedback) + "/");
    }

    /**
     * Sets a root-view listener that closes the screen on back at once, ignoring web history. A
     * View holds one OnKeyListener, so this listener and the one set in onPageFinished replace
     * each other, and the last one set wins.
     */
    public final void bindBackKey(){
        if (getView() != null){
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        exitFeedback();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. Back then closes the screen directly until another page finishes
        // and onPageFinished restores history navigation.
        bindBackKey();
    }

    public final void exitFeedback(){

        // Closing is left to AppUtils, given this instance and the host activity, which is null
        // once the fragment is detached.
        AppUtils.closeFragment(getActivity(), FeedbackFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_features_request_layout, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The cast requires the host to be a MainActivity. Bottom navigation is restored whenever
        // this view is torn down, whether through exitFeedback or any other way.
        if (getActivity() != null)
            ((MainActivity)getActivity()).showBottomNavigation();
        super.onDestroyView();
    }
}
