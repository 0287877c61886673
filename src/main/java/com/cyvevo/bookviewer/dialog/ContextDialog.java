/*
 * Shows a movable toolbar of context actions for the current text selection or link, and runs the
 * action the user taps. onCreate reads the display settings and reorders the shared static item
 * table. onCreateView builds one row per item. Each update() recomputes which items are enabled
 * from the screen context, trims them to the space available and shows or hides the rows. onClick
 * identifies the tapped row and hands the selection text, link or command to the dialog manager,
 * the clipboard or a share chooser. Two flags, show_expanded and show_secondary, switch between a
 * compact icon strip, an expanded labelled list and a list of the trailing items; onStart resets
 * both.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrLink;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.SelectionType;
import com.cyvevo.widget.IconButton;

/**
 * Context menu dialog for the current selection or link
 */
public class ContextDialog extends ReaderDialog implements View.OnClickListener {


	/**
	 * One toolbar entry. The enabled flag is rewritten on every update(), and string_id is
	 * rewritten for the command entry, so both hold state between calls.
	 */
	public static class Item {
		public final int ordinal;
		public final int res_id;
		public int string_id;
		public int icon_id;
		public int priority;

		boolean	enabled;

		Item(int ordinal, int res_id, int string_id, int icon_id) {
			this.ordinal = ordinal;
			this.res_id = res_id;
			this.string_id = string_id;
			this.icon_id = icon_id;
			// The priority starts equal to the ordinal.
			this.priority = ordinal;
		}
	}

	/**
	 * The table is static, so all dialog instances share it: sorting, the enabled flags and the
	 * command label all act on the same objects.
	 */
	public final static Item[] items = new Item[] {
		new Item(  0, R.id.ctx_btn_follow_link,   R.string.txt_follow_link,         R.drawable.icon_follow_link    ),
		new Item(  1, R.id.ctx_btn_quote,         R.string.txt_set_quote,    R.drawable.icon_quote   ),
		new Item(  2, R.id.ctx_btn_bookmark,      R.string.txt_bookmark,			    R.drawable.icon_comment ),
		new Item(  3, R.id.ctx_btn_search,        R.string.txt_search,          R.drawable.icon_search_more),
		new Item(  4, R.id.ctx_btn_share,         R.string.txt_share,           R.drawable.icon_share ),
		new Item(  5, R.id.ctx_btn_translate,     R.string.txt_translate,       R.drawable.icon_translate ),
		new Item(  6, R.id.ctx_btn_dictionary,    R.string.txt_dictionary,      R.drawable.icon_dictionary ),
		new Item(  7, R.id.ctx_btn_copy,          R.string.txt_copy_to_clipboard,    R.drawable.icon_copy_to_clipboard ),
		new Item(  8, R.id.ctx_btn_cmd,           Cmd.NoOp.cmd_res_id,         R.drawable.icon_done   ),
		new Item(  9, R.id.ctx_btn_menu,          R.string.txt_menu, R.drawable.icon_main_menu  ),
		new Item( 10, R.id.ctx_btn_expand,        R.string.txt_expand,          R.drawable.icon_menu   ),
	};

	/**
	 * This is the upper limit on icons in the compact strip. It is read from settings in onCreate
	 * and truncated to an int.
	 */
	private int max_visible_items = 5;
	private Drawable horizontal_delimiter;
	private Drawable vertical_delimiter;
	private boolean show_expanded;
	private boolean show_secondary;
	private boolean all_shown;



	public ContextDialog() {
		super(0);
	}

