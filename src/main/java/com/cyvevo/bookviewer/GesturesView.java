/*
 * Editor panel for the stroke gestures bound to reader commands. A spinner lists every Cmd with
 * its gesture count; picking one sets cmdItem and shows that command's gestures in a grid. Tapping
 * a cell toggles its selection, and the delete button removes selected gestures from
 * ReaderGestures and saves them. cmdItem is the state shared by the spinner, the grid and the
 * button handlers.
 */
package com.cyvevo.bookviewer;

import android.content.Context;
import android.gesture.Gesture;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public class GesturesView extends LinearLayout {
	
	public GesturesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public GesturesView(Context context) {
		super(context);
	}
	
	@Override
	protected void onFinishInflate() {
		setLongClickable(false);
		// If ReaderGestures is unavailable, none of the widgets get adapters or listeners.
		ReaderGestures instance = ReaderGestures.getInstance(getContext());
		if (instance != null) {
			ArrayAdapter<CmdItemAdapter> sa = new ArrayAdapter<CmdItemAdapter>(getContext(), android.R.layout.simple_spinner_item);
			sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			for (Cmd c: Cmd.VALUES) {
				sa.add(new CmdItemAdapter(c, instance.getGestures(c)));
			}
			Spinner sp = (Spinner)findViewById(R.id.gedt_commands);
			sp.setAdapter(sa);
			// Starts with no command chosen, so the grid stays empty until the user picks one.
			sp.setSelection(AdapterView.INVALID_POSITION);
			sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent,
						View view, int position, long id) {
					CmdItemAdapter ci = (CmdItemAdapter) parent.getAdapter().getItem(position);
					selectCmdItem(ci);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					selectCmdItem(null);
				}
			});
			Button btn = (Button)findViewById(R.id.btn_delete_gestures);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteSelectedGestures();
				}
			});
			GridView lst = (GridView)findViewById(R.id.gedt_gestures_list);
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					GestureItem gi = (GestureItem)parent.getAdapter().getItem(position);
					// The trailing placeholder cell has no item, so taps on it are ignored.
					// Otherwise the tapped view is invalidated so its highlight redraws.
					if (gi != null) {
						Log.i("gestures", "Gesture "+position+" clicked");
						gi.selected = !gi.selected;
						(view != null ? view : parent).invalidate();
					}
				}
				
			});
		}
	}
	
	void deleteSelectedGestures() {
		ReaderGestures instance = ReaderGestures.getInstance(getContext());
		if (cmdItem == null || instance == null)
			return;
		boolean updated = false;
		// Removes selected entries and any null entries alike. The decrement after remove rechecks
		// the element shifted into slot i, e.g. deleting index 1 of three moves the old index 2
		// into 1.
		for (int i = 0; i < cmdItem.gestures.size(); i++) {
			GestureItem gi = cmdItem.gestures.get(i);
			if (gi != null && gi.selected) {
				instance.delGesture(cmdItem.cmd, gi.gesture);
				updated = true;
				gi = null;
			}
			if (gi == null) {
				cmdItem.gestures.remove(i);
				i--;
			}
		}
		// Saving and refreshing the grid happen only when at least one gesture was deleted.
		if (updated) {
			instance.saveGestures();
			cmdItem.notifyDataSetChanged();
		}
	}
	
	void selectAllGestures() {
		if (cmdItem != null) {
			for (int i = 0; i < cmdItem.gestures.size(); i++) {
				GestureItem gi = cmdItem.gestures.get(i);
				if (gi != null) {
					gi.selected = true;
				}
			}
			// Invalidated, rather than changed, makes the grid rebuild every cell so the
			// highlights refresh.
			cmdItem.notifyDataSetInvalidated();
		}
	}
	
	void unselectAllGestures() {
		if (cmdItem != null) {
			for (int i = 0; i < cmdItem.gestures.size(); i++) {
				GestureItem gi = cmdItem.gestures.get(i);
				if (gi != null) {
					gi.selected = false;
				}
			}
			cmdItem.notifyDataSetInvalidated();
		}
	}
	
	
	/**
	 * A null item clears the grid's adapter.
	 */
	void selectCmdItem(CmdItemAdapter ci) {
		cmdItem = ci;  
		GridView lst = (GridView)findViewById(R.id.gedt_gestures_list);
		lst.setAdapter(cmdItem);
	}
	
	private CmdItemAdapter cmdItem;
	
	/**
	 * Wraps one stored gesture with its on-screen selection state.
	 */
	static class GestureItem {
		final Gesture gesture;
		boolean selected;
		GestureItem(Gesture g) {
			gesture = g;
		}
	}
	
	/**
	 * Grid adapter for one command's gestures. Its toString gives the spinner label "NAME: count".
	 */
	public class CmdItemAdapter extends BaseAdapter {
		final Cmd cmd;
		final ArrayList<GestureItem> gestures;
		CmdItemAdapter(Cmd cmd, ArrayList<Gesture> lst) {
			this.cmd = cmd;
			gestures = new ArrayList<GestureItem>();
			if (lst != null) {
				for (Gesture g: lst) {
					gestures.add(new GestureItem(g));
				}
			}
		}
		@Override
		public String toString() {
			return cmd.name()+": "+gestures.size(); 
		}
		public int getCount() {
			// One extra cell beyond the gestures serves as an empty placeholder drawn as a plus
			// sign.
			return gestures.size()+1;
		}
		public Object getItem(int position) {
			return position >= gestures.size() ? null : gestures.get(position);
		}
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemView itemView;
			// Recycled cells are reused; path is reset so the cell rebuilds it for the new item on
			// its next draw.
			if (convertView == null) 
				itemView = new ItemView(getContext());
			else 			
				itemView = (ItemView)convertView;
			if (position >= gestures.size()) {
				itemView.gesture_item = null;
				itemView.path = null;
			} else {
				itemView.gesture_item = gestures.get(position);
				itemView.path = null;
			}
			return itemView;
		}
		
	}
	
	static class ItemView extends View {
		GestureItem gesture_item;
		/**
		 * Cached drawing of the gesture at the current size. It is built lazily in onDraw and
		 * dropped on resize.
		 */
		Path path;
		Paint paint;
		public ItemView(Context context) {
			super(context);
			setMinimumWidth(80);
			setMinimumHeight(80);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(4);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			path = null;
		}
		@Override
		protected void onDraw(Canvas canvas) {
			if (path == null) {
				if (gesture_item == null || gesture_item.gesture == null) {
					// empty cell: draw a plus sign
					paint.setColor(0xFF222222);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
					paint.setColor(0xFF00FFFF);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawLine(8, getHeight()/2, getWidth()-8, getHeight()/2, paint);
					canvas.drawLine(getWidth()/2,8, getWidth()/2, getHeight()-8, paint);
					return;
				}
				// Scales the gesture to the cell size with an 8-pixel inset, sampling 100 points
				// per stroke.
				path = gesture_item.gesture.toPath(getWidth(), getHeight(), 8, 100);
			}
			// Selected cells get a filled background before the stroke is drawn over it.
			if (gesture_item != null && gesture_item.selected) {
				paint.setColor(0xFF2222AA);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0,0, getWidth(), getHeight(), paint);
			}
			paint.setColor(0xFFFFFF00);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
		}
		
	}
	
}
