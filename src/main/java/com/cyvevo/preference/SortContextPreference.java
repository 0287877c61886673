/*
 * Lets the user reorder the context dialog's items by dragging them in a list dialog and stores
 * the order as a string of ordinals. It works on a local copy of ContextDialog's static items,
 * without the last entry, sorted by the saved order. Drags swap entries in that copy; OK writes
 * the copy back to the shared array and persists it, while Cancel sorts and copies the shared
 * array again.
 */
package com.cyvevo.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.dialog.ContextDialog;
import com.cyvevo.bookviewer.dialog.ContextDialog.Item;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;
import com.cyvevo.widget.DragSortListView;
import com.cyvevo.widget.DragSortListView.DropListener;
import com.cyvevo.widget.IconButton;

public class SortContextPreference extends DialogPreference implements ReaderPreference
{
	ReaderProperty rprop;
	
	/**
	 * The same array backs the adapter, because ArrayAdapter wraps an array in Arrays.asList;
	 * swaps made here show in the list.
	 */
	private ContextDialog.Item [] items;
	
	private String pValue = "";
	
	private String dfltValue = "";

	private String summary_format;
	private boolean summary_is_html;
	
	public SortContextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(ReaderContext.getJniWrapper().getProperty(getKey()));
	}

	public SortContextPreference(Context context, ReaderProperty rp)
	{
		super(context, null);
		init(rp);
	}
	
	public ReaderProperty getReaderProperty()
	{
		return rprop;
	}

	private void init(ReaderProperty rp)
	{
		// The copy is made before the null check, so items exists even when the property is
		// missing or hidden.
		items = new ContextDialog.Item[ContextDialog.items.length-1];
		System.arraycopy(ContextDialog.items, 0, items, 0, items.length);
		
		rprop = rp;
		if (rp != null && (!rp.isAdvanced() || ((OptionsActivity)getContext()).isAdvancedEnabled()))
		{
			setPositiveButtonText(android.R.string.ok);
			setNegativeButtonText(android.R.string.cancel);
			
			setKey(rp.name());
			setTitle(GlobalUtils.getTranslation(rp.name()));
			setDialogTitle(GlobalUtils.getTranslation(rp.name()));
			
			readProperty();
			
			String summary = GlobalUtils.getTranslationRaw(getKey() + "!summary-html");
			if (summary != null)
			{
				summary_is_html = true;
				summary_format = summary;
			} else
			{
				summary_format = GlobalUtils.getTranslationRaw(getKey() + "!summary");
			}
			
			if (summary_format != null)
				setSummary(formatSummary());
		}
	}

	/**
	 * The summary takes no arguments; it is plain text or parsed HTML.
	 */
	private CharSequence formatSummary()
	{
		if (summary_format == null)
			return "";
		if (summary_is_html)
			return Html.fromHtml(summary_format);
		else
			return summary_format;
	}
	
	private void readProperty()
	{
		// Sorts the shared static array in place, then fills the local copy from it.
		ContextDialog.sortItemsByOrder();
		System.arraycopy(ContextDialog.items, 0, items, 0, items.length);
		updateValue();
	}
	
	public void updateValue()
	{
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String key = getKey();
		// Empty or null values fall back to dfltValue, which stays empty in this class.
		String value = jdev.getPropertyValue(key);
		if (value == null || value.length() == 0)
			pValue = dfltValue;
		else
			pValue = value;
	}
	
	private void updateInfoView()
	{
		if (summary_format != null)
		{
			CharSequence summary_text = formatSummary();
			setSummary(summary_text);
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		DragSortListView dslv = (DragSortListView) inflater.inflate(R.layout.context_sort_list, null);
		MyAdapter adapter = new MyAdapter(getContext(), R.layout.context_sort_item, R.id.ctx_item_label);
		
		dslv.setAdapter(adapter);
		
		builder.setView(dslv);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (!positiveResult)
		{
			// Sorting and copying again throws away any swaps made while the dialog was open.
			ContextDialog.sortItemsByOrder();
			System.arraycopy(ContextDialog.items, 0, items, 0, items.length);
		}
		else
		{
			StringBuilder value = new StringBuilder();
			// Builds a space-separated list of ordinals in the current order and skips the expand
			// button, so for ordinals 3, 0 and 5 the value is "3 0 5".
			for (Item item : items)
				if (item.res_id != R.id.ctx_btn_expand)
				{
					if (value.length() > 0)
						value.append(' ');
					value.append(item.ordinal);
				}
			
			// Only the first items.length entries of the shared array are overwritten; its last
			// entry is left as it was.
			System.arraycopy(items, 0, ContextDialog.items, 0, items.length);
			
			pValue = value.toString();
			if (pValue != null)
				persistString(pValue);
			else
				persistString(null);
			
			updateInfoView();
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		if (restorePersistedValue)
		{
			pValue = getPersistedString(dfltValue);
		} else
			pValue = dfltValue;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return dfltValue;
	}

	@Override
	public void notifyChanged()
	{
		super.notifyChanged();
		if (rprop != null)
			((OptionsActivity)getContext()).updateEnabled(rprop.name());
	}
	
	private class MyAdapter extends ArrayAdapter<ContextDialog.Item> implements DropListener
	{
		private LayoutInflater mInflater;

		public MyAdapter(Context context, int resource, int textViewResourceId)
		{
			super(context, resource, textViewResourceId, items);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reuses a recycled row when one is given and fills the label and icon from the item's
		 * resource ids.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
	        if (convertView == null)
	        	view = mInflater.inflate(R.layout.context_sort_item, parent, false);
	        else
	        	view = convertView;
	        
	        TextView text = (TextView)view.findViewById(R.id.ctx_item_label);

	        Item item = getItem(position);
	        text.setText(item.string_id);
	        
	        IconButton btn = (IconButton)view.findViewById(R.id.ctx_item_icon);
	        btn.setImageResource(item.icon_id);

	        return view;
		}
	
		@Override
		public void drop(int from, int into)
		{
			if (from != into)
			{
				Item from_item = getItem(from);
				Item into_item = getItem(into);
				if (from_item.res_id == R.id.ctx_btn_expand || into_item.res_id == R.id.ctx_btn_expand)
					return;
				
				Item tmp = items[from];
				items[from] = items[into];
				items[into] = tmp;
				
				notifyDataSetChanged();
			}
		}
		
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			Item item = getItem(position);
			return item != null && item.res_id != R.id.ctx_btn_expand;
		}
	}
}