    /**
     * Reorders items in place from a space-separated list of ordinals. Each token must parse as an
     * integer. For each position i it searches from i onward and swaps the matching item into
     * place. For example, "3 0" turns [0,1,2,3,...] into [3,1,2,0,...] and then into
     * [3,0,2,1,...]. An ordinal that is not found, or that an earlier token already placed, leaves
     * position i unchanged.
     */
    public static void sortItemsByOrder() {
        String order_str = ReaderContext.getJniWrapper().getPropertyValue("prf.gui.ctxmenu.order_items");
        if (order_str.length() > 0) {
            String[] ord_str = order_str.split(" ");
            for (int i=0; i < ord_str.length; i++) {
                int ord = Integer.parseInt(ord_str[i]);
                for (int j = i; j < items.length; j++) {
                    if (items[j].ordinal == ord) {
                        if (i != j) {
                            Item tmp = items[i];
                            items[i] = items[j];
                            items[j] = tmp;
                        }
                        break;
                    }
                }
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The setting is a float, and the cast drops any fraction.
		max_visible_items = (int) ReaderContext.getJniWrapper().getPropertyFloat("prf.gui.ctxmenu.max_visible_items", 5.0F);

		vertical_delimiter   = ract.getResources().getDrawable(R.drawable.vertical_delimiter);
		horizontal_delimiter = ract.getResources().getDrawable(R.drawable.horizontal_delimiter);

		if (vertical_delimiter != null) {
			// mutate() gives this dialog its own drawable state instead of sharing it with other
			// drawables loaded from the same resource.
			vertical_delimiter.mutate();
		}
		if (horizontal_delimiter != null) {
			horizontal_delimiter.mutate();
		}

        // This runs on every creation. It sorts the shared table again from the current setting.
        sortItemsByOrder();
	}


	// ################################ Initialization #####################################

	private void addItemView(Item item, LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.context_view_item, container, false);

		view.setContentDescription(getString(item.string_id));
		IconButton btn = (IconButton)view.findViewById(R.id.ctx_item_icon);
		btn.setContentDescription(getString(item.string_id));
		btn.setImageDrawable(inflater.getContext().getResources().getDrawable(item.icon_id));
		TextView label = (TextView)view.findViewById(R.id.ctx_item_label);
		label.setText(getString(item.string_id));
		// The label takes the item's resource id. Both update() and onClick() find an item's row
		// through that id and then use the label's parent as the clickable row.
		label.setId(item.res_id);
		container.addView(view);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context ctx = inflater.getContext();
		FrameLayout fl = new FrameLayout(ctx);

		HorizontalScrollView scrl = new HorizontalScrollView(ctx);
		fl.addView(scrl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		inflater.inflate(R.layout.context_view, scrl, true);
		ViewGroup list = (ViewGroup)scrl.findViewById(R.id.ll_toolbar);

		for (Item item : items) {
			addItemView(item, inflater, list, savedInstanceState);
		}

		return setContentView(fl);
	}

	private Item getItem(int id) {
		for (Item item : items) {
			if (item.res_id == id)
				return item;
		}
		// An unknown id gets a throwaway item, so writes to its fields have no effect on the
		// table.
		return new Item(0, 0, 0, 0);
	}

	@Override
	public int getGravity() {
		return Gravity.TOP | Gravity.LEFT;
	}

	@Override
	public boolean isMovable() {
		return true;
	}

	@Override
	public void onStart() {
		// Every time the dialog is shown, it starts as the compact strip.
		show_expanded  = false;
		show_secondary = false;
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		final ScrContext sctx = ScrContext.get();

		// If the screen context is still in the dialog state when the dialog stops, it returns to
		// idle and the frame is redrawn.
		if (sctx.getState() == ScrContext.SCR_CTX_CONTEXT_DIALOG) {
			sctx.toIdle();
			frame.requestRepaint(false);
		}
	}

	@SuppressLint("NewApi")
	private void updateDelimiter(LinearLayout ll) {
		// Divider drawables need API 11. In the vertical (expanded) list, the horizontal delimiter
		// separates rows. In the compact strip, the vertical delimiter separates icons.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (show_expanded) {
				ll.setDividerDrawable(horizontal_delimiter);
				ll.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			}
			else {
				ll.setDividerDrawable(vertical_delimiter);
				ll.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			}
		}
	}

