/*
 * Builds the review tab: a scrolling column of topic cards with subtopic tiles grouped into rows,
 * and opens the matching review screen when a tile is tapped. onViewCreated collects context,
 * views and screen metrics and may open a subtopic straight from the "action" argument. It then
 * calls populateTopics, which builds the topic list and inflates each card asynchronously.
 * bindTopicView fills each card, attaches a TopicClickListener and re-expands the card whose id is
 * stored as last opened. A sticky EventBus event of type 17 rebuilds the list, and static helpers
 * expose private state to the click and expand listeners.
 */
package review;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.events.ActionEvent;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import app.model.ItemData;
import app.model.ReviewTopic;
import app.model.SubtopicGroup;
import app.model4.NavigationEvent;
import com.google.firebase.perf.FirebasePerformance;
import app.progress.SubscriptionManager;
import app.review.SubtopicRowBuilder;
import app.review2.AlphabetReviewFragment;
import app.review2.BatteryReviewFragment;
import app.review2.ChallengeWordStore;
import app.review2.ReviewRulesFragment;
import app.review2.ReviewTimeFragment2;
import app.ui.holder.TopicViewHolder;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import androidx.core.content.ContextCompat;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.google.firebase.perf.metrics.Trace;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

public class ReviewFragment extends Fragment{
	/**
	 * Column that receives each topic card. It is cleared on every rebuild and nulled in
	 * onDestroy, after which populateTopics and bindTopicView return early.
	 */
	private LinearLayout container;
    private NestedScrollView scrollView;
	/**
	 * Asynchronous inflater for the topic cards. populateTopics does nothing while it is null.
	 */
	private AsyncLayoutInflater adapter;
	private Context context;

    /**
     * Inflater handed to SubtopicRowBuilder when a card's subtopic rows are built.
     */
    private LayoutInflater inflater;
    /**
     * Number of cards in the latest build, two or three. The listeners compare a card's position
     * with it, using count - 1 for the last card and count - 3 for the scroll rules.
     */
    private int topicCount;
    /**
     * Action bar height plus status bar height in pixels, set once in onViewCreated.
     */
    private int topOffset;
    /**
     * Action code read from the arguments; launchSubtopic resets it to -1.
     */
    private int pendingAction;
    private NestedScrollView.OnScrollChangeListener scrollListener ;

    /**
     * Layout kinds returned by getPositionType; first, middle and last cards each inflate a
     * different layout.
     */
    private final int positionFirst = 1;
    private final int positionCenter = 2;
    private final int positionLast = 3;

    /**
     * Display height in pixels. It stays 0 when the context is not an Activity.
     */
    private int screenHeight;
    private int courseId;
    /**
     * Last recorded vertical scroll of the list. The scroll listener writes it, bindTopicView
     * writes it when it re-expands a card, and TopicClickListener writes it before scrolling.
     */
    private int scrollY;
    /**
     * Incremented by each populateTopics run. Inflation callbacks that carry an older value are
     * dropped.
     */
    private int populateGeneration;

    // Porcentaje de píxeles visibles del elemento respecto a su tamaño total.
    public static int visiblePercent(View v) {
        // Visible area times 100, divided by the full area. A 200x100 view showing a 200x50 strip
        // gives 1,000,000 / 20,000 = 50. A view that is not shown returns -1.
        if (v.isShown()) {
            Rect r = new Rect();
            v.getGlobalVisibleRect(r);
            double sVisible = r.width() * r.height() * 100.00;
            double sTotal = v.getWidth() * v.getHeight();
            return (int) (sVisible / sTotal);
        } else {
            return -1;
        }
    }

