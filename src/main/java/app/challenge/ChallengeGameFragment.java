/*
 * Runs a daily word-guessing puzzle made of a grid of guess rows and an on-screen keyboard. Both
 * are lists of ItemGroup rows whose LabeledCount cells carry a letter and a status: 0 unrated, 1
 * right place, 2 elsewhere in the word, 3 absent, as getCellBg maps them. onViewCreated stores the
 * root view and inflater, wires the confirm and clear buttons and calls init, which loads the word
 * id and target word, rebuilds the grid with saved guesses, rates them and defers view building to
 * a GlobalLayoutListener until sizes are known. Key taps write into the cell under the shared
 * cursor and clearLetter steps it back. gamePlay rates a full row through colorRow, then either
 * saves a win or loss, or moves the cursor down and saves the rows played. From the third row on,
 * showHint places a press-and-hold hint button beside the previous row.
 */
package app.challenge;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.dashboard3.BaseSignInActivity;
import app.game.quiz.WordListFragment;
import app.model2.ItemGroup;
import app.model2.LabeledCount;
import app.model4.NavigationEvent;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.KeyClickListener;
import app.util.SoundPlayer;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * GlobalLayoutListener and RevealRunnable reach the public matrix field and the buildGroups,
 * buildMatrix and showHint methods directly.
 */
public class ChallengeGameFragment extends WordListFragment {

    // ================================
    // UI
    // ================================
    public View rootView;
    /**
     * Set in onViewCreated; buildGroups and addCell inflate every key and cell through it, so both
     * need onViewCreated to have run first.
     */
    public LayoutInflater inflater;

    // ================================
    // Игровое состояние
    // ================================
    public ArrayList<ItemGroup> matrix;     // игровая сетка, где пользователь вводит слова
    /**
     * Key counts are 0 for a plain letter and -1 for the backspace key '<', and buildGroups gives
     * -2 keys a wider width; colorRow overwrites letter keys with statuses 1 to 3, which getKeyBg
     * turns into colors.
     */
    public ArrayList<ItemGroup> groups;     // визуальная клавиатура
    /**
     * Replaced in init by the target word's length; buildMatrix divides the grid width by it to
     * size the cells.
     */
    public int wordLength = 5;              // длина слова
    /**
     * Used for cell sizing in buildMatrix, the row wrap in getLastMatrixLetterPosition and the
     * hint trigger in gamePlay; the number of grid rows comes from createEmptyGrid, and gamePlay
     * uses matrix.size() to find the last row.
     */
    public int maxAttempts = 6;             // максимум попыток
    /**
     * Row and column of the cell the next key writes to. The column stops on a row's last cell
     * instead of moving past it, and the row advances only in gamePlay after a rated guess; init
     * replaces the whole array, so other code should not keep a reference to it.
     */
    public int cursor[] = new int[2];       // [row, col] позиция ввода
    /**
     * Overwritten in onViewCreated from a dimension resource before any cell is built.
     */
    public int padding = AppUtils.dpToPx(3);        // отступы внутри квадратов
    /**
     * While false, every letter label on keys and cells is shown lower-cased.
     */
    public boolean isDBUppercase = false;           // регистр (сейчас нижний)
    public HintDialog hintDialog;                   // показ подсказки

    /**
     * Replaced by fetchServerWord; the same id keys the saved progress, the stored hint and the
     * hint dialog.
     */
    public int wordId = 1;                          // ID слова
    /**
     * Null until init fetches it; init builds nothing when it is null or empty, and colorRow and
     * getHintResult read it.
     */
    public String targetWord;                       // загаданное слово
    /**
     * Created in onViewCreated; gamePlay checks it for null before each feedback sound.
     */
    public SoundPlayer soundPlayer;                 // воспроизведение звуков
    // ================================
    // Инициализация строк клавиатуры
    // ================================
    public final ArrayList<ItemGroup> createKeyboardGroups() {
        // Parses the language's alphabet string into key rows: '@' and '$' close the current row,
        // '#' appends a backspace key '<' with count -1 and then closes the row, and every other
        // character becomes a letter key with count 0. For example "abc#de" gives rows [a, b, c,
        // <] and [d, e]. A marker right after another marker adds an empty row.
        ArrayList<ItemGroup> result = new ArrayList<>();
        ArrayList<LabeledCount> row = new ArrayList<>();

        String alphabet = AppUtils.getChallengeAlphabet(getContext(), AppUtils.getLanguageId2(getContext()));

        for (int i = 0; i < alphabet.length(); i++) {
            if (alphabet.charAt(i) == '@') {
                result.add(new ItemGroup(null, row));
                row = new ArrayList<>();
            } else if (alphabet.charAt(i) == '#') {
                row.add(new LabeledCount("<", -1));
                result.add(new ItemGroup(null, row));
                row = new ArrayList<>();
            } else if (alphabet.charAt(i) == '$') {
                result.add(new ItemGroup(null, row));
                row = new ArrayList<>();
            } else {
                row.add(new LabeledCount(String.valueOf(alphabet.charAt(i)), 0));
            }
        }

        // Keeps the final row when the string does not end with a marker.
        if (!row.isEmpty()) {
            result.add(new ItemGroup(null, row));
        }

        // Приведение всех букв к нужному регистру
        for (int i = 0; i < result.size(); i++) {
            for (int k = 0; k < result.get(i).getItems().size(); k++) {
                // Negative counts mark control keys such as '<', whose labels keep their case.
                if (result.get(i).getItems().get(k).getCount() >= 0)
                    if (isDBUppercase)
                        result.get(i).getItems().get(k).setLabel(result.get(i).getItems().get(k).getLabel().toUpperCase());
                    else
                        result.get(i).getItems().get(k).setLabel(result.get(i).getItems().get(k).getLabel().toLowerCase());
            }
        }

        return result;
    }

