/*
 * Shows a full-screen list of actions for a favorites entry and forwards the chosen one to an
 * OptionListener. showOptions first asks the repository and the loaded tuning whether groups and
 * items may be added. It then builds the menu for the requested view type, lists it in a
 * RecyclerView and shows the dialog. A selected entry is mapped by its action id to one listener
 * call in handleOption, after which the dialog is hidden. Tapping the background or the cancel
 * button hides it as well.
 */
package app.favorites2;

import app.dialog.DialogVisibilityHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.favorite.OptionsAdapter;
import app.model.FavoriteOption;
import app.db.course.FavoritesRepository;
import app.model4.GameTuning;
import app.util.ClickHelper;
import app.util.ConfigFactory;

public class FavoriteOptionDialog
{

	//variables
	public Context context;
	public Dialog dialog;
	/**
	 * Both start true and are recomputed on every showOptions call before buildOptions reads them;
	 * a direct buildOptions call sees whatever values were last set.
	 */
	public boolean canAddGroup = true, canAddItems = true;

	//listener
	public OptionListenerHolder optionHolder;

	public FavoriteOptionDialog(Context context)
	{

		this.context = context;

		dialog = new Dialog(context);

	}

	/**
	 * Maps the option's action id to a listener call. Ids 8 and 9 both go to onAddItem, with item
	 * type 2 or 3.
	 */
	private void handleOption(FavoriteOption option)
	{

		if (optionHolder != null && OptionListenerHolder.getListener(optionHolder) != null)
		{

			// An id outside 1 to 12 triggers no call, but the dialog is still hidden below.
			switch (option.getActionId())
			{
				case 1:
					OptionListenerHolder.getListener(optionHolder).onRename();
					break;

				case 2:
					OptionListenerHolder.getListener(optionHolder).onDelete();
					break;

				case 3:
					OptionListenerHolder.getListener(optionHolder).onDeleteGroup();
					break;

				case 4:
					OptionListenerHolder.getListener(optionHolder).onChangeGroup();
					break;

				case 5:
					OptionListenerHolder.getListener(optionHolder).onRotate();
					break;

				case 6:
					OptionListenerHolder.getListener(optionHolder).onGroup();
					break;

				case 7:
					OptionListenerHolder.getListener(optionHolder).onAddGroup();
					break;

				case 8:
					OptionListenerHolder.getListener(optionHolder).onAddItem(2);
					break;

				case 9:
					OptionListenerHolder.getListener(optionHolder).onAddItem(3);
					break;

				case 10:
					OptionListenerHolder.getListener(optionHolder).onEdit();
					break;

				case 11:
					OptionListenerHolder.getListener(optionHolder).onShare();
					break;

				case 12:
					OptionListenerHolder.getListener(optionHolder).onUngroup();
					break;

			}

		}

		// Hides the dialog whether or not a listener was set.
		DialogVisibilityHelper dialogVisibilityHelper = new DialogVisibilityHelper();
		dialogVisibilityHelper.setDialogVisible(false, dialog);

	}

	/**
	 * Creates the holder on first use so a listener can be stored before the dialog is shown.
	 */
	public final OptionListenerHolder getHolder()
	{

		if (optionHolder == null)
		{

			optionHolder = new OptionListenerHolder();

		}

		return optionHolder;

	}

