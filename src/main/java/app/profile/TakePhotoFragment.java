/*
 * Shows a front-camera preview and saves one capture as avatar.jpg in the app's files directory.
 * onViewCreated first finds the preview and the capture button, then either starts the camera or
 * asks for the camera permission, and the permission result either starts it or leaves the screen.
 * startCamera waits for the CameraX provider future and, on the main thread, binds the preview,
 * analysis and capture use cases to this fragment's lifecycle. A successful save adds a
 * ShowPhotoFragment in mode 1 and then leaves through finishCapture. onDestroyView cancels the
 * future and clears previewView, so a provider that arrives late is never bound.
 */
package app.profile;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.french6000.R;
import com.google.common.util.concurrent.ListenableFuture;

import app.dialog.InfoDialog;

import java.io.File;
import java.util.concurrent.ExecutionException;

import app.util.AppUtils;

public class TakePhotoFragment extends Fragment
{
    public PreviewView previewView;
    public ImageView captureButton;

    /**
     * Sent with the permission request and matched in onRequestPermissionsResult to recognise the
     * answer.
     */
    public final int permissionRequestCode = 10;
    public final String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
    /**
     * Kept so that onDestroyView can cancel a provider lookup that is still pending.
     */
    public ListenableFuture<ProcessCameraProvider> cameraFuture;

    /**
     * A public no-argument constructor lets the framework recreate the fragment.
     */
    public TakePhotoFragment()
    {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.performace_take_photo_layout, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancelling and nulling the future, together with nulling previewView, makes a listener
        // that fires afterwards return without binding.
        if (cameraFuture != null)
        {
            cameraFuture.cancel(true);
            cameraFuture = null;
        }

        previewView = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // setupViews must run first, because startCamera uses captureButton and bindCamera uses
        // previewView.
        setupViews(view);

        if (hasCameraPermission())
        {
            startCamera();
        }
        else
        {
            requestCameraPermission();
        }
    }

    public void bindKeyListener()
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
                    // Only the release of the back key is consumed, and it leaves the screen
                    // directly without asking for confirmation.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            finishCapture();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    public final void bindCamera(ProcessCameraProvider cameraProvider)
    {
        // The target rotation is read from the display once, when binding happens, and is used to
        // orient the saved image.
        ImageCapture imageCapture = new ImageCapture.Builder()
                .setTargetRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation())
                .build();

        // Saves the shot to avatar.jpg, then opens the photo preview
        captureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getActivity() != null)
                {
                    // Every capture overwrites the same file, which ShowPhotoFragment reads back.
                    File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/" + "avatar.jpg");

                    ImageCapture.OutputFileOptions.Builder outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file);

                    // The callback runs on the main executor, so the fragment transaction below
                    // runs on the main thread.
                    imageCapture.takePicture(outputFileOptions.build(), ContextCompat.getMainExecutor(getActivity()), new ImageCapture.OnImageSavedCallback()
                    {
                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults)
                        {

                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            ShowPhotoFragment showPhotoFragment = new ShowPhotoFragment();
                            // Mode 1 gives the preview its mode-1 title and makes it re-show the
                            // fragment tagged performance_take_photo_fragment_tag when the photo
                            // is discarded.
                            showPhotoFragment.setMode(1);
                            transaction.setCustomAnimations(0, 0);
                            transaction.add(R.id.CoursesContentContainer, showPhotoFragment, "performance_show_photo_fragment_tag").commit();

                            // Leaves only after the preview has been added, so the preview ends up
                            // shown on top.
                            finishCapture();
                        }

                        @Override
                        public void onError(@NonNull ImageCaptureException exception)
                        {
                        }
                    });
                }
            }
        });

        Preview preview = new Preview.Builder().build();

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();

        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Bound to this fragment as the lifecycle owner, so the camera opens and closes with the
        // fragment's own lifecycle.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, imageCapture, preview);
    }

    public final void startCamera()
    {
        // The button is shown here and hidden again if getting the provider fails, so it is only
        // usable while a camera is being set up.
        captureButton.setVisibility(View.VISIBLE);
        cameraFuture = ProcessCameraProvider.getInstance(getActivity());
        // The listener keeps this local copy, so it checks the future it was attached to even
        // after onDestroyView has nulled the field.
        final ListenableFuture<ProcessCameraProvider> future = cameraFuture;

        cameraFuture.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Returns early when the view has been destroyed. Because the listener runs
                    // only after the future has completed, get does not block.
                    if (future.isCancelled() || previewView == null) return;
                    ProcessCameraProvider cameraProvider = future.get();
                    bindCamera(cameraProvider);
                } catch (ExecutionException | InterruptedException e)
                {
                    e.printStackTrace();
                    captureButton.setVisibility(View.GONE);
                }
            }
        }, ContextCompat.getMainExecutor(getActivity()));
    }

    public final void requestCameraPermission()
    {
        requestPermissions(cameraPermissions, permissionRequestCode);
    }


    public final boolean hasCameraPermission()
    {
        // Checks the permission state directly, so it reflects a grant or a revoke made outside
        // the app.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public final void finishCapture()
    {
        // Passes this fragment to AppUtils.showFragmentWithAnimation, then re-arms the
        // edit-profile fragment's back-key listener so it handles the back key again.
        AppUtils.showFragmentWithAnimation(getActivity(), this);

        Fragment editProfileFragment = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
        if (editProfileFragment != null) ((EditProfileFragment) editProfileFragment).setupKeyListener();
    }

    public final void setupViews(@NonNull View root)
    {
        previewView = root.findViewById(R.id.previewView);
        captureButton = root.findViewById(R.id.capture_button);

        RelativeLayout backButton = root.findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishCapture();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode)
        {
            // Re-checks the actual permission instead of reading grantResults, so the same branch
            // is chosen whichever way the grant happened.
            if (hasCameraPermission())
            {
                startCamera();
            }
            else
            {
                // Permission permanently denied: explain before leaving
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                {
                    InfoDialog dialog = new InfoDialog();
                    dialog.setListener(new InfoDialog.DismissListener()
                    {
                        @Override
                        public void onDismiss()
                        {
                            finishCapture();
                        }
                    });
                    dialog.showInfo(getActivity(), getResources().getString(R.string.p_b_e16t), getResources().getString(R.string.p_b_e16));
                }
                else
                {
                    // The user declined but can still be asked again, so the screen is left
                    // without showing any dialog.
                    finishCapture();
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sets the focus and the back-key listener again on every resume.
        bindKeyListener();
    }
}
