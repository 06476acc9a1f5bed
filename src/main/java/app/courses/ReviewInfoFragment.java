/*
 * Shows a help page in a WebView, loaded from Firebase Storage under a path built from the current
 * index, with a Lottie loading animation until the download URL resolves. When that URL cannot be
 * resolved, the same page under index 16 is tried instead. Both the back key and the back button
 * leave through navigateBack, which hands this fragment to AppUtils.showFragmentWithAnimation.
 */
package app.courses;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import app.util.AppUtils;
import app.util.ClickHelper;

public class ReviewInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.review_info_levels, container, false);

        // Right-to-left layout is applied only when AppUtils.isNativeLanguageRtl reports so;
        // otherwise the inflated direction is kept.
        if (AppUtils.isNativeLanguageRtl(getActivity())) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() == null) {
            return;
        }

        // The root view must be focusable and hold focus to receive key events, so that the back
        // key reaches the listener below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is acted on, so one press navigates back once; returning
                // true consumes it, while false lets every other key pass on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    goBack(ReviewInfoFragment.this);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();

        // Without a context the current index cannot be read, so nothing is loaded and the views
        // keep their inflated state.
        if (context == null) {
            return;
        }

        final WebView webView = view.findViewById(R.id.dialog_web_view);
        final LottieAnimationView loadingView = view.findViewById(R.id.progressLottie);

        loadingView.setVisibility(View.VISIBLE);
        loadingView.setAnimation("pizza_loading.json");
        loadingView.playAnimation();

        RelativeLayout backBtn = view.findViewById(R.id.backBtn);
        new ClickHelper(backBtn, true).setClickListener(new ClickHelper.ClickListener() {

            @Override
            public boolean onClick(View v) {
                goBack(ReviewInfoFragment.this);

                return false;
            }
        });

        // The storage instance is bound to one fixed bucket, so every path below is resolved
        // inside it.
        final FirebaseStorage storageRoot = FirebaseStorage.getInstance("gs://learning-resources.example");
        final StorageReference root = storageRoot.getReference();

        // With a current index of 5 the page is read from info/5/app/choose_levels.html.
        String path = "info/" + AppUtils.getCurrentIndex(context) + "/app/choose_levels.html";
        final StorageReference file = root.child(path);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        // Resolving the download URL is asynchronous; the page is loaded from that URL and the
        // animation is stopped once it arrives.
        file.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                webView.loadUrl(uri.toString());
                loadingView.cancelAnimation();
                loadingView.setVisibility(View.INVISIBLE);
                loadingView.animate().alpha(0).setDuration(350).start();
            }
        });

        // If the fallback lookup fails as well, the loading animation is hidden.
        file.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Fall back to the page of course 16.
                String path = "info/16/app/choose_levels.html";
                final StorageReference defaultFile = root.child(path);
                defaultFile.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        webView.loadUrl(uri.toString());
                        loadingView.cancelAnimation();
                        loadingView.setVisibility(View.INVISIBLE);
                        loadingView.animate().alpha(0).setDuration(350).start();
                    }
                });
                defaultFile.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception fallbackException) {
                        // Stopping and hiding the animation here leaves an empty web view rather
                        // than a loader that never ends.
                        loadingView.cancelAnimation();
                        loadingView.setVisibility(View.INVISIBLE);
                    }
                });
                defaultFile.getDownloadUrl();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Static entry used by the key listener and the back button; both end in navigateBack on the
     * given fragment.
     */
    public static void goBack(ReviewInfoFragment fragment) {
        fragment.navigateBack();
    }

    public final void navigateBack() {
        // Passes this fragment itself to AppUtils.showFragmentWithAnimation; getActivity() is null
        // once the fragment is detached.
        AppUtils.showFragmentWithAnimation(getActivity(), this);
    }
}