    // ================================
    // Получение всех введённых слов из матрицы
    // ================================
    public final List<String> getPlayedRows() {
        // Joins the non-empty labels of each row in column order and keeps only the rows that
        // produced text. A partly typed current row contributes just its typed letters, e.g. "ca",
        // and untouched rows are skipped. This list is what saveLastWord and saveProgress store.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < matrix.size(); i++) {
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < matrix.get(i).getItems().size(); k++) {
                if (!matrix.get(i).getItems().get(k).getLabel().isEmpty())
                    sb.append(matrix.get(i).getItems().get(k).getLabel());
            }
            if (sb.length() > 0)
                rows.add(sb.toString()); // добавляем только непустую строку
        }
        return rows;
    }
    public final int getKeyLetterStatus(String letter) {
        // Scans every cell in row-major order for the letter, ignoring case. Any match with status
        // 1 makes the result 1; otherwise the result is the status of the last match, or 0 when
        // the letter is absent. For example a letter rated 2 in row 0 and 3 in row 1 returns 3,
        // while 2 in row 0 and 1 in row 1 returns 1. colorRow stores this as the key's count.
        int status = 0;
        boolean isRemove = false;
        for (int row = 0; row < matrix.size(); row++) {
            for (int col = 0; col < matrix.get(row).getItems().size(); col++) {
                if (matrix.get(row).getItems().get(col).getLabel().equalsIgnoreCase(letter)) {
                    status = matrix.get(row).getItems().get(col).getCount();
                    if (matrix.get(row).getItems().get(col).getCount() == 1)
                        isRemove=true;
                }
            }
        }
        return isRemove?1:status;
    }
    // ================================
    // Поиск последней ячейки с ненулевым статусом
    // ================================
    public final int [] getLastMatrixLetterPosition() {
        // Finds the last cell in row-major order whose status is not 0, that is the last rated
        // guess letter, and returns {0, 0} when there is none. When that cell ends its row and
        // attempts remain, the position moves to the start of the next row: with two rated
        // 5-letter rows, cell (1, 4) becomes (2, 0). init uses the result as the cursor and as the
        // last row to recolor.
        int position[] = new int[2];
        for (int row = 0; row < matrix.size(); row++) {
            for (int col = 0; col < matrix.get(row).getItems().size(); col++) {
                if (matrix.get(row).getItems().get(col).getCount() != 0) {
                    position[0] = row;
                    position[1] = col;
                }
            }
        }
        // если это последняя ячейка строки — переносим курсор на следующую строку
        if (position[0] < maxAttempts - 1 && position[1] == matrix.get(position[0]).getItems().size() - 1) {
            position[0]++;
            position[1] = 0;
        }
        return position;
    }

    // ================================
    // Получение максимального числа кнопок в строке клавиатуры
    // ================================
    public final int getGroupMaxItemsCount() {
        // Width in keys of the widest keyboard row; buildGroups divides the container width by it,
        // so every key uses the widest row's key width.
        int max = 0;
        for (int i = 0; i < groups.size(); i++)
            max = Math.max(max, groups.get(i).getItems().size());
        return max; // сколько кнопок в самой широкой строке
    }

    public final String fetchServerWord() {
        // wordId is set first because getTodayWord is asked for the word with that id; both fields
        // stay set for the rest of the game, and the target is also returned.
        ChallengeProgressManager progressManager = new ChallengeProgressManager();
        wordId = progressManager.getWordId(getContext());
        targetWord = new ChallengeProgressManager().getTodayWord(getContext(), wordId);
        return targetWord;

    }

    public final void reduceClear() {
        // Dims the clear button to 30% only when it is fully opaque, so calls made while it is
        // already dim or fading do not restart the animation.
        if (getContext() == null) return;
        if (rootView == null) return;
        View clear = rootView.findViewById(R.id.clearBtn);
        if (clear != null) {
            if (clear.getAlpha() == 1) {
                clear.animate().alpha(0.3f).setDuration(250).start();
            }

        }
    }

    public final void reduceSubmit() {
        // Same dimming rule as reduceClear, for the confirm button; onViewCreated, clearLetter and
        // gamePlay call it whenever the row cannot be submitted.
        if (getContext() == null) return;
        if (rootView == null) return;
        View done = rootView.findViewById(R.id.confirmBtn);
        if (done != null) {
            if (done.getAlpha() == 1) {
                done.animate().alpha(0.3f).setDuration(250).start();
            }
        }
    }

    public final void init(View rootView) {
        // Needs onViewCreated to have set this.rootView first, because colorRow reads that field
        // without a null check.
        if (rootView == null || getContext() == null) return;
        fetchServerWord();
        // With no target word nothing is built: matrix stays unset and no layout listener is
        // registered.
        if (targetWord == null || targetWord.isEmpty()) return;

        wordLength = targetWord.length();

        // сбрасываем матрицу и считаем уже введённые слова
        matrix = new ChallengeProgressManager().markLetters(getContext(), wordId, new ChallengeProgressManager().createEmptyGrid(targetWord));
        // строим визуальную клавиатуру
        groups = createKeyboardGroups();
        cursor[0] = 0;
        cursor[1] = 0;
        // The returned array replaces the cursor, so input resumes right after the saved guesses.
        cursor=getLastMatrixLetterPosition();
        // groups must already exist because colorRow also recolors keys, and the loop includes the
        // cursor row itself. The grid and keyboard views are built afterwards by the layout
        // listener, so the counts set here are what buildMatrix and buildGroups read to choose
        // backgrounds.
        for (int w=0;w<=cursor[0];w++){
            colorRow(w);
        }
        // Measured sizes exist only after a layout pass, so GlobalLayoutListener calls
        // buildGroups, buildMatrix and then showHint once the container has been laid out.
        View contentContainer = rootView.findViewById(R.id.contentContainer);

        // ждём окончания layout pass, чтобы корректно рассчитать размеры
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this, contentContainer, rootView));
    }

    public final void showHint(View rootView) {
        // The button appears only when the cursor is on the third row or later, and it is anchored
        // to the last cell of the row just played.
        if (rootView == null) return;
        View letterView;
        View hintBtn = rootView.findViewById(R.id.hintBtn);
        if (cursor[0] >= 2) {
            LinearLayout rowsContainer = rootView.findViewById(R.id.matrixContainer);
            LinearLayout rowLayout = (LinearLayout) rowsContainer.getChildAt(cursor[0] - 1);
            letterView = rowLayout.getChildAt(rowLayout.getChildCount() - 1);
            if (letterView == null) return;

            // Worked example at density 3 with a 1080 px root: size is 108 px, and a 120 px cell
            // at x 800, y 400 gives marginR = 1080 - 920 - 54 = 106 and marginT = 400 + 6 = 406.
            // The top margin centers the button on the cell vertically, and the right margin is
            // the gap between the cell and the root's right edge minus 18 dp.
            int size = AppUtils.dpToPx(36);
            int locationXY[] = AppUtils.getRelativeLocation(this.rootView, letterView);
            int side = letterView.getMeasuredHeight();
            int marginR = (this.rootView.getMeasuredWidth() - (locationXY[0] + side)) - AppUtils.dpToPx(18);
            int marginT = locationXY[1] + (side - size) / 2;
            String log = size + " " + side + " " + marginT + " " + marginR + " " + this.rootView.getMeasuredWidth() + " " + locationXY[0] + " " + locationXY[1];
            ConstraintLayout.LayoutParams hintParam = (ConstraintLayout.LayoutParams) hintBtn.getLayoutParams();
            hintParam.setMargins(0, marginT, marginR, 0);
            // A hidden button is placed at once and grows from zero. A visible one shrinks for 250
            // ms, and the delayed runnable applies the new margins after those same 250 ms, so the
            // move happens while the button is invisible.
            if (hintBtn.getVisibility() == View.GONE) {
                hintBtn.setLayoutParams(hintParam);
                hintBtn.setScaleX(0);
                hintBtn.setScaleY(0);
                hintBtn.setVisibility(View.VISIBLE);
                hintBtn.animate().scaleX(1).scaleY(1).setDuration(250).setInterpolator(new OvershootInterpolator()).start();
            } else {


                hintBtn.animate().scaleX(0).scaleY(0).setDuration(250).setInterpolator(new AnticipateInterpolator()).start();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hintBtn.setLayoutParams(hintParam);

                        hintBtn.animate().scaleX(1).scaleY(1).setDuration(250).setInterpolator(new OvershootInterpolator()).start();
                    }
                }, 250);
            }

            // Press and hold: ACTION_DOWN opens a new HintDialog at the button's margins for this
            // word and the cursor row, and ACTION_UP animates it out. Returning true for every
            // event keeps the gesture's later events, including ACTION_UP, coming to this
            // listener. The listener is set again on each call, so it captures the current
            // margins.
            hintBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (getContext() == null) return true;
                    String actionLog = event.getAction() + "";
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        hintDialog = new HintDialog();
                        hintDialog.setHintListener(new HintDialog.HintListener() {
                        });
                        hintDialog.showHint(getChildFragmentManager(), marginT, marginR, wordId, cursor[0]);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (hintDialog != null) {
                            hintDialog.animateOut();
                        }
                    }
                    return true;
                }
            });
        } else {
            hintBtn.setVisibility(View.GONE);
        }
    }

    // ================================