    // Altura de la barra de estado.
    // Solo se calcula en tablets.
    private int getStatusBarHeight() {
        int height = 0;
        // On phones the result stays 0, so topOffset is only the action bar. On tablets the top of
        // the visible window frame is used, with the system status_bar_height dimension as the
        // fallback when that top is 0.
        if (context.getResources().getInteger(R.integer.tablete) == 1 && getActivity() != null && getActivity().getWindow() != null) {
            Rect r = new Rect();
            View v = getActivity().getWindow().getDecorView();

            v.getWindowVisibleDisplayFrame(r);
            if (r.top > 0) {
                height = r.top;
            } else {
                int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resId > 0) {
                    height = getResources().getDimensionPixelSize(resId);
                }
            }
        }
        return height;
    }

    // Duración del scroll vertical proporcional a la distancia a recorrer.
    // Techo fijo de 600 ms para distancias iguales o superiores al recorrido máximo.
    private long computeScrollDuration(View itemView) {
        float marginTop = context.getResources().getDimensionPixelSize(R.dimen.padding_normal);
        // maxScroll is the vertical room left for the card below the top strip and margin.
        // distance is how far the card's top sits from that line, in either direction.
        float maxScroll = screenHeight - itemView.getMeasuredHeight() - topOffset - marginTop;
        int[] positions = new int[2];
        itemView.getLocationOnScreen(positions);
        float distance = Math.abs(positions[1] - topOffset - marginTop);

        // distance is an absolute value, so this returns 0 only when the card already sits exactly
        // on the line.
        if (distance <= 0) {
            return 0;
        }

        final long MAX = 600;
        // Example: screenHeight 2000, card 400, topOffset 200 and margin 40 give maxScroll 1360. A
        // card at y 920 is 680 away, so the factor is 0.5 and the duration 300 ms. When maxScroll
        // is not greater than distance, including a zero or negative maxScroll, the full 600 ms
        // applies.
        float factor = (maxScroll > distance) ? distance / maxScroll : 1f;
        return (long) (factor * MAX);
    }

    // Agrupación de subtemas en filas de tamaño alternado.
    // Sin portrait_only: filas de 2 y 3 alternas; con portrait_only: filas de 2 y 1 alternas.
    private ArrayList<SubtopicGroup> groupSubtopics(ArrayList<ItemData> itemData) {
        ArrayList<SubtopicGroup> subtopicGroups = new ArrayList<>();
        ArrayList<ItemData> subItem = new ArrayList<>();

        boolean portraitOnly = context.getResources().getBoolean(R.bool.portrait_only);
        // capacity is the smaller row size and capacity + 1 the larger. tick counts the slots left
        // in the current row, and alternate selects which size comes next.
        int capacity = portraitOnly ? 1 : 2;
        boolean alternate = capacity == 2;
        int tick = capacity;

        // Trace without portrait_only for five items: tick starts at 2, so items 0-1 close a row
        // of 2. tick then becomes 3, and items 2-4 close a row of 3. A sixth item stays pending as
        // [5] and the final check adds it as a row of 1. With portrait_only, five items become
        // [0,1], [2], [3,4].
        for (int i = 0; i < itemData.size(); i++) {
            new StringBuilder().append(i).append(itemData.get(i).getTitle());
            ItemData item = itemData.get(i);

            // En portrait_only la primera fila lleva un subitem más.
            if (i == 0 && portraitOnly) {
                tick++;
            }

            // Acumula el subitem en la fila actual mientras queden huecos de fila en curso.
            if (--tick > 0) {
                subItem.add(item);
            }
            // La fila ha terminado: cierra el grupo y abre el siguiente tamaño alternado.
            else {
                alternate = !alternate;
                tick = alternate ? capacity : capacity + 1;
                subItem.add(item);
                subtopicGroups.add(new SubtopicGroup(subItem));
                subItem = new ArrayList<>();
            }

            // Último subitem: cierra la fila pendiente; si ya tiene el tamaño de la fila mayor,
            // añade además una fila vacía.
            if (i == itemData.size() - 1 && !subItem.isEmpty()) {
                if (subItem.size() == capacity + 1) {
                    subtopicGroups.add(new SubtopicGroup(subItem));
                    subItem = new ArrayList<>();
                }
                subtopicGroups.add(new SubtopicGroup(subItem));
            }
        }

        return subtopicGroups;
    }

    // Posición del topic en la lista completa.
    // Cada tipo de posición usa un layout distinto.
    private int getPositionType(ArrayList<ReviewTopic> topicData, int topicId) {
        // Matching is by id. With the alphabet card present, ids 1, 2 and 3 map to first, center
        // and last. Without it, words is first and phrases last. A single-entry list would get the
        // first type.
        for (int i = 0; i < topicData.size(); i++) {
            if (topicData.get(i).getId() == topicId) {
                //first type
                if (i == 0) {
                    return positionFirst;
                }
                //last type
                else if (i == topicData.size() - 1) {
                    return positionLast;
                }

                return positionCenter;
            }
        }

        // An id that is not in the list falls back to the first-card layout.
        return positionFirst;
    }

    // Construye la lista completa de topics (ABC, palabras, expresiones) y los infla según su posición.
    private void populateTopics() {
        // Also guards runs from the sticky event that arrive after onDestroy has nulled these
        // fields.
        if (container == null || adapter == null) {
            return;
        }
        // Clearing first, and ignoring inflations still pending from an earlier run, lets this run
        // again, from onViewCreated or from the sticky event, without duplicating cards.
        container.removeAllViewsInLayout();
        final int generation = ++populateGeneration;
        // The language id is reread on every run because this method can run again from the sticky
        // event.
        courseId = AppUtils.getLanguageId2(context);
        ArrayList<ReviewTopic> topicData = new ArrayList<>();

        // Topic del alfabeto + (opcionalmente) reglas, sólo si el idioma está disponible.
        if (AppUtils.isLanguageAvailable(context, courseId)) {
            ArrayList<ItemData> subitems = new ArrayList<>();
            // Item ids 1 and 2 reach launchSubtopic as the topicId and open the alphabet or the
            // rules screen.
            subitems.add(new ItemData(1, getResources().getString(R.string.review_subtopic_abc), R.drawable.ic_review_subtopic_letters));
            if (AppUtils.hasMediaForLanguage(context, courseId)) {
                subitems.add(new ItemData(2, getResources().getString(R.string.review_subtopic_rules), R.drawable.ic_review_subtopic_rules));
            }
            // The alphabet topic is added only when the language is available, so topicData always
            // holds two or three topics.
            topicData.add(new ReviewTopic(1, getResources().getString(R.string.review_topic_alphabet), R.drawable.ic_review_topic_alphabet, false, groupSubtopics(subitems)));
        }

        // Topic de palabras
        ArrayList<ItemData> subitemsWords = new ArrayList<>();
        // Word and phrase items share ids 3 to 7. launchSubtopic maps 3 to ReviewTimeFragment2, 4
        // to 6 to ChallengeWordStore, and 7 to BatteryReviewFragment.
        subitemsWords.add(new ItemData(3, getResources().getString(R.string.review_words_subtopic_time), R.drawable.ic_review_words_time));
        subitemsWords.add(new ItemData(4, getResources().getString(R.string.review_words_subtopic_learning), R.drawable.ic_review_words_learning));
        subitemsWords.add(new ItemData(5, getResources().getString(R.string.review_words_subtopic_mistakes), R.drawable.ic_review_words_mistakes));
        subitemsWords.add(new ItemData(6, getResources().getString(R.string.review_words_subtopic_learned), R.drawable.ic_review_words_learned));
        subitemsWords.add(new ItemData(7, getResources().getString(R.string.review_words_subtopic_forgotten), R.drawable.ic_review_words_forgotten));

        if (AppUtils.hasLanguageFlag(context)) {
            // Item 8 is added only when the language flag is set. When the subscription does not
            // cover the current course it still appears, only with the locked icon, and it still
            // maps to ChallengeWordStore.
            subitemsWords.add(new ItemData(8, getResources().getString(R.string.review_words_subtopic_articles), SubscriptionManager.getInstance(context).canAccessCourse(AppUtils.getLanguageId2(context)) ? R.drawable.ic_review_words_articles : R.drawable.ic_review_words_articles_locked));
        }

        topicData.add(new ReviewTopic(2, getResources().getString(R.string.review_topic_words), R.drawable.ic_review_topic_words, false, groupSubtopics(subitemsWords)));

        // Topic de expresiones
        ArrayList<ItemData> subitemsPhrases = new ArrayList<>();
        subitemsPhrases.add(new ItemData(3, getResources().getString(R.string.review_words_subtopic_time), R.drawable.ic_review_phrases_time));
        subitemsPhrases.add(new ItemData(4, getResources().getString(R.string.review_words_subtopic_learning), R.drawable.ic_review_phrases_learning));
        subitemsPhrases.add(new ItemData(5, getResources().getString(R.string.review_words_subtopic_mistakes), R.drawable.ic_review_phrases_mistakes));
        subitemsPhrases.add(new ItemData(6, getResources().getString(R.string.review_words_subtopic_learned), R.drawable.ic_review_phrases_learned));
        subitemsPhrases.add(new ItemData(7, getResources().getString(R.string.review_words_subtopic_forgotten), R.drawable.ic_review_phrases_forgotten));

        topicData.add(new ReviewTopic(3, getResources().getString(R.string.review_topic_phrases), R.drawable.ic_review_topic_phrases, false, groupSubtopics(subitemsPhrases)));

        // Set before any inflation callback runs, so every listener sees the final count.
        topicCount = topicData.size();
        for (int i = 0; i < topicData.size(); i++) {
            ReviewTopic topic = topicData.get(i);
            final int positionType = getPositionType(topicData, topic.getId());
            // index becomes the position passed to the listeners. container.addView appends cards
            // in the order the callbacks arrive.
            final int index = i;

            if (positionType == positionFirst) {
                // Cards are inflated without a parent; bindTopicView attaches each one.
                adapter.inflate(R.layout.dashboard_topic_first_review,
                        null,
                        (stub, layoutRes, parent) -> { if (generation == populateGeneration) onFirstReview(topic, positionType, index, stub, layoutRes, parent); });
            } else if (positionType == positionCenter) {
                adapter.inflate(R.layout.dashboard_topic_center_review,
                        null,
                        (stub, layoutRes, parent) -> { if (generation == populateGeneration) onCenterReview(topic, positionType, index, stub, layoutRes, parent); });
            } else if (positionType == positionLast) {
                adapter.inflate(R.layout.dashboard_topic_last_review,
                        null,
                        (stub, layoutRes, parent) -> { if (generation == populateGeneration) onLastReview(topic, positionType, index, stub, layoutRes, parent); });
            }
        }
    }

    // Rellena el ViewHolder de un topic inflado, configura el click y, si el último
    // topic abierto coincide con éste, lo expande; después lo añade al contenedor.
    private void bindTopicView(View stub, ReviewTopic reviewTopic, int positionType, int position) {
        if (container == null || stub == null) {
            return;
        }

        // The holder exposes the title, icon, header area, subitem container and bottom image used
        // below.
        TopicViewHolder holder = new TopicViewHolder(stub);

        if (holder.getTitleText() != null) {
            holder.getTitleText().setText(reviewTopic.getTitle());
            holder.getTitleText().setTag("review_topic_" + reviewTopic.getTitle());
        }

        if (holder.getImage() != null) {
            holder.getImage().setImageResource(reviewTopic.getIconRes());
        }

        // The whole header area is the click target. Each card gets its own TopicClickListener
        // bound to this holder, topic and position.
        ClickHelper clickHelper = new ClickHelper(holder.getBackContainer(), true);
        clickHelper.setListener(createTopicCallback(holder, reviewTopic, position, positionType));

        // The stored id is 0 after a card is closed. That matches no topic id, so in that case no
        // card opens here.
        if (reviewTopic.getId() == AppPreferences.getReviewLastApp(context)) {
            reviewTopic.setExpanded(true);
            SubtopicRowBuilder builder = new SubtopicRowBuilder(
                    context,
                    inflater,
                    holder.getSubitemsContainer(),
                    reviewTopic,
                    position,
                    holder.getTitleText().getTextSize(),
                    positionType
            );

            // Subtopic rows are built here only for the re-expanded card. Other cards build theirs
            // on first click in TopicClickListener.
            ExpandableRelativeLayout subLayout = builder.buildSubtopics();
            builder.setClickListener(createDetailListener());

            if (subLayout != null) {
                subLayout.setExpanded(true);

                // This is the same background TopicExpandListener.onCloseStart applies; onCloseEnd
                // later replaces it with bg_topic_row.
                if (positionType == positionLast) {
                    holder.getBottomImage().setBackground(ContextCompat.getDrawable(context, R.drawable.bg_topic_bottom));
                }
            }

            final View v = holder.itemView;
            // The card's top is only known after layout, so the scroll waits for the first global
            // layout. Removing the listener makes it run once, then the list jumps (duration 0) to
            // the card's top and stores that offset in scrollY.
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    scrollY = v.getTop();
                    smoothScrollTo(scrollY, 0);
                }
            });
        }

        container.addView(stub);
    }

    // Inflaters específicos por posición del topic. Cada uno delega el bind en bindTopicView.
    private void onFirstReview(ReviewTopic reviewTopic, int positionType, int position, View stub, int layoutRes, ViewGroup parent) {
        bindTopicView(stub, reviewTopic, positionType, position);
    }

    private void onCenterReview(ReviewTopic reviewTopic, int positionType, int position, View stub, int layoutRes, ViewGroup parent) {
        bindTopicView(stub, reviewTopic, positionType, position);
    }

    private void onLastReview(ReviewTopic reviewTopic, int positionType, int position, View stub, int layoutRes, ViewGroup parent) {
        bindTopicView(stub, reviewTopic, positionType, position);
    }


    // Abre el fragment del subtópico indicado.
    public void launchSubtopic(int sectionId, int topicId) {
        // Clearing pendingAction marks an argument action as handled.
        pendingAction = -1;
        Fragment fragment;
        Bundle bundle = new Bundle();

        // Section 1 holds the alphabet items: id 1 opens AlphabetReviewFragment, and any other id
        // opens the rules screen. In other sections, 3, 4 to 6 and 8 choose the screens shown, and
        // 7 or any other id falls through to BatteryReviewFragment.
        if (sectionId == 1) {
            if (topicId == 1) {
                fragment = new AlphabetReviewFragment();
            } else {
                fragment = new ReviewRulesFragment();
            }
        } else {
            if (topicId == 3) {
                fragment = new ReviewTimeFragment2();
            } else if (topicId == 4 || topicId == 5 || topicId == 6 || topicId == 8) {
                fragment = new ChallengeWordStore();
            } else {
                fragment = new BatteryReviewFragment();
            }
        }

        // Both ids travel to the child under the argument keys AppID and subtopicID.
        bundle.putInt("AppID", sectionId);
        bundle.putInt("subtopicID", topicId);
        fragment.setArguments(bundle);

        NavigationEvent messageDashboard = new NavigationEvent(6);
        EventBus.getDefault().post(messageDashboard);

        // The context must be a MainActivity, or this cast throws ClassCastException. The child
        // replaces whatever occupies popup_menu_container, and the slide directions are mirrored
        // for right-to-left layouts.
        FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AppUtils.isRightToLeft(getContext()) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, AppUtils.isRightToLeft(getContext()) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left);
        transaction.replace(R.id.popup_menu_container, fragment, null).commit();
    }

    // Animación de scroll suave hasta la posición indicada.
    private void smoothScrollTo(int requestedScroll, long time) {
        if (scrollView != null) {
            // Animates from the current scroll to the target. With time 0, as bindTopicView uses,
            // the jump still goes through the animator.
            ValueAnimator anim = ValueAnimator.ofInt(scrollView.getScrollY(), requestedScroll);
            anim.setDuration(time);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int value = (int) animator.getAnimatedValue();
                    // Checked on every frame because onDestroy can null scrollView while the
                    // animation runs.
                    if (scrollView != null) {
                        scrollView.scrollTo(0, value);
                    }
                }
            });
            anim.start();
        }
    }

    // Click en el header del topic: expande/colapsa el layout de subtópicos.
    private ClickHelper.ClickListener createTopicCallback(final TopicViewHolder holder, final ReviewTopic reviewTopic, final int position, final int positionType) {
        return new TopicClickListener(this, holder, reviewTopic, position, positionType);
    }

    // Click en un subtópico: lanza el fragment hijo correspondiente.
    private SubtopicRowBuilder.ClickListener createDetailListener() {
        return new SubtopicRowBuilder.ClickListener() {
            @Override
            public void onItemClick(View viewItem, int appId, int topicId) {
                launchSubtopic(appId, topicId);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated unattached; the child views are looked up in onViewCreated.
        return inflater.inflate(R.layout.review_tab_review, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace covers the whole setup, including the first populateTopics run, and is stopped
        // even when there is no context.
        Trace trace = FirebasePerformance.startTrace("tabFavorite");
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            context = getContext();
            adapter = new AsyncLayoutInflater(getContext());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            container = view.findViewById(R.id.scrollContainer);
            scrollView = view.findViewById(R.id.nestedScrollView);

            scrollListener = new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldX, int oldY) {
                    // A jump to 0 from more than 300 px keeps the previous value; for example, old
                    // 500 to new 0 leaves scrollY at 500. Every other change is stored as is.
                    int scrollYOffset = (scrollY == 0 && oldY > 300) ? ReviewFragment.this.scrollY : scrollY;
                    ReviewFragment.this.scrollY = scrollYOffset;
                }
            };

            scrollView.setOnScrollChangeListener(scrollListener);
            scrollView.setTag("scrollViewReview");

            // The action is removed after it is read, so a recreated view does not open the
            // subtopic again. Action 1 stores the words topic (id 2) as last opened and opens its
            // item 7; action 2 does the same for phrases (id 3). The stored id makes
            // populateTopics, run below, expand that card.
            if (getArguments() != null && getArguments().containsKey("action")) {
                pendingAction = getArguments().getInt("action");
                getArguments().remove("action");

                if (pendingAction == 1) {
                    AppPreferences.setReviewLastApp(context, 2);
                    launchSubtopic(2, 7);
                } else if (pendingAction == 2) {
                    AppPreferences.setReviewLastApp(context, 3);
                    launchSubtopic(3, 7);
                }
            }

            courseId = AppUtils.getLanguageId2(context);
            DisplayMetrics displayMetrics = new DisplayMetrics();

            // When the context is not an Activity, screenHeight stays 0. maxScroll is then
            // negative, so any nonzero scroll distance gets the full 600 ms.
            if (context instanceof Activity) {
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                screenHeight = displayMetrics.heightPixels;
            }

            // Altura total de la franja superior = actionBar + statusBar. La usa el cálculo de
            // duración del scroll (computeScrollDuration) para conocer el espacio recorrible.
            if (context.getTheme() != null) {
                // actionBarSize is read from the theme and defaults to 0 when it is not defined.
                TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
                styledAttributes.recycle();
                topOffset = mActionBarSize + getStatusBarHeight();
            }

            populateTopics();
        }
        trace.stop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent messageData) {
        // Because the subscription is sticky, the latest posted ActionEvent is delivered again
        // right after register in onStart, which runs after onViewCreated. A type 17 event already
        // posted therefore triggers a second run right after the first; the generation counter
        // keeps the first run's cards from being added as well.
        if (messageData != null && messageData.getType() == 17) {
            populateTopics();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects a second register of the same subscriber. onStart can run again without
        // onDestroyView, for example after onStop, so the check is needed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Events stop reaching populateTopics while no view exists; onStart registers again for
        // the next view.
        EventBus.getDefault().unregister(this);
    }
    @Override
    public void onDestroy() {
        // Once these are nulled, populateTopics and bindTopicView return early and smoothScrollTo
        // does nothing.
        context = null;
        adapter = null;

        if (scrollView != null) {
            scrollView.removeAllViewsInLayout();
            scrollView = null;
        }

        if (container != null) {
            container.removeAllViewsInLayout();
            container = null;
            scrollListener = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // Accesos usados por los listeners de expansión de topics.
    public static Context getAppContext(ReviewFragment fragment) {
        return fragment.context;
    }

    public static LayoutInflater getInflater(ReviewFragment fragment) {
        return fragment.inflater;
    }

    /**
     * Each call builds a new listener that forwards the ids to launchSubtopic.
     */
    public static SubtopicRowBuilder.ClickListener getDetailListener(ReviewFragment fragment) {
        return fragment.createDetailListener();
    }

    public static int getTopicCount(ReviewFragment fragment) {
        return fragment.topicCount;
    }

    public static NestedScrollView getScrollView(ReviewFragment fragment) {
        return fragment.scrollView;
    }

    public static int getScreenHeight(ReviewFragment fragment) {
        return fragment.screenHeight;
    }

    public static int getTopOffset(ReviewFragment fragment) {
        return fragment.topOffset;
    }

    public static long getScrollDuration(ReviewFragment fragment, View view) {
        // The result depends on screenHeight and topOffset, which onViewCreated sets.
        return fragment.computeScrollDuration(view);
    }

    public static int getScrollYOffset(ReviewFragment fragment) {
        return fragment.scrollY;
    }

    public static int setScrollYOffset(ReviewFragment fragment, int scrollY) {
        // Returns the value it stores so callers can reuse it directly.
        fragment.scrollY = scrollY;
        return scrollY;
    }

    public static void animateScroll(ReviewFragment fragment, int requestedScroll, long time) {
        fragment.smoothScrollTo(requestedScroll, time);
    }
}