	@Override
	public void update() {
		// With no activity, frame, open document, or screen context in the dialog state, there is
		// nothing to act on, so the dialog hides itself.
		if (ract == null || ract.frame == null) {
			hide();
			return;
		}
		
		if (ract.frame.jdev.getDocument() == null) {
			hide();
			return;
		}
		
		final ScrContext sctx = ScrContext.get();

		if (sctx.getState() != ScrContext.SCR_CTX_CONTEXT_DIALOG) {
			hide();
			return;
		}

		sctx.showSelectionControls(true);
		final LinearLayout ll = (LinearLayout)getContentView().findViewById(R.id.ll_toolbar);

		// The orientation and dividers change only when the mode changed, which avoids relayout on
		// every update.
		if (show_expanded && ll.getOrientation() != LinearLayout.VERTICAL) {
			ll.setOrientation(LinearLayout.VERTICAL);
			updateDelimiter(ll);
		}
		else if (!show_expanded && ll.getOrientation() != LinearLayout.HORIZONTAL) {
			ll.setOrientation(LinearLayout.HORIZONTAL);
			updateDelimiter(ll);
		}

		final ScrSelection ssel = sctx.ssel;
		final String sel_text = ssel == null ? null : ssel.getText();
		final int sel_text_length = sel_text == null ? 0 : sel_text.length();
		final Cmd cmd = Cmd.valueOfString(sctx.cmd);

		getItem(R.id.ctx_btn_follow_link).enabled = sctx.link != null;
		getItem(R.id.ctx_btn_quote).enabled       = ssel != null && ssel.type == SelectionType.GENERIC && sel_text_length > 0;
		getItem(R.id.ctx_btn_bookmark).enabled    = sctx.smgr != null;
		// Search and translate need a selection of 1 to 39 characters.
		getItem(R.id.ctx_btn_search).enabled      = sel_text_length > 0 && sel_text_length < 40;
		getItem(R.id.ctx_btn_share).enabled       = sel_text_length > 0;
		getItem(R.id.ctx_btn_translate).enabled   = sel_text_length > 0 && sel_text_length < 40;
		getItem(R.id.ctx_btn_dictionary).enabled  = false;
		getItem(R.id.ctx_btn_copy).enabled        = sel_text_length > 0;
		// The command entry appears only in expanded mode. Its label follows the current command.
		getItem(R.id.ctx_btn_cmd).enabled         = cmd != Cmd.NoOp && show_expanded;
		getItem(R.id.ctx_btn_cmd).string_id       = cmd.cmd_res_id;
		getItem(R.id.ctx_btn_menu).enabled        = true;
		getItem(R.id.ctx_btn_expand).enabled      = true;


		int max_visible;

		// Example: 14 horizontal cells give (14-2)/2 = 6 slots. With 8 cells the result is 3,
		// which is raised to the minimum of 4.
		if (show_expanded)
			max_visible = getDlgMgr().VERT_CUT_CELLS;
		else
			max_visible = getDlgMgr().HORZ_CUT_CELLS;

		// keep two cells aside and use half of the rest
		max_visible = (max_visible - 2) / 2;

		// show at least 4 items
		if (max_visible < 4) max_visible = 4;

		// all_shown stays true only if no enabled item had to be dropped. The expand entry is
		// never counted and is never trimmed.
		all_shown = true;
		int counter = 0;

		if (show_secondary) {
			// Secondary mode walks the table backwards. It keeps the last max_visible enabled
			// items and disables the earlier ones, so it shows the tail that the primary view cut
			// off.
			for (int i = items.length - 1; i >= 0; i--) {
				Item item = items[i];
				if (!item.enabled || item.res_id == R.id.ctx_btn_expand) continue;
				counter++;
				if (counter > max_visible)
					all_shown = false;
				item.enabled = all_shown;
			}
		}
		else {
			if (!show_expanded) {
				// The compact strip reserves one slot for the expand entry and is also capped by
				// the configured limit. For example, 6 slots become 5 and stay 5 under the default
				// cap of 5.
				max_visible--;
				if (max_visible > max_visible_items)
					max_visible = max_visible_items;
			}

			for (int i = 0; i < items.length; i++) {
				Item item = items[i];
				if (!item.enabled || item.res_id == R.id.ctx_btn_expand) continue;
				counter++;
				if (counter > max_visible)
					all_shown = false;
				item.enabled = all_shown;
			}
		}

		for (Item item : items) {
			TextView view = (TextView)getContentView().findViewById(item.res_id);
			if (view == null)
				return;
			ViewGroup parent = (ViewGroup)view.getParent();
			// Hidden rows also lose their click handlers, so they cannot fire while gone.
			if (!item.enabled) {
				parent.setOnClickListener(null);
				parent.setOnLongClickListener(null);
				parent.setVisibility(View.GONE);
			}
			else {
				parent.setVisibility(View.VISIBLE);
				parent.setOnClickListener(this);
				parent.setOnLongClickListener(!show_expanded ? this : null);
				// The compact strip shows icons only. Text labels appear only in expanded mode.
				if (!show_expanded) {
					view.setVisibility(View.GONE);
				}
				else {
					if (item.res_id == R.id.ctx_btn_cmd) {
						view.setText(item.string_id);
					}
					else if (item.res_id == R.id.ctx_btn_expand) {
						// The label names what the next tap does. In secondary mode with items
						// trimmed, the next tap brings back the primary list, so the label reads
						// "more". In every other case the next tap collapses.
						if (all_shown || !show_secondary)
							view.setText(R.string.txt_collapse);
						else
							view.setText(R.string.txt_more);
					}
					view.setVisibility(View.VISIBLE);
				}
			}
		}
		super.update();
	}

