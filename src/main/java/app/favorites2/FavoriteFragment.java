/*
 * Shows one level of a nested favorites hierarchy and lets the user pick the group that the items
 * in groupCandidates should be moved into. The favorite to show and the candidate list come in as
 * arguments. The favorite's children are reloaded from FavoritesRepository, filtered and listed.
 * Tapping a child group stacks a new instance one level deeper, and each such instance is tagged
 * "fav_group_fragment_" plus its level. Back, close and save walk those tags to refresh the
 * parent, remove this level or remove the whole stack, and report to the StateListener kept in
 * holder.
 */
package app.favorites2;

import app.dialog.SimpleDialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.favorite.FavoriteGroupAdapter;
import app.favorites.FavoriteItem;
import app.db.course.FavoritesRepository;
import app.model4.GameTuning;
import app.util.ClickHelper;

public class FavoriteFragment extends Fragment
{

	//variables
	public Context context;
	public View view;
	public FavoritesRepository dbHelper;
	/**
	 * Depth of this instance, read from the "currentFragment" argument and 1 when that argument is
	 * absent. It drives the back behaviour, the add limit and the tags used for lookup.
	 */
	public int level;
	/**
	 * Group shown by this instance; its child items are replaced with a fresh load from the
	 * repository when the view is created.
	 */
	public FavoriteItem favorite;
	/**
	 * Items being regrouped together with their source group id; passed on unchanged to every
	 * deeper level.
	 */
	public FavoriteItem groupCandidates;
	public FavoriteGroupAdapter adapter;
	public GameTuning userLimits;

	public boolean canAddMore = true;
	/**
	 * The add button is shown only when this and canAddMore are both true.
	 */
	public boolean addVisible = true;

	//listener
	public StateListenerHolder holder;

	public FavoriteFragment()
	{
	}

	//******** Creation *******//

	public static FavoriteFragment newInstance()
	{
		return new FavoriteFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.favorite_layout, container, false);

