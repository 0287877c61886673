/*
 * Shows the page named by the launching intent's data URI in a WebView with JavaScript enabled and
 * caching off. Scripts get a BookStorage object as bookStorage, with a localStorage-like API
 * backed by one JSON property stored through the JNI wrapper. Script alerts appear as dialogs that
 * can't be cancelled. On stop, the quiz-<id>-total, -pass and -best values the page stored are
 * read. Points are added for quizzes whose pass count beats the stored best, sent as a row to a
 * statistics content provider, and the raised best scores are saved.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.kidread.provider.KidReadContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class WebViewActivity extends Activity {
	final private static String TAG = "PBRD WEBVIEW";

	private WebView webView;
	private BookStorage bookStorage;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ReaderContext.setActivityTheme(this);
		super.onCreate(savedInstanceState);
		Log.i(TAG, "start webview activity...");
		bookStorage = new BookStorage();
		webView = new WebView(this);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		// Handles alert() calls. The inner WebChromeClient class below shadows the android.webkit
		// class of the same name.
		webView.setWebChromeClient(new WebChromeClient());
		webView.addJavascriptInterface(bookStorage, "bookStorage");
		setContentView(webView);
		Uri url = getIntent().getData();
		if (url != null)
			webView.loadUrl(url.toString());
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		ReaderContext.startCurrActivity(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		// Writes any change still pending, such as one made by removeItem, which does not save by
		// itself.
		bookStorage.saveProps();
		ReaderContext.stopCurrActivity(this);
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
		// Quiz results are reported on stop, after onPause has already saved the storage.
		reportToKidRead();
	}


	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}


	/* BookStorage class
	 *
	 * Provides access to persistent storage dedicated for the book (any string).
	 * Should work as localStorage API.
	 */
     class BookStorage {
    	 /**
    	  * The property key under which the whole map is saved as one JSON string.
    	  */
    	 private static final String PREFIX = "doc.webview";
    	 /**
    	  * True while props holds changes not yet written; saveProps writes only when this is set.
    	  */
    	 private boolean modified;
    	 /**
    	  * Loaded on the first getLength call. Until then the other accessors return null or do
    	  * nothing, so scripts must call getLength first.
    	  */
    	 private HashMap<String, String> props;
    	 private String[] prop_keys;
    	 private JniWrapper jdev;

    	public BookStorage() {
    		jdev = ReaderContext.getJniWrapper();
    	}

    	public void saveProps() {
    		if (modified) {
    			if (props != null) {
	    			JSONObject jobj = new JSONObject(props);
	    			jdev.setPropertyValue(PREFIX, jobj.toString(), true);
	    			modified = false;
    			}
    		}
    	}

    	@JavascriptInterface
    	public int getLength() {
    		// The first call loads the stored JSON. A value that getString rejects is logged and
    		// skipped. A malformed string is logged and leaves the map empty.
    		if (props == null) {
    			modified = false;
    			props = new HashMap<String, String>();
    			String jstr = jdev.getPropertyValue(PREFIX);
    			if (jstr != null) {
    				try {
    					if (jstr.length() > 0) {
    						JSONObject jobj = new JSONObject(jstr);
    						Iterator<String> it = jobj.keys();
    						while (it.hasNext()) {
    							String key = it.next();
    							try {
    								String value = jobj.getString(key);
    								props.put(key, value);
    							} catch (Exception e) {
    								Log.e(TAG, "Error reading webview property '" + key + "'", e);
    							}
    						}
    					}
    				} catch (Exception e) {
    					Log.e(TAG, "Error in webview properties '" + jstr + "'", e);
    				}
    			}
    		}
    		// Rebuilds the key array only on first use or after a change, so key(i) stays stable
    		// between reads. Key order follows HashMap iteration, not insertion order.
    		if (props != null && (modified || prop_keys == null))
    			prop_keys = new ArrayList<String>(props.keySet()).toArray(new String[props.size()]);
    		return props.size();
    	}

    	@JavascriptInterface
    	public String key(int index) {
    		if (prop_keys == null || index < 0 || index >= prop_keys.length)
    			return null;
    		return prop_keys[index];
    	}

    	@JavascriptInterface
    	public String getItem(String key) {
    		if (props == null || key == null)
    			return null;
    		return props.get(key);
    	}

    	@JavascriptInterface
    	public void setItem(String key, String value) {
    		if (props == null || key == null || key.length() == 0 || value == null)
    			return;
    		// Each set writes the whole map at once. Clearing prop_keys makes key() return null
    		// until getLength runs again.
    		props.put(key, value);
    		modified = true;
    		prop_keys = null;
    		saveProps();
    	}

    	@JavascriptInterface
    	public void removeItem(String key) {
    		if (props == null || key == null || key.length() == 0)
    			return;
    		props.remove(key);
    		// Unlike setItem, this is not written until the next saveProps call, for example from
    		// onPause.
    		modified = true;
    	}

    	@JavascriptInterface
    	public void clear() {
    		if (props != null)
    			props.clear();
    		prop_keys = null;
    		// Erases the stored property and clears modified, so a later saveProps does not write
    		// the emptied map back.
    		jdev.resetPropertyValue(PREFIX);
    		modified = false;
    	}

     }


     class WebChromeClient extends android.webkit.WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Titles the dialog with txt_test_result. Returning true tells the WebView the alert
			// is handled, and pressing OK confirms the result so the script can resume.
			AlertDialog.Builder d = new AlertDialog.Builder(WebViewActivity.this).setTitle(R.string.txt_test_result).setMessage(message);
			d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int wich) {
					result.confirm();
				}
			});
	        d.setCancelable(false);
	        d.create().show();
			return true;
		}

     }


     /**
      * Numbers for one quiz, gathered from storage keys. best starts at -1, so a quiz with no
      * stored best is beaten by any pass count.
      */
     static class QuizInfo {
    	 final String id;
    	 int total;
    	 int pass;
    	 int best;
		 public QuizInfo(String id) {
			 this.id = id;
			 this.best = -1;
		 }
     }

     /**
      * Returns the entry for id, creating and registering it on first use, so the -total, -pass
      * and -best keys of one quiz fill the same object.
      */
     private QuizInfo makeQuizInfo(HashMap<String, QuizInfo> quizzes, String id) {
    	 QuizInfo quiz = quizzes.get(id);
    	 if (quiz == null) {
    		 quiz = new QuizInfo(id);
    		 quizzes.put(id, quiz);
    	 }
		 return quiz;
     }

     protected void reportToKidRead() {
    	 HashMap<String, QuizInfo> quizzes = new HashMap<String, QuizInfo>();
    	 HashMap<String, String> props = bookStorage.props;
    	 if (props == null)
    		 return;
    	 for (String p : props.keySet())
    		 if (p.startsWith("quiz-")) try {
    			 if (p.endsWith("-total")) {
    				 // Removes "quiz-" (5 characters) and the suffix: "-total" is 6 characters,
    				 // "-pass" and "-best" are 5. So "quiz-a1-total" gives the id "a1".
    				 QuizInfo quiz = makeQuizInfo(quizzes, p.substring(5, p.length() - 6));
    				 quiz.total = Integer.parseInt(props.get(p));
    			 } else if (p.endsWith("-pass")) {
    				 QuizInfo quiz = makeQuizInfo(quizzes, p.substring(5, p.length() - 5));
    				 quiz.pass = Integer.parseInt(props.get(p));
    			 } else if (p.endsWith("-best")) {
    				 QuizInfo quiz = makeQuizInfo(quizzes, p.substring(5, p.length() - 5));
       				 quiz.best = Integer.parseInt(props.get(p));
    			 }
    		 } catch (Exception e) {
    			 Log.e(TAG, "Error parsing kid quiz property '" + p + "'", e);
    		 }
    	 double add_points = 0;
    	 for (QuizInfo quiz : quizzes.values())
    		 if (quiz.pass <= quiz.total && quiz.total > 0 && quiz.best < quiz.pass) {
    			 Log.i(TAG, "Change best result from " + quiz.best + " to " + quiz.pass + " for test id " + quiz.id);
    			 quiz.best = quiz.pass;
    			 props.put("quiz-" + quiz.id + "-best", Integer.toString(quiz.best));
    			 double points = 10.0 * quiz.pass / quiz.total;
    			 if (points > 0) {
    				 add_points += points;
    				 Log.i(TAG, "Adding " + points + " points, because of test id " + quiz.id);
    			 }
    		 }
    	 try {
    		 ContentResolver resolver = getContentResolver();
    		 // With no improvement nothing is inserted. The raised best values are written here
    		 // only after insert returns, because an exception skips the save below.
    		 if (add_points != 0) {
    			 Log.i(TAG, "Overall adding " + add_points + " points");
        		 ContentValues contentValues = new ContentValues();
        		 contentValues.put("changes_reason", "change reason");
        		 contentValues.put("changes_value", Double.valueOf(add_points));
        		 contentValues.put("start_date", Long.valueOf(System.currentTimeMillis()));
        		 contentValues.put("end_date", Long.valueOf(System.currentTimeMillis()));
        		 contentValues.put("package_name", getPackageName());
        		 Uri row = resolver.insert(KidReadContract.Statistics.CONTENT_URI, contentValues);
        		 Log.i(TAG, "KidRead row: " + row);
        		 // Set by hand because props was changed directly rather than through setItem.
        		 bookStorage.modified = true;
        		 bookStorage.saveProps(); // persist the updated best results in the book properties
        		 Log.i(TAG, "Best results saved");
    		 }
    	 } catch (Exception e) {
    		 Log.e(TAG, "Failed to add new row to KidRead", e);
    	 }
     }


}