// Проверка, есть ли буква в строке (без учёта регистра)
// ================================
    public final boolean containsLetter(int row, String letter) {
        // colorRow uses this to pick only the keys whose letters appear in the row just rated.
        for (int col = 0; col < matrix.get(row).getItems().size(); col++) {
            if (matrix.get(row).getItems().get(col).getLabel().equalsIgnoreCase(letter)) {
                return true;
            }
        }
        return false;
    }

    // ================================
// Выход из игры
// ================================
    public final void exitGame() {
        // Posts navigation event 7 before finishing the host; the cast requires the fragment's
        // context to be an Activity.
        EventBus.getDefault().post(new NavigationEvent(7));
        if (getContext() != null) ((Activity) getContext()).finish();
    }

    // ================================
// Вернуть кнопку "Clear" в нормальное состояние
// ================================
    public final void restoreClearButton() {
        // Animates back to full opacity only when dimmed, so repeated key taps do not restart the
        // fade.
        if (getContext() == null) return;

        if (rootView == null) return;

        View clearBtn = rootView.findViewById(R.id.clearBtn);
        if (clearBtn != null) {
            float currentAlpha = clearBtn.getAlpha();
            if (currentAlpha < 1f) {
                clearBtn.animate().alpha(1f).setDuration(250).start();
            }
        }
    }

    // ================================