		return v;

	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{

		super.onViewCreated(v, savedInstanceState);

		// Without a context none of the views, listeners or fields below are set up.
		if (getContext() != null)
		{
			context = getContext();
			view = v;

			//set vars
			dbHelper = new FavoritesRepository(context);
			userLimits = new GameTuning();

			OnBackPressedCallback callback = new OnBackPressedCallback(true)
			{
				@Override
				public void handleOnBackPressed()
				{
					returnToLevel((FragmentActivity) context, level);
				}
			};

			// Bound to the view lifecycle owner, so the callback is dropped when this view is
			// destroyed and hardware back on a stacked level does not reach a destroyed instance.
			requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

			//give data from bundle to fields
			if (getArguments() != null)
			{

				favorite = (FavoriteItem) getArguments().getSerializable("favoriteMainData");

				if (favorite != null)
				{
					//load child elements
					FavoritesRepository dbHelper = new FavoritesRepository(context);

					// Children must be loaded before loadTopics below reads favorite.getItems().
					favorite.setItems(dbHelper.loadItems(favorite.getTableName(), favorite.getId()));
					level = getArguments().getInt("currentFragment", 1);

					new StringBuilder().append("table: ").append(favorite.getTableName()).append(", id: ").append(favorite.getId());

				}

				groupCandidates = (FavoriteItem) getArguments().getSerializable("listToGroup");

			}

			//****** set layout *******

			//toolbar title
			TextView title = v.findViewById(R.id.toolbarTitleTxt);
			// A root favorite gets the fixed string title; any other group shows its own name.
			title.setText(favorite.isRoot() ? context.getResources().getString(R.string.fa_my_fa) : favorite.getName());

			loadTopics();

			// Runs after view is assigned, so the add button visibility is actually applied.
			refreshAddButton();

			//add
			TextView addTitle = v.findViewById(R.id.addTxt);
			addTitle.setText(context.getResources().getString(R.string.fa_op_ad_gr));

			LinearLayout addBtnContainer = v.findViewById(R.id.addBtn);

			ClickHelper addClickHelper = new ClickHelper(addBtnContainer, true);

			addClickHelper.setListener(new ClickHelper.ClickListener()
			{
				@Override
				public boolean onClick(View view)
				{

					FavoriteEditDialog editDialog = new FavoriteEditDialog(context);
					editDialog.showEditDialog(null);
					editDialog.setCallback(new FavoriteEditDialog.TextEntryListener()
					{
						@Override
						public void onTextEntered(String text)
						{
							if (adapter != null)
							{
								// The adapter is built in loadTopics; the button is refreshed
								// afterwards because the new group may reach the repository's
								// limit.
								adapter.addGroup(favorite.getTableName(), text);
								refreshAddButton();
							}
						}
					});

					return false;
				}
			});

			//back
			LinearLayout backBtn = v.findViewById(R.id.backBtn);
			ClickHelper backClickHelper = new ClickHelper(backBtn, true);

			backClickHelper.setListener(new ClickHelper.ClickListener()
			{
				@Override
				public boolean onClick(View view)
				{

					returnToLevel((FragmentActivity) context, level);
					return false;

				}
			});

			// Level 1 has no visible back button; hardware back there goes through returnToLevel,
			// which closes the whole stack.
			backBtn.setVisibility(level == 1 ? View.INVISIBLE : View.VISIBLE);

			//state
			ImageView stateIcon = v.findViewById(R.id.stateIcon);
			stateIcon.setImageResource(R.drawable.ic_close);

			LinearLayout stateBtn = v.findViewById(R.id.stateBtn);

			ClickHelper clickHelper = new ClickHelper(stateBtn, true);

			clickHelper.setListener(new ClickHelper.ClickListener()
			{
				@Override
				public boolean onClick(View view)
				{

					// The listener is told of the dismissal before every stacked level is removed.
					if (holder != null && StateListenerHolder.getListener(holder) != null)
					{
						StateListenerHolder.getListener(holder).onDismissed();
					}

					closeAllFragments();

					return false;

				}
			});

			//set bottom button
			setupBottomButton(favorite);

		}

	}

