/*
 * Builds a picture of the day's challenge grid as colored square tiles with a bee image chosen by
 * the try count, and shares it through the system chooser. onViewCreated hides the grid container
 * and waits for the first layout so the grid has a measured height. It then calls populateMatrix,
 * and 150 ms later either requests storage permission or captures the container with
 * captureShareImage and starts a share intent. The dialog dismisses itself in both cases.
 * captureShareImage reuses a stored image with the same day's name instead of inserting another
 * one.
 */
package app.challenge;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import app.dialog.InfoDialog;
import app.model2.ItemGroup;
import app.model2.LabeledCount;
import app.util.AppUtils;
import app.util.ClickHelper;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

public class ShareDialog extends DialogFragment {
    public View rootView;
    public LayoutInflater inflater;
    /**
     * 3 dp converted to pixels. It is used as both the padding and the margin of every tile.
     */
    public int padding = AppUtils.dpToPx(3);

    public ShareDialog() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.challenge_share_dialog_layout, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            rootView = view;

            inflater = LayoutInflater.from(getContext());

            View shareBtn = view.findViewById(R.id.shareBtn);
            View matrixBeeContainer = view.findViewById(R.id.matrixBeeContainer);
            LinearLayout matrixLayout = rootView.findViewById(R.id.matrixContainer);
            ImageView beeImg = view.findViewById(R.id.beeImg);

            ChallengeProgressManager challengeProgressManager = new ChallengeProgressManager();
            int tries = challengeProgressManager.getTriesCount(getContext());
            // The try count picks the bee drawable through beeImageFor.
            int imgResId = beeImageFor(tries);

            beeImg.setImageResource(imgResId);

            // INVISIBLE, not GONE, so the container still gets its size in layout.
            // captureShareImage needs a non-zero width and height to build its bitmap.
            matrixBeeContainer.setVisibility(View.INVISIBLE);

            matrixLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getContext() != null) {
                        // The listener removes itself so the grid is built and the share is
                        // started only once.
                        matrixLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        populateMatrix();

                        // Once the grid is laid out, share a snapshot of it (or ask for storage permission first)
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // When the permission is missing, only the request (code 10) is
                                // made and nothing is shared on this pass. The dismiss below still
                                // runs.
                                if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    if (getContext() instanceof MainActivity) {
                                        ActivityCompat.requestPermissions((MainActivity) getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                                    } else {
                                        ActivityCompat.requestPermissions((wpActivity) getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                                    }
                                } else {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        // The read grant lets the receiving app open the content
                                        // URI placed in the stream extra.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setType("image/*");

                                        try {
                                            Uri uri = captureShareImage(matrixBeeContainer);

                                            if (uri != null) {
                                                intent.setDataAndType(uri, getContext().getContentResolver().getType(uri));
                                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                            }
                                        } catch (Exception e) {
                                            String log = "ex: " + e;
                                        }

                                        getContext().startActivity(Intent.createChooser(intent, getResources().getString(R.string.w_c_d_d_t)));
                                    } catch (Exception e) {
                                        String ex = "2: " + e.getMessage();
                                    }
                                }

                                // The dialog closes after both the permission branch and the share
                                // branch.
                                try {
                                    dismiss();
                                } catch (Exception e) {
                                }
                            }
                        }, 150);
                    }
                }
            });

            // The share button only dismisses and calls getShareState. The share itself comes from
            // the layout callback above.
            new ClickHelper(shareBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                    }

                    ShareDialog.this.getShareState();

                    return false;
                }
            });
        }
    }

    /**
     * Tries 1 through 6 map to bee_gw_7 down to bee_gw_2, so 3 tries gives bee_gw_5. Any other
     * count, including 0 or more than 6, gives bee_gw_1.
     */
    public final int beeImageFor(int tries) {
        switch (tries) {
            case 1:
                return R.drawable.bee_gw_7;
            case 2:
                return R.drawable.bee_gw_6;
            case 3:
                return R.drawable.bee_gw_5;
            case 4:
                return R.drawable.bee_gw_4;
            case 5:
                return R.drawable.bee_gw_3;
            case 6:
                return R.drawable.bee_gw_2;
            default:
                return R.drawable.bee_gw_1;
        }
    }

    public static class ShareToken {

    }

    public ShareToken getShareState() {
        return null;
    }

    /**
     * Counts 1, 2 and 3 select the correct, spot and wrong tile backgrounds. Any other value
     * selects the hidden background.
     */
    public final int tileBackgroundFor(int rawValue) {
        switch (rawValue) {
            case 1:
                return R.drawable.ch_share_correct_bg;
            case 2:
                return R.drawable.ch_share_spot_bg;
            case 3:
                return R.drawable.ch_share_wrong_bg;
            default:
                return R.drawable.ch_share_hide_bg;
        }
    }

    /**
     * Uses the inflater field set in onViewCreated, so it must not run before that. Each tile is
     * added as a cellSize by cellSize square, and the count of tileState picks its background. The
     * cast requires letterTxt's parent in ch_button_layout to be a ConstraintLayout.
     */
    public final void addLetterButton(LinearLayout linearLayout, int cellSize, LabeledCount tileState) {
        if (getContext() != null && linearLayout != null) {
            String log = tileState.getLabel() + " " + tileState.getCount();

            View view = inflater.inflate(R.layout.ch_button_layout, null);
            linearLayout.addView(view, cellSize, cellSize);

            TextViewCustom letterTxt = view.findViewById(R.id.letterTxt);

            Drawable drawable = ContextCompat.getDrawable(getContext(), tileBackgroundFor(tileState.getCount()));

            letterTxt.setBackground(drawable);
            letterTxt.setPadding(padding, padding, padding, padding);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) letterTxt.getLayoutParams();
            params.setMargins(padding, padding, padding, padding);
            letterTxt.setLayoutParams(params);
        }
    }

    /**
     * Takes the day's word, lowercases it, builds an empty grid from it and marks the stored
     * letter states. It then adds one centered horizontal row per group, with one tile per item.
     * If there is no word, an error dialog is shown instead.
     */
    public final void populateMatrix() {
        if (getContext() != null && rootView != null) {
            AppUtils.getLanguageId2(getContext());
            ChallengeProgressManager challengeProgressManager = new ChallengeProgressManager();
            int wordId = challengeProgressManager.getWordId(getContext());
            String wordToLearn = new ChallengeProgressManager().getTodayWord(getContext(), wordId);

            if (wordToLearn != null) {
                String word = wordToLearn.toLowerCase();
                ArrayList<ItemGroup> markedSet = challengeProgressManager.createEmptyGrid(word);
                markedSet = challengeProgressManager.markLetters(getContext(), wordId, markedSet);

                LinearLayout matrixLayout = rootView.findViewById(R.id.matrixContainer);

                matrixLayout.removeAllViewsInLayout();

                // Six rows of square cells fill the measured height. For example, 600 px gives 100
                // px cells. Before layout the height is 0 and every cell would be zero-sized,
                // which is why this runs from the layout callback.
                int cellSize = matrixLayout.getMeasuredHeight() / 6;

                String log = matrixLayout.getMeasuredWidth() + " " + matrixLayout.getMeasuredHeight() + " " + cellSize;

                for (int i = 0; i < markedSet.size(); i++) {
                    LinearLayout linearLayout = new LinearLayout(getContext());
                    matrixLayout.addView(linearLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setGravity(Gravity.CENTER);

                    for (int i_l = 0; i_l < markedSet.get(i).getItems().size(); i_l++) {
                        addLetterButton(linearLayout, cellSize, markedSet.get(i).getItems().get(i_l));
                    }
                }
            } else
                new InfoDialog().showInfo(getContext(), getResources().getString(R.string.dialog_wrong_title), getResources().getString(R.string.dialog_wrong_message, "Unexpected Error"));
        }
    }

    /**
     * Returns a content URI for the day's image, or null if there is no activity, the view is
     * null, or any step throws. A null path from insertImage makes Uri.parse throw, and that is
     * caught here too.
     */
    @Nullable
    public Uri captureShareImage(View view) {
        try {
            if (getActivity() != null && view != null) {
                Bitmap bitmap;
                String path;

                // The file name carries the network date in yyyy-MM-dd form, so there is one name
                // per day. insertImage stores it as the title, or as the display name on newer
                // systems.
                String name = "fel_daily_challenge_" + AppUtils.formatDate(AppUtils.getNetworkTime(), "yyyy-MM-dd") + ".jpg";
                path = null;
                // Looks for an existing image whose title or display name equals today's name. If
                // one is found, its URI is returned without drawing again, so a second share on
                // the same day sends the stored picture rather than the current view.
                Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.TITLE + "=? OR " + MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{name, name}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        path = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString();
                    }
                    cursor.close();
                }

                if (path == null) {
                    // Draws the view at its current size into an ARGB_8888 bitmap. A zero width or
                    // height makes createBitmap throw, which leads to a null result.
                    bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    view.draw(canvas);

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                    path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, name, null);
                }

                return Uri.parse(path);
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Shows the dialog with no tag. The grid, the capture and the share all follow from
     * onViewCreated.
     */
    public void showShare(FragmentManager fragmentManager) {
        show(fragmentManager, null);
    }
}