// Вернуть кнопку "Confirm" в нормальное состояние
// ================================
    public final void restoreConfirmButton() {
        // Confirm-button counterpart of restoreClearButton; addClickListener calls it when a
        // letter lands in a row's last cell.
        if (getContext() == null) return;

        if (rootView == null) return;

        View confirmBtn = rootView.findViewById(R.id.confirmBtn);
        if (confirmBtn != null) {
            float currentAlpha = confirmBtn.getAlpha();
            if (currentAlpha < 1f) {
                confirmBtn.animate().alpha(1f).setDuration(250).start();
            }
        }
    }

    // ================================
// Построение визуальной клавиатуры
// ================================
    public final int buildGroups() {
        // Returns the keyboard's total height so buildMatrix can leave room for it, or 0 when
        // there is no context or root view.
        if (getContext() == null) return 0;

        if (rootView == null) return 0;

        LinearLayout keysContainer = rootView.findViewById(R.id.keyboardContainer);
        keysContainer.removeAllViewsInLayout(); // очищаем старую раскладку

        int maxKeys = getGroupMaxItemsCount();
        int groupsCount = groups.size();
        float itemRatio = 1.7f;
        // Worked example: a 1000 px container whose widest row has 10 keys gives sideSize 100 and
        // itemSize 170. With 4 rows, rowHeight becomes max(510 / 4, 100) = 127, so the keyboard
        // takes 508 px, about the height of three full-size rows.
        int sideSize = keysContainer.getMeasuredWidth() / maxKeys;
        int itemSize = (int) (sideSize * itemRatio);
        int minHeight = sideSize;
        int rowHeight = itemSize;

        // при большом числе рядов высота уменьшается, но не меньше ширины кнопки
        if (groupsCount > 3)
            rowHeight = Math.max((itemSize * 3) / groupsCount, minHeight);

        int totalHeight = groupsCount * rowHeight;

        String log = maxKeys + " " + sideSize + " " + rowHeight;

        // создаём строки клавиатуры
        for (int row = 0; row < groups.size(); row++) {
            LinearLayout layout = new LinearLayout(getContext());
            keysContainer.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(isAlignRight(row) ? Gravity.END : Gravity.CENTER);

            // создаём клавиши
            for (int col = 0; col < groups.get(row).getItems().size(); col++) {
                LabeledCount item = groups.get(row).getItems().get(col);
                final int currentBg = getKeyBg(item.getCount());

                View itemLayout = inflater.inflate(R.layout.ch_key_button_layout, null);
                // Keys with count -2 get the wider itemSize width and all others are sideSize
                // wide; every key is rowHeight tall.
                layout.addView(itemLayout, item.getCount() == -2 ? itemSize : sideSize, rowHeight);

                // TextView для буквы на кнопке
                TextViewCustom text = itemLayout.findViewById(R.id.letterTxt);
                // The tag holds the id of the background drawable now shown, which colorRow
                // compares to decide whether a key needs to animate.
                text.setTag(currentBg);
                text.setBackground(ContextCompat.getDrawable(getContext(), currentBg));
                text.setTextColor(getResources().getColor(R.color.ch_text_color));

                // Count -2 keys show their label as stored; all other keys follow isDBUppercase.
                if (item.getCount() == -2) text.setText(item.getLabel());
                else text.setText(isDBUppercase ? item.getLabel().toUpperCase() : item.getLabel().toLowerCase());
                addClickListener(itemLayout, item);
            }
        }
        return totalHeight;
    }

    // ================================
    // Построение игровой сетки (matrix)
    // ================================
    public final void buildMatrix(int keysHeight) {
        if (getContext() == null) return;

        if (rootView == null) return;

        View contentContainer = rootView.findViewById(R.id.contentContainer);
        LinearLayout matrixContainer = rootView.findViewById(R.id.matrixContainer);
        View bottomContainer = rootView.findViewById(R.id.buttonsContainer);

        matrixContainer.removeAllViewsInLayout(); // очищаем старую матрицу

        // Available height is the content container minus the action bar, the bottom buttons, the
        // keyboard height from buildGroups and two small paddings.
        int width = matrixContainer.getMeasuredWidth() - AppUtils.dpToPx(36); // немного отступов в сторонах
        int height = contentContainer.getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.action_bar_top_size)
                - (bottomContainer.getMeasuredHeight() + keysHeight +
                getResources().getDimensionPixelSize(R.dimen.padding_small) * 2);

        // размер одной ячейки
        int side = width / wordLength;
        // Cells stay square, and side is the smaller of width / wordLength and height /
        // maxAttempts. For example, a width of 1000 with 5 letters gives 200, but with a height of
        // 900 six rows would need 1200, so side becomes 150.
        if (side * maxAttempts > height) side = height / maxAttempts;

        String log = height + " " + keysHeight + " " + bottomContainer.getMeasuredHeight();

        // создаём строки сетки
        int totalCells = 0;
        for (int row = 0; row < matrix.size(); row++) {
            LinearLayout layout = new LinearLayout(getContext());
            matrixContainer.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);

            for (int col = 0; col < matrix.get(row).getItems().size(); col++) {
                totalCells++;
                addCell(layout, side, matrix.get(row).getItems().get(col)); // создаём каждую ячейку
            }
        }
        // Spreads the staggered reveal over about 350 ms: 30 cells give 350 / 30 = 11 ms steps, so
        // the last cell starts at 319 ms. addCell leaves every cell at zero scale, so this pass is
        // what makes the cells visible.
        long cellDelay = 350 / totalCells;

        // анимация появления ячеек по очереди
        int index = 0;
        for (int row = 0; row < matrix.size(); row++)
            for (int col = 0; col < matrix.get(row).getItems().size(); col++) {
                LinearLayout gameLayout = ((LinearLayout) matrixContainer.getChildAt(row));
                View cellLayout = gameLayout.getChildAt(col);
                if (cellLayout == null) continue;

                cellLayout.animate().scaleX(1).scaleY(1).setDuration(200).setStartDelay(index * cellDelay)
                        .setInterpolator(new OvershootInterpolator()).start();
                index++;
            }
    }


    // ================================