	/**
	 * Returns the menu for optionViewType 1 to 8; any other value yields an empty list. The order
	 * of the add calls is the display order.
	 */
	public final ArrayList<FavoriteOption> buildOptions(int parentType, int optionViewType, int size)
	{

		ArrayList<FavoriteOption> optionMenu = new ArrayList<>();

		Resources r = context.getResources();

		switch (optionViewType)
		{
			case 1:
				optionMenu.add(new FavoriteOption(10, R.drawable.ic_favourite_option_edit, r.getString(R.string.fa_op_ed), r.getString(R.string.fa_op_rn_ed)));
				optionMenu.add(new FavoriteOption(1, R.drawable.ic_favourite_option_rename, r.getString(R.string.fa_op_rn), r.getString(R.string.fa_op_rn_de)));
				optionMenu.add(new FavoriteOption(2, R.drawable.ic_favourite_option_delete, r.getString(R.string.fa_op_del), r.getString(R.string.fa_op_del_de)));

				// Reordering and grouping are offered only when there is more than one entry; for
				// example type 1 with size 1 gives three options and with size 2 gives five.
				if (size > 1)
				{
					optionMenu.add(new FavoriteOption(5, R.drawable.ic_favourite_option_reorder, r.getString(R.string.fa_op_ro), r.getString(R.string.fa_op_ro_de)));
					optionMenu.add(new FavoriteOption(6, R.drawable.ic_favourite_option_lists, r.getString(R.string.fa_op_gr), r.getString(R.string.fa_op_gr_de)));

				}

				break;

			case 2:
				optionMenu.add(new FavoriteOption(10, R.drawable.ic_favourite_option_edit, r.getString(R.string.fa_op_ed), r.getString(R.string.fa_op_rn_ed)));
				optionMenu.add(new FavoriteOption(4, R.drawable.ic_favourite_option_choose, r.getString(R.string.fa_op_cg), r.getString(R.string.fa_op_cg_de)));
				optionMenu.add(new FavoriteOption(1, R.drawable.ic_favourite_option_rename, r.getString(R.string.fa_op_rn), r.getString(R.string.fa_op_rn_de)));
				optionMenu.add(new FavoriteOption(12, R.drawable.ic_items_per_session, r.getString(R.string.fa_op_un), r.getString(R.string.fa_op_un_de)));
				optionMenu.add(new FavoriteOption(11, R.drawable.ic_share, r.getString(R.string.fa_op_sh), r.getString(R.string.fa_op_sh_de)));
				break;

			case 3:
				optionMenu.add(new FavoriteOption(10, R.drawable.ic_favourite_option_edit, r.getString(R.string.fa_op_ed), r.getString(R.string.fa_op_rn_ed)));
				optionMenu.add(new FavoriteOption(4, R.drawable.ic_favourite_option_choose, r.getString(R.string.fa_op_cg), r.getString(R.string.fa_op_cg_de)));
				optionMenu.add(new FavoriteOption(1, R.drawable.ic_favourite_option_rename, r.getString(R.string.fa_op_rn), r.getString(R.string.fa_op_rn_de)));
				optionMenu.add(new FavoriteOption(11, R.drawable.ic_share, r.getString(R.string.fa_op_sh), r.getString(R.string.fa_op_sh_de)));
				optionMenu.add(new FavoriteOption(12, R.drawable.ic_items_per_session, r.getString(R.string.fa_op_un), r.getString(R.string.fa_op_un_de)));
				optionMenu.add(new FavoriteOption(2, R.drawable.ic_favourite_option_delete, r.getString(R.string.fa_op_del), r.getString(R.string.fa_op_del_de_gr)));
				break;

			case 4:
				optionMenu.add(new FavoriteOption(11, R.drawable.ic_share, r.getString(R.string.fa_op_sh), r.getString(R.string.fa_op_sh_de)));
				optionMenu.add(new FavoriteOption(12, R.drawable.ic_items_per_session, r.getString(R.string.fa_op_un), r.getString(R.string.fa_op_un_de)));
				optionMenu.add(new FavoriteOption(2, R.drawable.ic_favourite_option_delete, r.getString(R.string.fa_op_del), r.getString(R.string.fa_op_del_de_sh)));
				break;

			// Add entries depend on the flags from showOptions; delete here uses action 3
			// (onDeleteGroup), unlike action 2 in the other types.
			case 5:

				if (canAddGroup)
				{
					optionMenu.add(new FavoriteOption(7, R.drawable.ic_favourite_option_new_list, r.getString(R.string.fa_op_ad_gr)));
				}

				if (canAddItems)
				{
					optionMenu.add(new FavoriteOption(8, R.drawable.ic_favourite_option_add_words, r.getString(R.string.fa_op_ad_wo)));
					optionMenu.add(new FavoriteOption(9, R.drawable.ic_favourite_option_add_search, r.getString(R.string.fa_op_ad_sc)));
				}

				optionMenu.add(new FavoriteOption(3, R.drawable.ic_favourite_option_delete, r.getString(R.string.fa_op_del), r.getString(R.string.fa_op_del_de)));

				if (size > 1)
				{
					optionMenu.add(new FavoriteOption(5, R.drawable.ic_favourite_option_reorder, r.getString(R.string.fa_op_ro), r.getString(R.string.fa_op_ro_de)));
					optionMenu.add(new FavoriteOption(6, R.drawable.ic_favourite_option_lists, r.getString(R.string.fa_op_gr), r.getString(R.string.fa_op_gr_de)));
				}

				break;

			case 6:
				optionMenu.add(new FavoriteOption(10, R.drawable.ic_favourite_option_edit, r.getString(R.string.fa_op_ed), r.getString(R.string.fa_op_rn_ed)));
				optionMenu.add(new FavoriteOption(1, R.drawable.ic_favourite_option_rename, r.getString(R.string.fa_op_rn), r.getString(R.string.fa_op_rn_de)));
				optionMenu.add(new FavoriteOption(2, R.drawable.ic_favourite_option_delete, r.getString(R.string.fa_op_del), r.getString(R.string.fa_op_del_de_gr)));
				break;

			case 7:
				optionMenu.add(new FavoriteOption(2, R.drawable.ic_favourite_option_delete, r.getString(R.string.fa_op_del), r.getString(R.string.fa_op_del_de)));
				break;

			// Contains only the add entries, so with both flags false the list is empty.
			case 8:

				if (canAddGroup)
				{
					optionMenu.add(new FavoriteOption(7, R.drawable.ic_favourite_option_new_list, r.getString(R.string.fa_op_ad_gr)));
				}

				if (canAddItems)
				{
					optionMenu.add(new FavoriteOption(8, R.drawable.ic_favourite_option_add_words, r.getString(R.string.fa_op_ad_wo)));
					optionMenu.add(new FavoriteOption(9, R.drawable.ic_favourite_option_add_search, r.getString(R.string.fa_op_ad_sc)));
				}

				break;

		}

		return optionMenu;

	}

