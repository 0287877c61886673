/*
 * Serves as the launcher and home screen: it picks a book path, opens or closes the book through
 * the native wrapper, and routes to the reader, settings, themes or a file chooser. On the first
 * launch it hands off to a hidden initialisation activity. After that, a VIEW intent opens the
 * given file and goes straight to the reader, and other actions may be taken over by
 * ReaderContext.dispatchStartActivity. The launching action is kept in lastAction and acted on
 * once in onResume, which also rebuilds the controls each time the screen comes back. Document
 * state is shared through ReaderContext, so the open button is enabled only while no document is
 * loaded.
 */
package com.cyvevo.bookviewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.lib.JniWrapper;

public class StartActivity extends Activity 
	implements View.OnClickListener {

	private static final String TAG = "PBRD START";
	private static final int INITIALZIE_RESULT_CODE = 1;
	private static final int PICKFILE_RESULT_CODE = 2;


	public final static String ACTION_MAIN = "android.intent.action.MAIN";
	public final static String ACTION_VIEW = "android.intent.action.VIEW";
	public final static String ACTION_OPEN = "ch.garrebex.bookviewer.intent.action.OPEN";
	public final static String ACTION_CLOSE = "ch.garrebex.bookviewer.intent.action.CLOSE";
	public final static String ACTION_BROWSE = "ch.garrebex.bookviewer.intent.action.BROWSE";
	
	/**
	 * Action of the launching intent. onResume consumes it once and then resets it to ACTION_MAIN.
	 */
	private String lastAction;
	
	public final static int MSG_UPDATE = 1;
	
    /**
     * Created with the activity on the UI thread, so posting MSG_UPDATE from elsewhere makes
     * update run on that thread.
     */
    public final Handler handler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE:
				update(); break;
			default:
			}
		}
	};
	
	@Override
	public void onCreate(Bundle saved) {
		ReaderContext.setActivityTheme(this);
		super.onCreate(saved);
		Intent intent = getIntent();
		String action = intent.getAction();
		lastAction = action;
		// After this overwrite, later reads of getIntent see MAIN, so the original action is
		// handled only through lastAction.
		intent.setAction(ACTION_MAIN);
		if (!ReaderContext.first_start_initialized) {
			Intent hidden_intent = new Intent(GlobalUtils.getApplication(), HiddenActivity.class);
			hidden_intent.setData(intent.getData());
			// The intent's data is forwarded so the hidden activity receives the requested file.
			// Its result is ignored in onActivityResult.
			startActivityForResult(hidden_intent, INITIALZIE_RESULT_CODE);
		} else {
			if (ACTION_VIEW.equals(action)) {
				// Cleared first, so a VIEW intent without a usable path leaves no stale path
				// behind.
				ReaderContext.setDocPath(null);
				Uri uri = this.getIntent().getData();
				if (null != uri) {
					String docPath = uri.getPath();
					if (docPath != null) {
						ReaderContext.setDocPath(docPath);
						closeDoc();
						// Any open document is closed before the new path is opened. The reader
						// then starts without this screen's layout ever being set.
						openDoc();
						startActivity(new Intent(this, ReaderActivity.class));
						return;
					}
				}
			} else if (!ACTION_BROWSE.equals(action) && !ACTION_CLOSE.equals(action)) {
				// When ReaderContext sends the user elsewhere, this activity sets no layout.
				if (ReaderContext.dispatchStartActivity(this))
					return;
			}
			setContentView(R.layout.start_activity);
		}
	}

	private void setOnClickListener(int res_id) {
        View view = findViewById(res_id);
        if (null != view)
        	view.setOnClickListener(this);
	}
	
	private void init_start_controls() {
		final JniWrapper jdev = ReaderContext.getJniWrapper();
		String docPath;
        final EditText title = (EditText)findViewById(R.id.title);
        docPath = ReaderContext.getDocPath();
		if (null == docPath) {
			docPath = "";
		}
		if (null != title) title.setText(docPath);
		ListView last_books = (ListView)findViewById(R.id.lst_last_books);
		String last_names[] = jdev.lastBooks();
		if (null != last_books && null != last_names && last_names.length > 0) {
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	                R.layout.start_item_row);
	        for (String b : last_names) {
	        	if (null != b)
	        		adapter.add(b);
	        	// The title is filled from the first recent book only when no path was stored, so
	        	// a known path is never replaced.
	        	if (null != title && adapter.getCount() == 1 && docPath.length() == 0)
	        		title.setText(b);
	        }
	        last_books.setAdapter(adapter);
	        last_books.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> parent, 
	        			View view, int position, long id) {
	        		String path = (String)parent.getItemAtPosition(position);
	        		if (null != title)
	        			title.setText(path);
	        	}});
		}
		
		if (null != title) title.clearFocus();
		update();
		setOnClickListener(R.id.btn_open);
		setOnClickListener(R.id.btn_close);
		setOnClickListener(R.id.btn_browse);
		setOnClickListener(R.id.btn_settings);
		setOnClickListener(R.id.btn_themes);
		setOnClickListener(R.id.btn_sos);
		View btn;
		btn = findViewById(R.id.btn_open);
		if (null != btn)
			btn.requestFocus();
	}
	
	
	public void update() {
		final JniWrapper jdev = ReaderContext.getJniWrapper();
		if (null != jdev) {
			View btn;
			btn = findViewById(R.id.btn_open);
			if (null != btn)
				btn.setEnabled(jdev.getDocument() == null);
		}
	}
	
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		ReaderContext.startCurrActivity(this);
		super.onResume();
		init_start_controls();
		// Each one-shot action is reset before it runs, so coming back from the chooser does not
		// start it again.
		if (ACTION_OPEN.equals(lastAction)) {
			lastAction = ACTION_MAIN;
		} else if (ACTION_BROWSE.equals(lastAction)) {
			lastAction = ACTION_MAIN;
			browseDoc();
		} else if (ACTION_CLOSE.equals(lastAction)) {
			lastAction = ACTION_MAIN;
			closeDoc();
		}
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		ReaderContext.stopCurrActivity(this);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Nothing is done after initialisation; onResume still rebuilds the controls.
		if (requestCode == INITIALZIE_RESULT_CODE) {
		} else if (requestCode == PICKFILE_RESULT_CODE) {
		    if (resultCode == RESULT_OK) {  
		        // Only the path part of the returned URI is kept. It becomes both the shown path
		        // and the stored book path.
		        String fname = data.getData().getPath();
		        final EditText title = (EditText)findViewById(R.id.title);
		        title.setText(fname);
		        ReaderContext.setDocPath(fname);
		    } 
		}
	}
	
	@Override
	public void onClick(View v) {
		int view_id = v.getId();
		if (view_id == R.id.btn_open) {
			openDoc();
		} else if (view_id == R.id.btn_close) {
			// With no document open, Close exits the whole process instead of closing a book.
			if (null == ReaderContext.getJniWrapper().getDocument()) {
				System.exit(0);
			} else
				closeDoc();
		} else if (view_id == R.id.btn_browse) {
			browseDoc();
		} else if (view_id == R.id.btn_settings) {
			openSettings();
		} else if (view_id == R.id.btn_themes) {
			openThemes();
		} else if (view_id == R.id.btn_sos) {
		}
	}
	
	
	private void openDoc() {
		String docPath = ReaderContext.getDocPath();
		String edtPath = docPath;
		EditText title = (EditText)findViewById(R.id.title);
		if (null != title) {
			edtPath = title.getText().toString();
			if (edtPath.length() == 0)
				edtPath = docPath;
		}
		// For example, with "/a.pdf" stored and "/b.pdf" typed, any open book is closed and
		// "/b.pdf" is stored before it is opened. An empty field falls back to the stored path,
		// which is opened unchanged.
		if (null != edtPath && !edtPath.equals(docPath)) {
			if (null != ReaderContext.getJniWrapper().getDocument())
				ReaderContext.getJniWrapper().closeDocument();
			ReaderContext.setDocPath(edtPath);
		}
		Log.i(TAG, "opening book '" + ReaderContext.getDocPath() + "'");
		ReaderContext.getJniWrapper().openDocument(ReaderContext.getDocPath());
	}
	
	private void closeDoc() {
		Log.i(TAG, "closing book...");
		ReaderContext.getJniWrapper().closeDocument();
	}
	
	private void browseDoc() {
		Log.i(TAG, "browseing book...");
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Limits the picker to local content. If no app can handle the intent, a toast appears
		// instead of the chooser.
		intent.setType("file/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent = Intent.createChooser(intent, "Choose a book"); 
		try {
			this.startActivityForResult(intent, PICKFILE_RESULT_CODE);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "No file browser installed", Toast.LENGTH_SHORT).show();
		}
 	}
	
	private void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	
	private void openThemes() {
		Intent intent = new Intent(this, ThemeActivity.class);
		startActivity(intent);
	}
}