// Проверка, есть ли "полное совпадение" или "позиционное совпадение" (count 1 или 2)
// ================================
    public final boolean rowDirectlySet(int row) {
        // True when the row has any letter in the right place (1) or elsewhere in the word (2);
        // gamePlay uses it to pick feedback sound 1 instead of 0.
        for (int col = 0; col < matrix.get(row).getItems().size(); col++) {
            if (matrix.get(row).getItems().get(col).getCount() == 1 || matrix.get(row).getItems().get(col).getCount() == 2) {
                return true;
            }
        }
        return false;
    }

    // ================================
    // Определяем, нужно ли прижимать ряд к правому краю
    // ================================
    public final boolean isAlignRight(int row) {
        // True for rows holding a control key with a negative count, such as the '<' added for
        // '#', so buildGroups aligns that row to the end instead of centering it.
        for (int col = 0; col < groups.get(row).getItems().size(); col++) {
            if (groups.get(row).getItems().get(col).getCount() < 0)
                return true;
        }
        return false; // обычно клавиатура центруется
    }

    // ================================
    // Проверка слова в строке
    // ================================
    public final boolean checkWordInRow(ArrayList<LabeledCount> word) {
        // Joins the row's labels into one word and passes it to isWordExist; gamePlay rates the
        // row only when this returns true and shows a toast otherwise.
        String text = "";
        for (LabeledCount item : word) {
            text += item.getLabel();
        }
        return isWordExist(text);
    }


    // ================================
// Проверка, угадана ли строка полностью (все count == 1)
// ================================
    public final boolean isCorrectRow(int row) {
        // Reads the counts colorRow has just written, so gamePlay calls it only after colorRow; a
        // row with no cells would count as correct.
        for (int i = 0; i < matrix.get(row).getItems().size(); i++) {
            if (matrix.get(row).getItems().get(i).getCount() != 1) {
                return false;
            }
        }
        return true; // все буквы правильные
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // focusable и requestFocus нужны, чтобы перехватывать кнопку "Назад"
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the back key's ACTION_UP exits; its down event returns false.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        exitGame();
                        return true; // Событие поглощено
                    }
                    return false; // Системе (обычная навигация)
                }
            });
        }
    }

    // ================================
    // Lifecycle + Layout
    // ================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.challenge_game_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null) return;

        // rootView and inflater must be set before init, because colorRow, buildGroups,
        // buildMatrix and addCell use them.
        rootView = view;
        this.inflater = LayoutInflater.from(getContext());
        // Replaces the 3 dp default with the dimension resource; addCell applies it as both text
        // padding and margin.
        padding = getResources().getDimensionPixelSize(R.dimen.wordle_square_padding);

        soundPlayer = new SoundPlayer(getContext());
        // кнопки
        View hint = view.findViewById(R.id.hintBtn);
        View submit = view.findViewById(R.id.confirmBtn);
        View clear = view.findViewById(R.id.clearBtn);
        // At this point the hint button is hidden, and confirm and clear are dimmed until the user
        // types a letter.
        hint.setVisibility(View.GONE);
        reduceSubmit();
        reduceClear();
        // кнопка подтверждения
        new ClickHelper(submit, true)
                .setClickListener(v -> {
                    gamePlay();
                    return false;
                });


        // кнопка очищения
        new ClickHelper(clear, true)
                .setClickListener(v -> {
                    clearLetter();
                    return true;
                });

        // Runs after the buttons are wired; init may return without building anything when no
        // target word is available.
        init(view);

        if (getContext() instanceof BaseSignInActivity)
            ((BaseSignInActivity) getContext()).logDailyChallengeEnter(AppUtils.getLanguageId2(getContext()));
    }

    // ================================
// Добавление одной ячейки в игровую сетку
// ================================
    public final void addCell(LinearLayout layout, int side, LabeledCount item) {
        // Inflates one square cell of side by side pixels, colored by the cell's status and cased
        // by isDBUppercase.
        if (getContext() == null || layout == null) return;

        String log = item.getLabel() + " " + item.getCount();

        View itemLayout = inflater.inflate(R.layout.ch_button_layout, null);
        layout.addView(itemLayout, side, side);
        TextView text = itemLayout.findViewById(R.id.letterTxt);

        text.setBackground(ContextCompat.getDrawable(getContext(), getCellBg(item.getCount())));
        text.setTextColor(getResources().getColor(R.color.ch_text_color));
        text.setText(isDBUppercase ? item.getLabel().toUpperCase() : item.getLabel().toLowerCase());
        text.setPadding(padding, padding, padding, padding);

        ConstraintLayout.LayoutParams textParams =
                (ConstraintLayout.LayoutParams) text.getLayoutParams();

        // The cast requires the letter view's parent in ch_button_layout to be a ConstraintLayout;
        // the margins inset the colored background from the cell's edges, and the padding insets
        // the letter inside it.
        textParams.setMargins(padding, padding, padding, padding);
        text.setLayoutParams(textParams);
        // Starts the cell at zero scale so the staggered animation in buildMatrix can grow it in.
        itemLayout.animate().scaleX(0f).scaleY(0f).setDuration(0).start();
    }

    // ================================