	/**
	 * Does nothing when the hosting activity is finishing; the context must be an Activity for
	 * this check.
	 */
	public void showOptions(String tableName, int parentType, int optionViewType, int size, int parentId, int level)
	{

		if (!((Activity) context).isFinishing())
		{

			//set view
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.favorite_main_option_layout);

			if (dialog.getWindow() != null)
			{
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// The window fills the screen with a transparent background, so the layout's own
				// container acts as the backdrop that receives taps.
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}

			dialog.setCanceledOnTouchOutside(true);

			FavoritesRepository dbHelper = new FavoritesRepository(context);
			GameTuning userLimits = new ConfigFactory().loadTuning(context);

			// New groups need room under parentId and a level no higher than speedLevels from the
			// loaded tuning; items have a separate repository check.
			canAddGroup = dbHelper.canAddItem(tableName, parentId) && level <= userLimits.speedLevels;
			canAddItems = dbHelper.canAddGroupItem(tableName, parentId);

			LinearLayout mainContainer = dialog.findViewById(R.id.container);
			LinearLayout cancelBtn = dialog.findViewById(R.id.cancelBtn);
			RecyclerView optionRecycler = dialog.findViewById(R.id.optionRecycler);

			// Built only after both flags are set above, so the add entries reflect the current
			// repository state.
			ArrayList<FavoriteOption> optionList = buildOptions(parentType, optionViewType, size);

			OptionsAdapter adapter = new OptionsAdapter(context, optionList);

			optionRecycler.setLayoutManager(new LinearLayoutManager(context));
			optionRecycler.setAdapter(adapter);

			adapter.setListener(new OptionsAdapter.OptionListener()
			{
				@Override
				public void onOptionSelected(FavoriteOption selectedOption)
				{
					handleOption(selectedOption);
				}
			});

			// Tapping the full-screen container outside the list hides the dialog.
			mainContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DialogVisibilityHelper dialogVisibilityHelper = new DialogVisibilityHelper();
					dialogVisibilityHelper.setDialogVisible(false, dialog);
				}
			});

			ClickHelper clickHelper = new ClickHelper(cancelBtn, true);

			clickHelper.setListener(new ClickHelper.ClickListener()
			{
				@Override
				public boolean onClick(View view)
				{

					DialogVisibilityHelper dialogVisibilityHelper = new DialogVisibilityHelper();
					dialogVisibilityHelper.setDialogVisible(false, dialog);

					return false;

				}
			});

			//show dialog
			DialogVisibilityHelper dialogVisibilityHelper = new DialogVisibilityHelper();
			dialogVisibilityHelper.setDialogVisible(true, dialog);

		}

	}

	public interface OptionListener
	{

		void onRename();

		void onEdit();

		void onDelete();

		void onDeleteGroup();

		void onGroup();

		void onUngroup();

		void onChangeGroup();

		void onAddGroup();

		void onAddItem(int itemType);

		void onShare();

		void onRotate();

	}

	public static class OptionListenerHolder
	{

		public OptionListener listener;

		public OptionListenerHolder()
		{
		}

		/**
		 * Requires a non-null holder; handleOption checks optionHolder before calling this.
		 */
		public static OptionListener getListener(OptionListenerHolder holder)
		{
			return holder.listener;
		}

		public static OptionListener setListener(OptionListenerHolder holder, OptionListener listener)
		{
			holder.listener = listener;

			return listener;
		}

	}

	/**
	 * Replaces any earlier listener; options chosen before a listener is set only hide the dialog.
	 */
	public void setListener(OptionListener listener)
	{
		OptionListenerHolder.setListener(getHolder(), listener);
	}

}
