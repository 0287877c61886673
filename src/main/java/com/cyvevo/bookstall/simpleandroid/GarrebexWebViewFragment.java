/*
 * Shows an online bookstore in a WebView and routes its downloads either to an Adobe DRM activity
 * or to the host LibraryActivity's downloader. The start page depends on an int partner id kept in
 * default shared preferences. onCreateView builds the view and loads the page, and
 * onActivityCreated then restores WebView state into it. onResume registers a connectivity
 * receiver and a preference listener, and onPause unregisters both. The retry button and a change
 * to the partner id each re-check connectivity and reload the page. The connectivity receiver only
 * switches between the web view and the offline view.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.GarrebexPartnerIdDialog;
import com.cyvevo.bookstall.fabric.SimpleAndroidLibraryFabric;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;
import com.cyvevo.util.Utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GarrebexWebViewFragment extends SherlockFragment
	implements IPageFragmentOperation,DownloadListener,View.OnClickListener,SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Preference key for the partner id read by loadUrl; a missing value reads as -1.
	 */
	public static final String SHARED_PREF_PARTNER_ID = "garrebex_partner_id";
	
	/**
	 * Matches only the quoted form: 'attachment; filename="Book.epub"' captures Book.epub, while
	 * an unquoted filename gives no match.
	 */
	private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
	
	private WebView mWebView;
	private SimpleAndroidLibraryFabric mFabric;
	private SharedPreferences mSharedPreferences;
	
	/**
	 * Offline panel holding the retry button; checkConnectToInternet always shows exactly one of
	 * it and mWebView.
	 */
	private View mNoConnectViewWrapper;
	
	/**
	 * Registered only between onResume and onPause, so connectivity changes while paused are
	 * caught by the check in onResume.
	 */
	private BroadcastReceiver mInternetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectToInternet();
        }
    };
	
	public static GarrebexWebViewFragment newInstance(Bundle args){
		GarrebexWebViewFragment ret = new GarrebexWebViewFragment();
		ret.setArguments(args);
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Enables onCreateOptionsMenu, which resets the shared bottom panel and action bar for
		// this page.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Both casts throw ClassCastException unless the host is a LibraryActivity whose fabric is
		// a SimpleAndroidLibraryFabric.
		mFabric = (SimpleAndroidLibraryFabric) ((LibraryActivity)getActivity()).getUiHandler().getFabric();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
				
		getActivity().supportInvalidateOptionsMenu();		
		// mWebView already exists here because onCreateView runs before onActivityCreated.
		if (savedInstanceState != null) mWebView.restoreState(savedInstanceState);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.garrebex_wv, null);
		mWebView = (WebView) root.findViewById(R.id.garrebex_wv_id);

		mWebView.getSettings().setJavaScriptEnabled(true);
		// Both overrides only log and then defer to the default behaviour.
		mWebView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onShowCustomView(View view, int requestedOrientation,
					android.webkit.WebChromeClient.CustomViewCallback callback) {
				Log.d("BookStall","onShowCustomView 1");
				super.onShowCustomView(view, requestedOrientation, callback);
				
			}
			
			@Override
			public void onShowCustomView(View view,	android.webkit.WebChromeClient.CustomViewCallback callback) {
				Log.d("BookStall","onShowCustomView 2");
				super.onShowCustomView(view, callback);
				
			};
			
		});
		// Load errors are only logged; the offline panel depends on connectivity, not on page
		// errors.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			
				Log.d("BookStall","onReceivedError errorCode="+errorCode);
				
			}
		});
		// Download links go to onDownloadStart instead of being opened in the view.
		mWebView.setDownloadListener(this);
		mNoConnectViewWrapper = root.findViewById(R.id.garrebex_vw_not_conn_wrap_id);
		root.findViewById(R.id.garrebex_retry_id).setOnClickListener(this);

		// Creates the singleton that onResume and onPause later get with getInstance().
		CookieSyncManager.createInstance(mWebView.getContext());
		
		// The page loads even when offline, behind the hidden web view.
		checkConnectToInternet();
		loadUrl();
		
		return root;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Runs before this fragment's own items are inflated.
		updateCustomMenu();
		inflater.inflate(R.menu.garrebex_menu_wv, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.menu_partnerid:
				GarrebexPartnerIdDialog dlg = GarrebexPartnerIdDialog.getNewInstance();
				dlg.show(getFragmentManager(),"GarrebexPartnerIdDialog");
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void updateCustomMenu() {	
		//----- update bottom menu panel
		ViewGroup bottomCustomMenuPanel = mFabric.getBottomCustomMenuPanel();
		bottomCustomMenuPanel.removeAllViews();
		bottomCustomMenuPanel.setVisibility(View.GONE);
		bottomCustomMenuPanel.invalidate();		
		
		//----- update action bar menu actions		
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setCustomView(null);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_USE_LOGO);
		
	}

	private void loadUrl() {
		// Only a positive id adds the shop parameter, so 42 gives "?shop=42", while 0, negatives
		// and the -1 default load the bare shop page.
		int id = mSharedPreferences.getInt(SHARED_PREF_PARTNER_ID, -1);
		
		if(id>0){
			mWebView.loadUrl("http://shop.bookstore.example/?shop="+id);
		}
		else{
			mWebView.loadUrl("http://shop.bookstore.example/");
		}
	}
	
	private void checkConnectToInternet() {
        // Called on create, on resume, on each connectivity broadcast, on retry and on a partner
        // id change.
        boolean connected = Utils.isInternetConnected(getActivity());
        
        if(connected){
        	mWebView.setVisibility(View.VISIBLE);
        	mNoConnectViewWrapper.setVisibility(View.GONE);
        }
        else{
        	mWebView.setVisibility(View.GONE);
        	mNoConnectViewWrapper.setVisibility(View.VISIBLE);
        }
    }
		
	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
		// Each unregister here pairs with a register in onResume, so these calls must stay
		// balanced.
		getActivity().unregisterReceiver(mInternetReceiver);
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		CookieSyncManager.getInstance().startSync();

		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(mInternetReceiver, filter);
		
        // Broadcasts sent while paused were missed, so the state is refreshed directly.
        checkConnectToInternet();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView state, including its history, which onActivityCreated restores.
		mWebView.saveState(outState);
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength){
		Log.d("BookStall", "onDownloadStart url="+url+"\ncontentDisposition="+contentDisposition+"\nmimetype="+mimetype+"\ncontentLength="+contentLength);
		CookieManager.getInstance().getCookie(url);
		
		String fileName = parseContentDisposition(contentDisposition);
		
		// A DRM download is recognised by its MIME type or, in the next line, by a file name
		// ending in acsm.
		boolean drm = !TextUtils.isEmpty(mimetype) && mimetype.equals("application/vnd.adobe.adept+xml");
		
		// && binds tighter than ||, so the test is drm || (fileName != null && endsWith);
		// lowercasing lets "BOOK.ACSM" match.
		if(drm || fileName!=null && fileName.toLowerCase(Locale.getDefault()).endsWith("acsm")){
			Intent adobeDrmIntent = new Intent();
			// The DRM type is set even when only the extension matched.
			adobeDrmIntent.setDataAndType(Uri.parse(url), "application/vnd.adobe.adept+xml");
			GlobalUtils.startAdobeDrmActivity(getActivity(), adobeDrmIntent);
		}
		else{
			String toFileNameWithoutExt;
			
			if(!TextUtils.isEmpty(fileName)){
				// Cuts at the first dot, so "my.book.epub" becomes "my"; a leading dot (index 0)
				// keeps the whole name.
				int dotIndex = fileName.indexOf('.');
				if(dotIndex>0){
					toFileNameWithoutExt = fileName.substring(0, dotIndex);
				}
				else{
					toFileNameWithoutExt = fileName;
				}
			}
			else{
				// Used when the header is missing or not in the quoted form: the current time in
				// milliseconds serves as the name.
				toFileNameWithoutExt = ""+System.currentTimeMillis();
			}
			
			((LibraryActivity)getActivity()).startDownload(url, toFileNameWithoutExt, mimetype);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returning false lets the caller handle back; true means the press only stepped back
		// through WebView history.
		if(!mWebView.canGoBack()){
			return false;
		}
		mWebView.goBack();
		return true;
	}

	private static String parseContentDisposition(String contentDisposition) {
        try {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            // find() lets the pattern match anywhere in the header; group(1) is the text between
            // the quotes and may be empty.
            if (m.find()) {
                return m.group(1);
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse the header
        }
        return null;
    }
	
	@Override
	public void setSize(int size,ContentContext contentContext,boolean invalidate) {
		
	}
	
	@Override
	public void handleFilterOrSorting(boolean superForce) {
		
	}
	
	@Override
	public IRefreshController getRefreshController() {
		// No refresh controller exists for this page.
		return null;
	}

	@Override
	public void onClick(View v) {
		// Retry button: re-checks the connection and reloads with the current partner id.
		checkConnectToInternet();
		loadUrl();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		
		// Other preference keys are ignored; a new partner id reloads the shop with it.
		if(key.equals(SHARED_PREF_PARTNER_ID)){
			checkConnectToInternet();
			loadUrl();
		}
		
	}
}