// Проверка, заполнена ли строка полностью
// ================================
    public final boolean isRowFilled(int row) {
        // gamePlay submits only when every cell in the cursor row has a letter.
        for (int col = 0; col < matrix.get(row).getItems().size(); col++) {
            if (matrix.get(row).getItems().get(col).getLabel().isEmpty()) {
                return false; // в строке есть незаполненная ячейка
            }
        }
        return true; // все ячейки заполнены
    }


    // ================================
// Обновление цветов строки: анимация паузой и уменьшение/увеличение при отгадывании статуса
// ================================
    public final void colorRow(int row) {
        if (getContext() == null) return;

        ChallengeProgressManager manager = new ChallengeProgressManager();

        // First pass: each cell's count becomes letterState(targetWord, letter, column), the
        // status that getCellBg, isCorrectRow and rowDirectlySet read.
        for (int i = 0; i < matrix.get(row).getItems().size(); i++) {
            matrix.get(row).getItems().get(i).setCount(manager.letterState(targetWord, matrix.get(row).getItems().get(i).getLabel(), i));
            String log = row + " " + i + " " + matrix.get(row).getItems().get(i).getLabel() + " " + manager.letterState(targetWord, matrix.get(row).getItems().get(i).getLabel(), i);
        }


        // Second pass: for each cell's letter, the first matching key in each keyboard row takes
        // the letter's overall status from getKeyLetterStatus; the break only ends the scan of the
        // current keyboard row.
        for (int col = 0; col < matrix.get(row).getItems().size(); col++)
            for (int k = 0; k < groups.size(); k++) {
                for (int index = 0; index < groups.get(k).getItems().size(); index++) {
                    if (groups.get(k).getItems().get(index).getLabel().equalsIgnoreCase(matrix.get(row).getItems().get(col).getLabel())) {
                        groups.get(k).getItems().get(index).setCount(getKeyLetterStatus(groups.get(k).getItems().get(index).getLabel()));
                        break;
                    }
                }
            }


        // Обновляем матрицу
        LinearLayout gameLayout = rootView.findViewById(R.id.matrixContainer);
        // Cell animations are staggered by 100 ms per column, so a 5-letter row flips at 0, 100,
        // 200, 300 and 400 ms. Each cell fades from the hidden background to its status background
        // over 150 ms, turns its text black and pulses to 110% and back.
        if (gameLayout != null) {
            View rowLayout = gameLayout.getChildAt(row);
            if (rowLayout != null) {
                for (int i = 0; i < matrix.get(row).getItems().size(); i++) {
                    View letterLayout = ((LinearLayout) rowLayout).getChildAt(i);
                    if (letterLayout == null) continue;

                    final int bg = getCellBg(matrix.get(row).getItems().get(i).getCount());
                    TextViewCustom text = letterLayout.findViewById(R.id.letterTxt);

                    // Анимация для каждой буквы с небольшой задержкой
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again when the runnable fires, because the fragment can lose
                            // its context during the delay.
                            if (getContext() != null) {
                                Drawable[] layers = new Drawable[2];
                                layers[0] = ContextCompat.getDrawable(getContext(), R.drawable.ch_game_hide_bg); // текущий фон
                                layers[1] = ContextCompat.getDrawable(getContext(), bg); // новый фон

                                TransitionDrawable transition = new TransitionDrawable(layers);
                                text.setBackground(transition);
                                text.setTextColor(getResources().getColor(R.color.black));

                                transition.startTransition(150); // плавный переход 150мс
                                ScaleAnimation anim = new ScaleAnimation(
                                        1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim.setDuration(150);
                                anim.setRepeatCount(1);
                                anim.setRepeatMode(Animation.REVERSE);
                                text.startAnimation(anim);
                            }
                        }
                    }, i * 100L); // задержка в зависимости от индекса буквы
                }
            }
        }


        // Обновляем клавиатуру, если буквы встречаются в строке
        LinearLayout keysLayout = rootView.findViewById(R.id.keyboardContainer);
        // Keys update at once, with no delay, only for letters found in this row, and pulse to
        // 105%.
        if (keysLayout != null) {
            for (int k = 0; k < groups.size(); k++) {
                View groupLayout = keysLayout.getChildAt(k);
                if (groupLayout == null) continue;

                for (int i = 0; i < groups.get(k).getItems().size(); i++) {
                    if (containsLetter(row, groups.get(k).getItems().get(i).getLabel())) {
                        View letterLayout = ((LinearLayout) groupLayout).getChildAt(i);
                        if (letterLayout == null) continue;

                        TextViewCustom text = letterLayout.findViewById(R.id.letterTxt);
                        // Only keys whose tag differs from the new background id are animated; the
                        // tag is then replaced by the background id.
                        if (text.getTag() != null && (int) text.getTag() != getKeyBg(groups.get(k).getItems().get(i).getCount())) {
                            final int bg = getKeyBg(groups.get(k).getItems().get(i).getCount());
                            text.setTag(bg);

                            // Fade/Scale анимация для клавиатурных букв
                            if (getContext() != null) {
                                Drawable[] layers = new Drawable[2];
                                layers[0] = ContextCompat.getDrawable(getContext(), R.drawable.ch_game_hide_bg);
                                layers[1] = ContextCompat.getDrawable(getContext(), bg);
                                TransitionDrawable transition = new TransitionDrawable(layers);
                                text.setBackground(transition);
                                transition.startTransition(150);

                                ScaleAnimation anim = new ScaleAnimation(
                                        1f, 1.05f, 1f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim.setDuration(150);
                                anim.setRepeatCount(1);
                                anim.setRepeatMode(Animation.REVERSE);
                                text.startAnimation(anim);
                            }
                        }
                    }
                }
            }
        }
    }


    // ================================
    // Установка буквы в matrix
    // ================================
    public final void setMatrixItem(String letter, int row, int col) {
        // Changes only the cell's text, since callers update the matrix model themselves; a row or
        // cell view that does not exist yet is skipped.
        LinearLayout gameLayout = rootView.findViewById(R.id.matrixContainer);
        if (gameLayout != null) {
            View rowLayout = gameLayout.getChildAt(row);
            if (rowLayout != null) {
                View letterLayout = ((LinearLayout) rowLayout).getChildAt(col);
                if (letterLayout != null) {
                    TextViewCustom text = letterLayout.findViewById(R.id.letterTxt);
                    text.setText(letter);
                }
            }
        }
    }

    // ================================
    // Удаление одной буквы в matrix
    // ================================
    public final void clearLetter() {
        // The cursor points at the next empty cell, or at the last cell once the row is full, so
        // it steps back only when the cell under it is empty. With "ca" typed in a 5-letter row
        // the cursor is at column 2, steps to 1 and clears "a"; with a full row it clears column 4
        // in place. Deleting never leaves the cursor row.
        if (cursor[1] > 0 && matrix.get(cursor[0]).getItems().get(cursor[1]).getLabel().isEmpty()) {
            cursor[1] -= 1;
        }

        // At column 0 nothing is left to delete, so clear is dimmed; submit is always dimmed
        // because the row is no longer full.
        if (cursor[1] == 0) reduceClear();
        else restoreClearButton();

        reduceSubmit();
        matrix.get(cursor[0]).getItems().get(cursor[1]).setCount(0);
        matrix.get(cursor[0]).getItems().get(cursor[1]).setLabel("");
        setMatrixItem("", cursor[0], cursor[1]);
    }

    // ================================
    // Игровой процесс (попытка угадать слово)
    // ================================
    public final void gamePlay() {
        // Does nothing until every cell of the cursor row has a letter.
        if (isRowFilled(cursor[0])) {
            if (checkWordInRow(matrix.get(cursor[0]).getItems())) {
                reduceClear();
                reduceSubmit();
                // Rates the row before isCorrectRow and rowDirectlySet, which read the counts
                // colorRow writes.
                colorRow(cursor[0]);

                if (isCorrectRow(cursor[0])) {
                    addResultInDB(true);
                    // Feedback sound codes used here: 2 for a win, 1 for a row with at least one
                    // hit, 0 for a row without any, and 3 for a loss.
                    if (soundPlayer != null)
                        soundPlayer.playFeedback(2);

                } else {
                    // matrix.size() decides whether a later row exists; on the last row a wrong
                    // guess ends the game as a loss.
                    if (cursor[0] < matrix.size() - 1) {

                        // After a full row the cursor sits on the last column, because
                        // addClickListener stops there, so this moves input to column 0 of the
                        // next row.
                        if (cursor[1] == matrix.get(cursor[0]).getItems().size() - 1) {
                            if (soundPlayer != null)
                                soundPlayer.playFeedback(rowDirectlySet(cursor[0]) ? 1 : 0);
                            cursor[0] += 1;
                            cursor[1] = 0;
                        }

                        // сохраняем текущие слова
                        new ChallengeProgressManager().saveLastWord(getContext(), wordId, getPlayedRows());
                    } else {
                        // если дошли до последней строки и не угадали
                        addResultInDB(false);
                        if (soundPlayer != null)
                            soundPlayer.playFeedback(3);
                    }
                    // сохраняем подсказку, когда курсор на пятой строке
                    if (cursor[0] == maxAttempts - 2) {
                        // Checked after the cursor has moved: with 6 attempts, the hint is stored
                        // when the cursor reaches row 4, that is after the fourth guess is rated.
                        AppPreferences.setChallengeWordHint(getContext(), wordId, targetWord, getHintResult());
                    }
                    // Reveals or moves the hint button next to the row just played.
                    showHint(rootView);
                }
            } else {
                Toast.makeText(getContext(), "word not in words list", Toast.LENGTH_LONG).show();
            }
        }
    }

    // ================================
    // addResultInDB
    // ================================
    public final void addResultInDB(boolean win) {
        // A win stores the number of rows used (a win on the third row, cursor 2, stores 3) and a
        // loss stores 0, together with the played rows; the analytics log gets cursor + 1 in both
        // cases.
        new ChallengeProgressManager().saveProgress(getContext(), wordId, win ? cursor[0] + 1 : 0, getPlayedRows());
        endGame(1500);
        if (getContext() instanceof BaseSignInActivity)
            ((BaseSignInActivity) getContext()).logChallengeProgress(AppUtils.getLanguageId2(getContext()), cursor[0] + 1);
    }

    // ================================
    // Строка подсказки с тремя открытыми буквами
    // ================================

    public final String getHintResult() {
        // Collects target positions to reveal. Same-position matches are inserted at the front so
        // they take precedence, and other guessed letters found in the target add the index of
        // their first occurrence. Random new positions then fill the list up to three.
        ArrayList<Integer> usedLetter = new ArrayList<>();

        for (int row = 0; row < matrix.size(); row++) {
            for (int i = 0; i < matrix.get(row).getItems().size(); i++) {
                if (matrix.get(row).getItems().get(i).getLabel() != null && !matrix.get(row).getItems().get(i).getLabel().isEmpty()) {
                    if (matrix.get(row).getItems().get(i).getLabel().charAt(0) == Character.toLowerCase(targetWord.charAt(i)) && !usedLetter.contains(i)) {
                        // подсказка, если совпадает по позиции
                        usedLetter.add(0, i);
                    } else {
                        int letterIndex = targetWord.indexOf(matrix.get(row).getItems().get(i).getLabel());
                        if (targetWord.contains(matrix.get(row).getItems().get(i).getLabel()) && !usedLetter.contains(letterIndex)) {
                            usedLetter.add(letterIndex);
                        }
                    }
                }
            }
        }

        if (usedLetter.size() < 3) {
            // недостающие буквы
            int rule = 3;
            do {
                int rand = new Random().nextInt(targetWord.length());
                if (!usedLetter.contains(rand)) {
                    usedLetter.add(rand);
                }
            }
            while (usedLetter.size() < rule);
        }

        String temp = "";
        String result = "";

        // Builds the display with a space between positions and reveals a character only when its
        // index is among the list's first three entries. Example: target "crane" and guess "cabin"
        // give c at 0, then a at 2 and n at 3, so the list is [0, 2, 3] and the result is "c _ a n
        // _".
        for (int i = 0; i < targetWord.length(); i++) {
            for (int k = 0; k < 3; k++) {
                if (i == usedLetter.get(k)) {
                    temp += (i == 0 ? "" : " ") + targetWord.charAt(i);
                    result += targetWord.charAt(i);
                    break;
                }
            }

            // result grows by one character per position, so its length still equals i only when
            // no character was revealed for position i.
            if (result.length() == i) {
                temp += (i == 0 ? "" : " ") + "_";
                result += "_";
            }

        }

        return temp;
    }

    // ================================
    // Возвращает drawable для клавиатуры в зависимости от статуса
    // ================================
    public final int getKeyBg(int i) {
        // Statuses outside 1 to 3, including 0 and the negative control-key counts, get the
        // neutral key background.
        switch (i) {
            case 1:
                return R.drawable.ch_key_correct_bg; // буква на правильном месте
            case 2:
                return R.drawable.ch_key_spot_bg;    // буква есть в слове, но не на той позиции
            case 3:
                return R.drawable.ch_key_wrong_bg;   // буквы нет в слове
            default:
                return R.drawable.ch_key_hide_bg;    // по умолчанию без цвета
        }
    }

    // ================================
