/*
 * Routes each launch of the app to the right screen. onCreate stops on an initialization error and
 * sends the user through IntroductionActivity while screen setup is incomplete. It hands DRM
 * intents and shortcut requests off to their own screens. Otherwise it picks the reader, OPDS or
 * library activity from the incoming action and the last start activity stored in the "start"
 * preferences. onStart shows any initialization error, and onActivityResult relays the shortcut
 * picker's result to the caller.
 */
package com.cyvevo.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import ch.garrebex.reader.R;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.ShortcutLibraryActivity;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.opds.OpdsActivity;

public class StartActivity extends Activity {

	private static final int REQUEST_CODE_SHORTCUT = 2;
	private static final int INTRODUCTION_RESULT_CODE = 1;

	public static final String ACTION_MAIN = "android.intent.action.MAIN";
	public static final String ACTION_VIEW = "android.intent.action.VIEW";
	public static final String ACTION_BROWSE = "ch.garrebex.reader.intent.action.BROWSE";
	public static final String ACTION_OPEN = "ch.garrebex.reader.intent.action.OPEN";
	public static final String ACTION_CLOSE = "ch.garrebex.reader.intent.action.CLOSE";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns without finishing, so the activity stays up for the error dialog in onStart.
		if (null != GlobalUtils.getInitializationError()) {
			Log.e("StartActivity", "<onCreate> ignoring intent since we have initialization error");
			return;
		}
		
		// Working on a copy means resetting its action leaves getIntent() unchanged, while
		// last_action keeps the original action for routing.
		final Intent intent = new Intent(getIntent());
		Log.e("StartActivity", "Intent: %s", intent);
		String last_action = intent.getAction();
		intent.setAction(ACTION_MAIN);

		final String scr_w_p = GlobalUtils.getAppPropertyValue("app.gui.scr_width_portrait");
		final String scr_w_l = GlobalUtils.getAppPropertyValue("app.gui.scr_width_landscape");
		final boolean gui_initialized = Boolean.valueOf(GlobalUtils.getAppPropertyValue("app.gui.initialized"));
		// A width stored as empty or "0", as IntroductionActivity writes for an orientation it
		// never measured, forces setup to run again.
		final boolean scr_w_p_problem = TextUtils.isEmpty(scr_w_p) || scr_w_p.equals("0");
		final boolean scr_w_l_problem = TextUtils.isEmpty(scr_w_l) || scr_w_l.equals("0");
		if (!gui_initialized || scr_w_p_problem || scr_w_l_problem) {
			/* reset initialization flag and go to introduction activity */
			GlobalUtils.setAppPropertyValue("app.gui.initialized", "false");
			GlobalUtils.saveAppSettings();
			final Intent intro_intent = new Intent(GlobalUtils.getApplication(), IntroductionActivity.class);
			// The launch data goes along so IntroductionActivity can pass it to the next
			// StartActivity with ACTION_VIEW.
			intro_intent.setData(intent.getData());
			startActivityForResult(intro_intent, INTRODUCTION_RESULT_CODE);
			finish();
			return;
		}
		
		final Intent oldIntent = getIntent();
		// When the DRM check accepts the original intent, that intent is passed on unchanged and
		// this activity closes.
		if (GlobalUtils.checkAdobeDrm(oldIntent)) {
			GlobalUtils.startAdobeDrmActivity(getBaseContext(), oldIntent);
			finish();
			return;
		}
		
		if ("android.intent.action.CREATE_SHORTCUT".equals(oldIntent.getAction())) {
			oldIntent.setClass(getApplicationContext(), ShortcutLibraryActivity.class);
			// There is no finish here: this activity waits for the result and relays it in
			// onActivityResult.
			startActivityForResult(oldIntent, REQUEST_CODE_SHORTCUT);
			return;
		}
		
		// MODE_MULTI_PROCESS rereads the file, so values written from other processes are seen.
		SharedPreferences start_prefs = getSharedPreferences("start", MODE_MULTI_PROCESS);
		String start_act = start_prefs.getString("start.act", "");
		String start_uri = start_prefs.getString("start.uri", null);

		if (ACTION_VIEW.equals(last_action)) {
			Uri uri = getIntent().getData();
			// A VIEW intent with no URI or no path falls through. The MAIN checks below then fail,
			// so the library opens.
			if (uri != null) {
				String path = uri.getPath();
				if (path != null) {
					if (!"reader".equals(start_act)) {
						// The start activity is recorded only when it changes.
						GlobalUtils.recordStartActivity("reader", uri.toString());
					}
					startActivity(new Intent(ACTION_VIEW, uri, this, ReaderActivity.class));
					finish();
					return;
				}
			}
		}
		if (ACTION_MAIN.equals(last_action) && "reader".equals(start_act)) {
			Uri uri = null;
			// An empty stored URI leaves uri null, and so does one that throws while parsing, so
			// the reader starts without data.
			if (start_uri != null) {
				try {
					if (start_uri.length() > 0) {
						uri = Uri.parse(start_uri);
					}
				} catch (Exception e) {
					Log.e("StartActivity", "Cannot parse uri '%s'", start_uri);
				}
			}
			startActivity(new Intent(ACTION_MAIN, uri, this, ReaderActivity.class));
			finish();
		} else if (ACTION_MAIN.equals(last_action) && "opds".equals(start_act)) {
			Uri uri = null;
			if (start_uri != null) {
				try {
					if (start_uri.length() > 0) {
						uri = Uri.parse(start_uri);
					}
				} catch (Exception e) {
					Log.e("StartActivity", "Cannot parse uri '%s'", start_uri);
				}
			}
			startActivity(new Intent(ACTION_MAIN, uri, this, OpdsActivity.class));
			finish();
		} else {
			// Reached for any other action, or when no start activity is stored, since the default
			// is an empty string.
			if (!"bookshelf".equals(start_act)) {
				GlobalUtils.recordStartActivity("bookshelf", null);
			}
			startActivity(new Intent(ACTION_MAIN, null, this, LibraryActivity.class));
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The dialog shows the stored error's message, and its button ends the whole process with
		// status 1.
		if (null != GlobalUtils.getInitializationError()) {
			Throwable t = GlobalUtils.getInitializationError();
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle(R.string.init_error_title);
			bld.setIcon(android.R.drawable.ic_dialog_alert);
			bld.setMessage(t.getMessage());
			bld.setNeutralButton(R.string.init_error_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(1);
				}
			});
			bld.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only shortcut results are relayed to the caller; other request codes and other result
		// codes are ignored.
		if (requestCode == REQUEST_CODE_SHORTCUT && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		} else if (requestCode == REQUEST_CODE_SHORTCUT && resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED, data);
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