	public final void refreshAddButton()
	{
		// Adding is allowed only if the repository accepts another item under this group and level
		// does not exceed userLimits.speedLevels; for example level 3 with speedLevels 2 hides the
		// button.
		canAddMore = dbHelper.canAddItem(favorite.getTableName(), favorite.getId()) && level <= userLimits.speedLevels;

		if (view != null)
		{
			LinearLayout addBtnContainer = view.findViewById(R.id.addBtn);
			addBtnContainer.setVisibility((!addVisible || !canAddMore) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Creates the holder on first use so that a listener can be attached before the view exists.
	 */
	public final StateListenerHolder getHolder()
	{

		if (holder == null)
		{

			holder = new StateListenerHolder();

		}

		return holder;

	}

	public final void loadTopics()
	{
		if (view != null)
		{
			RecyclerView topicsRecycler = view.findViewById(R.id.topicsRecycler);
			topicsRecycler.setLayoutManager(new LinearLayoutManager(context));

			ArrayList<FavoriteItem> tempList = new ArrayList<>();

			for (int i = 0; i < favorite.getItems().size(); i++)
			{

				boolean addItem = true;

				// With an empty candidate list this loop never runs, so every child is listed.
				for (int j = 0; j < groupCandidates.getItems().size(); j++)
				{

					// A child is dropped if it is not of type 1, or if it is a type 1 entry whose
					// id matches a type 1 candidate. For example, children [id 5 type 1, id 7 type
					// 2] with candidates [id 5 type 1] are both dropped; with candidates [id 9
					// type 1] only id 7 is dropped.
					if (favorite.getItems().get(i).getType() != 1 || (favorite.getItems().get(i).getType() == 1 && groupCandidates.getItems().get(j).getType() == 1 && favorite.getItems().get(i).getId() == groupCandidates.getItems().get(j).getId()))
					{

						new StringBuilder().append(favorite.getName()).append(" ").append(favorite.getId()).append(" | ").append(favorite.getItems().get(i).getId()).append(" ").append(favorite.getItems().get(i).getName()).append(" ").append(favorite.getItems().get(i).getType());

						addItem = false;
						break;
					}

				}

				if (addItem)
				{
					tempList.add(favorite.getItems().get(i));
				}

			}

			adapter = new FavoriteGroupAdapter(context, favorite.getId(), tempList);
			topicsRecycler.setAdapter(adapter);
			topicsRecycler.setHasFixedSize(true);
			adapter.setGroupListener(new FavoriteGroupAdapter.OnGroupClickListener()
			{
				@Override
				public void onGroupClick(FavoriteItem selectedGroup, int position)
				{
					openGroupFragment(selectedGroup);
				}
			});

			ConstraintLayout mainContainer = view.findViewById(R.id.emptyContainer);
			// The empty-state layout shows only when the filtered list has no rows.
			mainContainer.setVisibility(adapter.getItemCount() != 0 ? View.INVISIBLE : View.VISIBLE);
		}
	}

	public final void setupBottomButton(FavoriteItem target)
	{
		//bottomBtn
		LinearLayout bottomBtn = view.findViewById(R.id.bottomBtn);
		new StringBuilder().append(favorite.getId()).append(" ").append(groupCandidates.getId());
		// Dimmed when the shown group is the one the candidates already come from.
		bottomBtn.setAlpha(favorite.getId() == groupCandidates.getId() ? 0.7f : 1.0f);

		ClickHelper bottomClickHelper = new ClickHelper(bottomBtn, true);

		bottomClickHelper.setListener(new ClickHelper.ClickListener()
		{
			@Override
			public boolean onClick(View view)
			{

				new StringBuilder().append("onGrouped  onClicked: ").append(level).append(" ").append(target != null);

				if (target != null)
				{
					FavoritesRepository dbHelper = new FavoritesRepository(context);

					dbHelper.setListener(new FavoritesRepository.Callback()
					{
						@Override
						public void onComplete()
						{
							closeAllFragments();
						}
					});

					// Moves the candidate items from their source group to the target; the whole
					// stack closes only once the repository reports completion.
					dbHelper.saveItemList(favorite.getTableName(), groupCandidates.getItems(), groupCandidates.getId(), target.getId());
				}

				return false;
			}
		});

		//title
		TextView bottomBtnTitle = view.findViewById(R.id.bottomButtonTxt);
		bottomBtnTitle.setText(context.getResources().getString(R.string.fa_to_mo_s));

	}

	public final void openGroupFragment(FavoriteItem target)
	{

		// Requires the context to be a MainActivity. The new level is added on top rather than
		// replacing this one, so the parent stays findable by tag for returnToLevel.
		FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
		Fragment fragment = FavoriteFragment.newInstance();

		Bundle args = new Bundle();
		args.putSerializable("favoriteMainData", target);
		args.putSerializable("listToGroup", groupCandidates);
		// Each deeper level receives the same candidate list and a level one higher than this one.
		args.putInt("currentFragment", level + 1);

		fragment.setArguments(args);

		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		transaction.add(R.id.CoursesContentContainer, fragment, "fav_group_fragment_" + (level + 1)).commitAllowingStateLoss();

	}

	//******** Actions ********//

	public void onBackClicked()
	{

		// At the first level a confirmation dialog is shown first, and only its positive answer
		// leaves; deeper levels go back at once.
		if (level == 1)
		{

			SimpleDialog simpleDialog = new SimpleDialog(context);

			Resources r = context.getResources();

			simpleDialog.showSimple(r.getString(R.string.fa_di_ac_ti), r.getString(R.string.fa_di_ac_mg), r.getString(R.string.fa_di_ac_ye), r.getString(R.string.fa_di_ac_no), false);
			simpleDialog.setCallback(new SimpleDialog.DialogCallback()
			{
				@Override
				public boolean onPositive()
				{

					returnToLevel((FragmentActivity) context, level);
					return false;

				}

				@Override
				public boolean onNegative()
				{
					return false;
				}
			});

			return;

		}

		returnToLevel((FragmentActivity) context, level);

	}

	public void refreshAdapter()
	{

		new StringBuilder().append("restoreAdapter ").append(level);

		if (adapter != null)
		{
			new StringBuilder().append("notifyDataSetChanged ").append(level);

			adapter.notifyDataSetChanged();

			refreshAddButton();
		}

	}

	/**
	 * Refreshes the parent level found under tag currentFragment - 1 so that groups added here
	 * appear there, then either closes everything (level 1) or removes only this instance.
	 */
	public void returnToLevel(FragmentActivity act, int currentFragment)
	{

		FragmentManager fragmentManager = act.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);

		new StringBuilder().append("currentFragment: ").append(currentFragment);

		//restore last fragment
		Fragment fragment = fragmentManager.findFragmentByTag("fav_group_fragment_" + (currentFragment - 1));

		if (fragment != null)
		{
			new StringBuilder().append("fragment != null: ").append(currentFragment);

			if (fragment instanceof FavoriteFragment)
			{
				((FavoriteFragment) fragment).refreshAdapter();
			}

		}

		// Level 1 has no parent level to reveal, so leaving it dismisses and clears the whole
		// stack.
		if (currentFragment == 1)
		{

			if (holder != null && StateListenerHolder.getListener(holder) != null)
			{
				StateListenerHolder.getListener(holder).onDismissed();
			}

			closeAllFragments();

			return;

		}

		// Removes only this instance and reveals the parent underneath with the reverse slide
		// animation.
		transaction.remove(this).commit();

	}

	public final void closeAllFragments()
	{

		new StringBuilder().append("closeAllFragments ").append(level);

		try
		{
			FragmentActivity act = (FragmentActivity) context;

			FragmentManager fragmentManager = act.getSupportFragmentManager();

			FragmentTransaction transaction = fragmentManager.beginTransaction();

			// Checks tags 0 through level inclusive; for level 2 that means tags 0, 1 and 2, all
			// removed in one transaction.
			for (int i = 0; i < level + 1; i++)
			{
				Fragment fragment = fragmentManager.findFragmentByTag("fav_group_fragment_" + i);

				if (fragment instanceof FavoriteFragment)
				{
					new StringBuilder().append("remove fragment: ").append(i).append(" currentFragment: ").append(level);

					if (((FavoriteFragment) fragment).holder != null)
					{
						// onCleared is called on the listener of every removed level whose holder
						// has been created.
						StateListenerHolder.getListener(((FavoriteFragment) fragment).holder).onCleared();
					}

					transaction.remove(fragment);
				}
			}

			// If the commit throws an IllegalStateException it is swallowed and the fragments stay
			// in place.
			transaction.commit();

		}
		catch (IllegalStateException e)
		{
		}

	}

	//******** Listeners *******//

	public interface StateListener
	{

		void onDismissed();

		void onCleared();

	}

	public static class StateListenerHolder
	{

		public StateListener listener;

		public StateListenerHolder()
		{
		}

		/**
		 * Requires a non-null holder, which is why callers check holder first.
		 */
		public static StateListener getListener(StateListenerHolder holder)
		{
			return holder.listener;
		}

		public static StateListener setListener(StateListenerHolder holder, StateListener listener)
		{
			holder.listener = listener;

			return listener;
		}

	}

	/**
	 * Creates the holder if needed, so a listener can be set at any time.
	 */
	public void setStateListener(StateListener listener)
	{
		StateListenerHolder.setListener(getHolder(), listener);
	}

}