// Возвращает drawable для ячейки matrix в зависимости от статуса
// ================================
    public final int getCellBg(int i) {
        // Same status mapping as getKeyBg, with the grid's drawables; 0 and any other value get
        // the neutral cell.
        switch (i) {
            case 1:
                return R.drawable.ch_game_correct_bg; // буква на правильном месте
            case 2:
                return R.drawable.ch_game_spot_bg;    // буква есть в слове, но не на той позиции
            case 3:
                return R.drawable.ch_game_wrong_bg;   // буквы нет в слове
            default:
                return R.drawable.ch_game_hide_bg;    // по умолчанию без цвета
        }
    }

    // ================================
// Привязка события клика к кнопке
// ================================
    public final void addClickListener(View itemLayout, final LabeledCount item) {
        // A key whose count is -1, the '<' from createKeyboardGroups, acts as backspace, and every
        // other key types its label. The cursor never moves past the last column, so a further
        // letter overwrites that cell: a sixth letter in a 5-letter row replaces the fifth.
        new KeyClickListener(getContext(), itemLayout).setCallback(new KeyClickListener.Callback() {
            @Override
            public void onKeyClick(View v) {
                if (item.getCount() == -1) {
                    clearLetter();
                    return;
                }
                // 1. Делаем кнопку очистки активной
                restoreClearButton();

                // 2. Проверяем, что cursor в пределах matrix
                if (cursor[0] < matrix.size() && cursor[1] < matrix.get(cursor[0]).getItems().size()) {
                    // 3. Записываем букву в текущую позицию курсора
                    matrix.get(cursor[0]).getItems().get(cursor[1]).setCount(0);
                    matrix.get(cursor[0]).getItems().get(cursor[1]).setLabel(item.getLabel());
                    setMatrixItem(item.getLabel(), cursor[0], cursor[1]);
                }

                // 4. Проверяем, где закончится строка слова после ввода
                if (cursor[0] < matrix.size()) {
                    if (cursor[1] < matrix.get(cursor[0]).getItems().size() - 1) {
                        cursor[1]++; // сдвигаем курсор вправо
                    } else {
                        restoreConfirmButton(); // дошли до конца строки — восстанавливаем подтверждение
                    }
                }
            }
        });
    }

    // ================================
    // Одобрение слова
    // ================================
    public final boolean isWordExist(String word) {
        // Returns true for any input; checkWordInRow uses it as the word check.
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