	// ################################ Events #####################################

	@Override
	public void onClick(View v) {
		// Any failure inside a handler is printed and the dialog is hidden, so a bad action never
		// leaves the menu open.
		try {
			final ScrContext sctx = ScrContext.get();
	
			if (sctx.getState() != ScrContext.SCR_CTX_CONTEXT_DIALOG) {
				hide();
				return;
			}
	
			final DialogManager dmgr = getDlgMgr();
	
			// The tapped view is the row. Looking up each item id inside it tells which entry was
			// pressed.
			if (v.findViewById(R.id.ctx_btn_menu) != null) {
				hide();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Menu);
				dmgr.showToolbars();
				dmgr.showDiskbar();
			}
			else if (v.findViewById(R.id.ctx_btn_cmd) != null) {
				// The command is resolved before hide(). It runs against the selection's reader
				// view when there is one, and with no view otherwise.
				final Cmd cmd_id = Cmd.valueOf(sctx.cmd);
	
				hide();
	
				if (sctx.smgr != null) {
					dmgr.ract.onAction((ReaderView)sctx.smgr.reader, cmd_id);
				}
				else {
					dmgr.ract.onAction(null, cmd_id);
				}
			}
			else if (v.findViewById(R.id.ctx_btn_quote) != null) {
				sctx.toBookmarkDialog(sctx.x, sctx.y, sctx.smgr, sctx.ssel).edit_mode = 4;
				hide();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Highlight);
				dmgr.showEditBookmarkColorDialog();
			}
			else if (v.findViewById(R.id.ctx_btn_bookmark) != null) {
				sctx.toBookmarkDialog(sctx.x, sctx.y, sctx.smgr, sctx.ssel).edit_mode = 6;
				hide();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Bookmark);
				dmgr.showEditBookmarkNoteDialog();
			}
			else if (v.findViewById(R.id.ctx_btn_search) != null) {
				final ScrSelection sel = sctx.ssel;
				final String text = sel != null ? sel.getText() : null;
				hide();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Search);
				dmgr.showSearchDialog(text);
			}
			else if (v.findViewById(R.id.ctx_btn_translate) != null) {
				sctx.showSelectionControls(false);
				final ScrSelection sel = sctx.ssel;
				final String text = sel != null ? sel.getText() : null;
				hide();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Translate);
				dmgr.showTranslateDialog(text);
			}
			else if (v.findViewById(R.id.ctx_btn_share) != null) {
				sctx.showSelectionControls(false);
				final ScrSelection sel = sctx.ssel;
				final String text = sel != null ? sel.getText() : null;
				hide();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Share);
				shareText(text);
			}
			else if (v.findViewById(R.id.ctx_btn_dictionary) != null) {
				sctx.showSelectionControls(false);
				final ScrSelection sel = sctx.ssel;
				final String text = sel != null ? sel.getText() : null;
				hide();
				dmgr.showDictionaryDialog(text);
			}
			else if (v.findViewById(R.id.ctx_btn_copy) != null) {
				final ScrSelection sel = sctx.ssel;
				final String text = sel != null ? sel.getText() : null;
				hide();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ContextMenu_Copy);
				putToClipboard(text);
			}
			else if (v.findViewById(R.id.ctx_btn_follow_link) != null) {
	            final ScrLink link = sctx.link;
	            hide();
	            if (sctx.smgr != null && link != null) {
	            	((ReaderView)sctx.smgr.reader).selectLinkAt(link.uri, link.dlink);
	            }
	        }
	        else if (v.findViewById(R.id.ctx_btn_expand) != null) {
	        	// When nothing was trimmed, expand toggles between compact and expanded. When
	        	// items were trimmed, it cycles compact, then expanded trailing items, then
	        	// expanded leading items, then compact again.
	        	if (all_shown) {
		        	if (show_expanded) {
		        		show_expanded  = false;
		        		show_secondary = false;
			        }
		        	else {
		        		show_expanded  = true;
		        		show_secondary = true;
		        	}
		        }
	        	else {
	        		if (!show_expanded) {
		        		show_expanded  = true;
		        		show_secondary = true;
	        		}
	        		else if (show_secondary) {
		        		show_expanded  = true;
		        		show_secondary = false;
	        		}
	        		else  {
		        		show_expanded  = false;
		        		show_secondary = false;
	        		}
	        	}

	        	// update() rebuilds the enabled rows for the new mode. The layout request then
	        	// resizes the dialog to match.
	        	update();
	        	getContentView().requestLayout();
	        }
			else {
				hide();
			}
		} catch (Exception e) {
			e.printStackTrace();
			hide();
		}
	}

	private void shareText(String text) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		// Sends the selection as plain text through the system chooser, titled with the share
		// label.
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.txt_share)));
	}

	@SuppressLint("NewApi")
	private void putToClipboard(String clip_data) {
		// A null or empty selection copies nothing and shows no message.
		if (clip_data == null || clip_data.length() == 0)
			return;

		// Long text is shortened for the clip label and the message. For example, 40 characters
		// become the first 30 plus an ellipsis. Texts of up to 32 characters are kept whole.
		String label = (clip_data.length() > 32 ? clip_data.substring(0, 30) + "\u2026" : clip_data);
		// Before API 11 only the text-based clipboard service exists, and it takes no label.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard =
					(android.text.ClipboardManager) ract.getSystemService(Context.CLIPBOARD_SERVICE);
	        clipboard.setText(clip_data);
		} else {
			android.content.ClipboardManager clipboard =
					(android.content.ClipboardManager) ract.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(label, clip_data);
	        clipboard.setPrimaryClip(clip);
		}
		// Confirms the copy to the user, using the possibly shortened label.
		label = getString(R.string.txt_copied_to_clipboard, label);
		ract.showText(label);
	}
}
