/*
 * A reader dialog with a three-page ViewPager: book info on page 0, the table of contents on page
 * 1 and bookmarks on page 2, chosen by three buttons or by swiping. The inner pager adapter builds
 * each page on demand through the create methods, which keep the page views in fields; destroyItem
 * and onDestroyView clear those fields, so update() only touches pages that exist. The page to
 * show lives in initial_page, which is saved in the instance state and applied in onStart.
 * showPage can force a page once, ahead of the saved state. update() reloads the lists when the
 * document flags report changes, and it fills in the cover thumbnail that onViewCreated asked the
 * activity to produce.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.TOCItem;
import com.cyvevo.widget.IconButton;

import java.util.Locale;

public class TOCDialog extends ReaderDialog implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ViewPager.OnPageChangeListener {
	private ViewPager pager;
	private View btn_show_toc, btn_show_info, btn_show_notes, btn_export_notes;
	private ListView lst_toc, lst_notes;
	private View book_info;
	/**
	 * Page index from 0 to 2; it is saved under "init_page" and applied to the pager in onStart.
	 */
	private int initial_page;
	/**
	 * -1 means no forced page; showPage sets it so the next onViewCreated uses it instead of the
	 * saved bundle.
	 */
	private int force_initial_page = -1;
	/**
	 * Set once update() has seen a document thumbnail; until then each onViewCreated asks the
	 * activity for one.
	 */
	private boolean thumbnail_initialized;

	public TOCDialog() {
		super(R.layout.toc_dialog);
	}
	/**
	 * Shows one property read through the JNI wrapper as a bold black label followed by its value.
	 * An empty value hides the control only when ctrl_res_id is non-zero, so the title (passed 0)
	 * stays visible even when blank. For example, an empty "doc.publisher" sets
	 * toc_book_publisher_ctrl to GONE.
	 */
	private void addBookTagInfo(View root, int txt_res_id, int view_res_id, String prop, int ctrl_res_id) {
		TextView tv = (TextView) root.findViewById(view_res_id);
		if (tv==null) return;
		View ctrl = root.findViewById(ctrl_res_id);
		String text = ReaderContext.getJniWrapper().getPropertyValue(prop);
		if ((text == null || text.length() == 0) && ctrl_res_id != 0) {
			tv.setText("");
			if (ctrl != null) ctrl.setVisibility(View.GONE);
		} else {
			if (ctrl != null) ctrl.setVisibility(View.VISIBLE);
			String name = getActivity().getString(txt_res_id);
			tv.setText(Html.fromHtml("<font color='#000000'><b>" + name + ":&nbsp;&nbsp;</b></font>" + text));
			if (tv.getVisibility() != View.VISIBLE) tv.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Unlike addBookTagInfo, this takes every author joined with ", " from the open document and
	 * leaves the view untouched when there is no document.
	 */
	private void addAuthorsInfo(View root, int txt_res_id, int view_res_id) {
		TextView tv = (TextView) root.findViewById(view_res_id);
		if (tv==null) return;
		
		JniWrapper jdev = ReaderContext.getJniWrapper();
		if (jdev != null && jdev.getDocument() != null) {
			String text = jdev.getDocument().getAllAuthorsString(", ");
			String name = getActivity().getString(txt_res_id);
			tv.setText(Html.fromHtml("<font color='#000000'><b>" +name + ":&nbsp;&nbsp;</b></font>" + text));
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		
		pager = (ViewPager) view.findViewById(R.id.toc_pager);	
		pager.setAnimationCacheEnabled(false);
		pager.setAlwaysDrawnWithCacheEnabled(false);
		pager.setDrawingCacheEnabled(false);
		
		pager.setOnPageChangeListener(this);
		
		btn_show_info = view.findViewById(R.id.btn_show_info);
		btn_show_info.setOnClickListener(this);
		btn_show_toc = view.findViewById(R.id.btn_show_toc);
		btn_show_toc.setOnClickListener(this);
		btn_show_notes = view.findViewById(R.id.btn_show_notes);
		btn_show_notes.setOnClickListener(this);
				
		pager.setAdapter(new TocPagerAdapter());
		// A page forced by showPage beats the saved bundle; with neither, initial_page keeps the
		// value left from the last use of this dialog.
		if (force_initial_page >= 0) {
			initial_page = force_initial_page;
		}
		else if (saved != null) {
			initial_page = saved.getInt("init_page", 0);
		}
		// Clearing the forced page here makes it apply only to this one view creation.
		force_initial_page = -1;
		// The activity handles MSG_TOC_THUMBNAIL; update() later installs the resulting bitmap.
		if (!thumbnail_initialized)
			getDlgMgr().ract.handler.sendEmptyMessage(ReaderActivity.MSG_TOC_THUMBNAIL);
	}
	
	/**
	 * Called by the pager adapter for page 0; a null return when no activity is attached becomes
	 * the adapter's item.
	 */
	View createBookInfoView() {
		if (ract == null) return null;
		book_info = ract.getLayoutInflater().inflate(R.layout.book_info_layout, pager, false);
		addBookTagInfo(book_info, R.string.book_info_title , R.id.toc_book_title     , "doc.book-title" , 0);
		addAuthorsInfo(book_info, R.string.book_info_author, R.id.toc_book_author		);
		addBookTagInfo(book_info, R.string.book_info_annotation, R.id.toc_book_annotation, "doc.annotation"  , R.id.toc_book_annotation_ctrl);
		addBookTagInfo(book_info, R.string.book_info_publisher , R.id.toc_book_publisher , "doc.publisher"   , R.id.toc_book_publisher_ctrl);
		addBookTagInfo(book_info, R.string.book_info_format    , R.id.toc_book_format, "doc.format", R.id.toc_book_format_ctrl);
		final ScrollView info = (ScrollView) book_info.findViewById(R.id.toc_book_info);	
		info.setPersistentDrawingCache(ScrollView.PERSISTENT_NO_CACHE);
		info.setAnimationCacheEnabled(false);
		info.setAlwaysDrawnWithCacheEnabled(false);
		info.setDrawingCacheEnabled(false);
		Document doc = ReaderContext.getJniWrapper().getDocument();
		// The thumbnail is set here only if update() has already seen it; otherwise update() sets
		// it on the view later.
		if (thumbnail_initialized && doc != null && doc.getThumbnail() != null) {
			ImageView iv_thumbnail = (ImageView) book_info.findViewById(R.id.toc_book_thumbnail);
			iv_thumbnail.setImageBitmap(doc.getThumbnail());
		}
		// Each create method adds its own view to the pager, so instantiateItem only returns it.
		pager.addView(book_info);
		return book_info;
	}
	View createTOCListView() {
		if (ract == null) return null;
		TOCArrayAdapter adapter = new TOCArrayAdapter(ract);
		lst_toc = new ListView(ract);
		lst_toc.setDivider(null);
		lst_toc.setOnItemClickListener(this);
		lst_toc.setAdapter(adapter);
		lst_toc.setScrollingCacheEnabled(false);
		lst_toc.setCacheColorHint(0xFFEAE6DB);
		pager.addView(lst_toc);
		// Scrolls to the adapter's current entry after the list is attached.
		lst_toc.setSelection(adapter.curr_position);
		return lst_toc;
	}
	View createNotesListView() {
		if (ract == null) return null;
		View frame = ract.getLayoutInflater().inflate(R.layout.toc_notes, pager, false);
		btn_export_notes = frame.findViewById(R.id.cmd_export);
		// The export button may be missing from the layout, so it is wired only when found.
		if (btn_export_notes != null) btn_export_notes.setOnClickListener(this);
		View empty = frame.findViewById(android.R.id.empty);
		if (empty instanceof TextView) ((TextView)empty).setText(R.string.msg_no_bookmarks_yet);
		lst_notes = (ListView)frame.findViewById(R.id.lst_notes);
		lst_notes.setOnItemClickListener(this);
		lst_notes.setOnItemLongClickListener(this);
		// When the bookmark adapter is empty, the list shows the "no bookmarks yet" text.
		lst_notes.setEmptyView(empty);
		lst_notes.setAdapter(new BookmarkArrayAdapter(ract));
		pager.addView(frame);
		return frame;
	}
	@Override
	public void onDestroyView() {
		pager = null;
		btn_show_info = null;
		btn_show_toc = null;
		btn_show_notes = null;
		book_info = null;
		// Detaching the adapters and clearing the fields makes later update() calls skip pages
		// that no longer have views.
		if (lst_toc != null) {
			lst_toc.setAdapter(null); lst_toc = null;
		}
		if (lst_notes != null) {
			lst_notes.setAdapter(null);lst_notes = null;
		}
		super.onDestroyView();
	}
	@Override
	public void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		saved.putInt("init_page", initial_page);
	}
	
	@Override
	public void onStart() {
		// Depends on onViewCreated having set pager and resolved initial_page.
		pager.setCurrentItem(initial_page);
		activateButtons();
		super.onStart();
	}
	
	@Override
	public void update() {
		super.update();
		// The dialog hides itself when there is no activity frame or no document.
		if (ract == null || ract.frame == null) {
			hide(); return;
		}
		
		Document doc = ract.frame.jdev.getDocument();
		if (doc == null) {
			hide();
			return;
		}
		
		// lst_toc is non-null only while the pager holds page 1; a missing adapter is rebuilt
		// before any reload.
		if (lst_toc != null) {
			if (lst_toc.getAdapter() == null)
				lst_toc.setAdapter(new TOCArrayAdapter(ract));
			if (doc.toc_modified) {
				TOCArrayAdapter toc_adapter = (TOCArrayAdapter)lst_toc.getAdapter();
				toc_adapter.reload(doc);
			}
		}
		if (lst_notes != null) {
			if (lst_notes.getAdapter() == null)
				lst_notes.setAdapter(new BookmarkArrayAdapter(ract));
			// bookmarks_modified triggers a full reload, while bookmarks_changed only redraws the
			// existing rows and is cleared here.
			if (doc.bookmarks_modified) {
				BookmarkArrayAdapter bm_adapter = (BookmarkArrayAdapter) lst_notes.getAdapter();
				bm_adapter.reload(doc);
			} else if (doc.bookmarks_changed) {
				BookmarkArrayAdapter bm_adapter = (BookmarkArrayAdapter) lst_notes.getAdapter();
				doc.bookmarks_changed = false;
				bm_adapter.notifyDataSetChanged();
			}
		}
		// The view is found through the content view because the info page may not exist yet. The
		// flag is still set when it is absent, and createBookInfoView then applies the bitmap.
		if (!thumbnail_initialized && doc.getThumbnail() != null) {
			thumbnail_initialized = true;
			ImageView iv_thumbnail = (ImageView) getContentView().findViewById(R.id.toc_book_thumbnail);
			if (iv_thumbnail != null)
				iv_thumbnail.setImageBitmap(doc.getThumbnail());			
		}
	}
	@Override
	public int getGravity() {
		// Fills the screen unless the dialog is anchored to a rectangle.
		return anchor_mode == null || anchor_rect == null ? Gravity.FILL : Gravity.NO_GRAVITY;
	}
	@Override
	public int getAnimationStyle() {
		return R.style.LeftToRightAnimationStyle;
	}
	@Override
	public int getDesiredWidth() {
		if (anchor_mode != null && anchor_rect != null)
		switch (anchor_mode) {
			case DROP_TO_LEFT : return anchor_rect.left;
			case DROP_TO_RIGHT: return getDlgMgr().DISPLAY_WIDTH - anchor_rect.right;
		}
		return WindowManager.LayoutParams.MATCH_PARENT;
	}
	@Override
	public int getDesiredHeight() {
		if (anchor_mode != null && anchor_rect != null)
		switch (anchor_mode) {
			case DROP_TO_UP: return anchor_rect.top;
			case DROP_TO_DOWN: return getDlgMgr().DISPLAY_HEIGHT - anchor_rect.bottom;
		}
		return WindowManager.LayoutParams.MATCH_PARENT;
	}
	@Override
	public int getZpriority() {
		return -30;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			ReaderView rw = ract.frame.getPrimaryReader();
			if (rw == null) {
				hide();
				return;
			}
			Object item = parent.getItemAtPosition(position);
			if (item instanceof BookmarkItem) {
				BookmarkItem bm = (BookmarkItem) item;
				if (bm != null) {
					boolean ok = rw.smgr.scrollToUri(bm.getUri(), true);
					if (!ok) ract.showText("Failed to scroll to this bookmark");
				} 
			}
			if (item instanceof TOCItem) {
				TOCItem ti = (TOCItem)parent.getItemAtPosition(position);
				TOCItemView tv = (TOCItemView) view.findViewById(R.id.toc_item_view);
				TOCArrayAdapter adapter = (TOCArrayAdapter) parent.getAdapter();
				// a touch right of the expander arrow navigates, a touch on the arrow toggles the node
				if (ti.isLeaf() || tv.getTextLeft(ti.getDepth(), true) < adapter.touch_x) {
					hide();
					boolean ok = rw.smgr.scrollToUri(ti.getUri(), true);
					if (!ok) ract.showText("Failed to scroll to this TOC entry");
					return;
				}
				if (!ti.show_open) {
					adapter.expand(ti);
					return;
				}
				adapter.collapse(ti);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		hide();
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			Object item = parent.getItemAtPosition(position);
			if (item instanceof BookmarkItem) {
				BookmarkItem bm = (BookmarkItem) item;
				ScrContext.get().toBookmarkDialog(bm, false).toc_mode = true;
				getDlgMgr().showEditBookmarkDialog();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		
		int view_id = v.getId();
		if (view_id == R.id.btn_show_info) {
			pager.setCurrentItem(0);
			initial_page = 0;
			force_initial_page = -1;
			activateButtons();
		} else
		if (view_id == R.id.btn_show_toc) {
			pager.setCurrentItem(1);
			initial_page = 1;
			force_initial_page = -1;
			activateButtons();
		} else
		if (view_id == R.id.btn_show_notes) {
			pager.setCurrentItem(2);
			initial_page = 2;
			force_initial_page = -1;
			activateButtons();
		} else
		if (view_id == R.id.cmd_export) {
			Document doc = ReaderContext.getJniWrapper().getDocument();
			if (doc != null && doc.isOpen()) {
				doc.exportBookmarks(null, Locale.getDefault().getLanguage());
			}
		}
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	@Override
	public void onPageSelected(int position) {
		initial_page = position;
		force_initial_page = -1;
		activateButtons();
		getDlgMgr().closeOthers(this);
	}

	/**
	 * Exactly one of the three buttons is marked, the one matching the pager's current page.
	 */
	private void activateButtons() {
		activate(btn_show_info, pager.getCurrentItem() == 0);
		activate(btn_show_toc, pager.getCurrentItem() == 1);
		activate(btn_show_notes, pager.getCurrentItem() == 2);
	}

	@SuppressLint("NewApi")
	private void activate(View view, boolean activate) {
		if (view instanceof IconButton) {
			((IconButton)view).setActivated(activate);
		} else
		if (view instanceof CompoundButton) {
			((CompoundButton)view).setChecked(activate);
			
		}
	}
	/**
	 * Indices outside 0 to 2 are ignored. Before the view exists, the index is only recorded, and
	 * onViewCreated and onStart then apply it.
	 */
	public void showPage(int index) {
		if (index<0 || index > 2)
			return;
		force_initial_page = index;
		initial_page = index;
		if (pager != null) {
			pager.setCurrentItem(index);
			activateButtons();
		}
	}

	private class TocPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 3;
		}
		@Override
		public Object instantiateItem(View pager, int position) {
			View view = null;
			switch (position) {
				case 0: view = createBookInfoView(); break;
				case 1: view = createTOCListView();  break;
				case 2: view = createNotesListView(); break;
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup pager, int position, Object object) {
			pager.removeView((View)object);
			if (object == book_info) book_info = null;
			if (object == lst_toc) lst_toc = null;
			if (object == lst_notes) lst_notes = null;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
	}
}
