/*
 * Owns the library screen's helpers and ties their life cycles to the activity's. onCreate builds
 * them; onResume and onPause pass to the UiHandler and the fabric; onStart and onStop also reach
 * the thumbnail handler; onDestroy quits both worker handlers before destroying the UiHandler and
 * releasing the download and dialog managers. Dialog, download and book-open callbacks are
 * forwarded to the DialogManager, the WorkServiceManager and the UiHandler.
 */
package com.cyvevo.bookstall;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.OpenBookCorruptedAlertDialogFragment;
import com.cyvevo.bookstall.fabric.FabricBuilder;
import com.cyvevo.bookstall.fabric.LibraryAbstractFabric;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.simpleandroid.BookInfoDialog;
import com.cyvevo.bookstall.simpleandroid.SaConfig;
import com.cyvevo.bookstall.simpleandroid.garrebex.DialogManager;
import com.cyvevo.bookstall.simpleandroid.garrebex.MessageDialog;
import com.cyvevo.bookstall.simpleandroid.garrebex.WorkServiceManager;

import java.io.File;

/**
 * Host of the library screen. It builds the UiHandler, the fabric (the views), and the two worker
 * handlers for book queries and covers, drives their life cycle, and is the callback target of
 * the library's dialogs and of the download service.
 */
public class LibraryActivity extends SherlockFragmentActivity implements BaseDialogFragment.OnBaseDialogCallback,
		OpenBookCorruptedAlertDialogFragment.OnOpenBookCorruptedAlertDialogFragmentListener,
		MessageDialog.OnMessageDialogCallback {

	private UiHandler mUiHandler;
	private LibraryAbstractFabric mFabric;
	private RequestBooksHandler mRequestBooksHandler;
	private ThumbnailHandler mThumbnailHandler;
	private DialogManager mDialogManager;
	private WorkServiceManager mWorkServiceManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A shortcut-creation intent opens the library in CREATE_SHORTCUT state; any other action,
		// including a null one, gives FULL_STATE.
		LibraryState state = Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction()) ? LibraryState.CREATE_SHORTCUT
				: LibraryState.FULL_STATE;
		mUiHandler = new UiHandler(this, getSupportFragmentManager(), state);
		// The fabric sets the content view and registers itself with the UiHandler; the thumbnail
		// handler then reads its behavior handler.
		mFabric = new FabricBuilder(this, new Preferences(this), mUiHandler).getLibraryViewAbstractFabric();
		// Each worker gets its own HandlerThread, so book queries and cover work stay off the UI
		// thread and do not queue behind each other.
		mRequestBooksHandler = new RequestBooksHandler(startLooper("bookstall_books"), mUiHandler);
		SaConfig conf = new SaConfig(getApplicationContext());
		mThumbnailHandler = new ThumbnailHandler(startLooper("bookstall_thumbnails"), mUiHandler,
				new CoverSizes(conf.imageWidth, conf.imageHeight));
		mDialogManager = new DialogManager(this);
		mWorkServiceManager = new WorkServiceManager(this);
	}

	private static Looper startLooper(String name) {
		HandlerThread thread = new HandlerThread(name);
		// Started before getLooper, which waits until the new thread has created its looper.
		thread.start();
		return thread.getLooper();
	}

	public UiHandler getUiHandler() {
		return mUiHandler;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mThumbnailHandler.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUiHandler.onResume();
		mFabric.onResume();
	}

	@Override
	protected void onPause() {
		// Runs in the reverse of onResume's order: fabric first, then the UiHandler, then the
		// superclass.
		mFabric.onPause();
		mUiHandler.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mThumbnailHandler.onStop();
		mUiHandler.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Both worker handlers quit while the UiHandler they were built with still exists; it is
		// destroyed only afterwards.
		mThumbnailHandler.quit();
		mRequestBooksHandler.quit();
		mUiHandler.destroy();
		mWorkServiceManager.release();
		mDialogManager.release();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mFabric.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// The fabric gets the back press first; the default handling runs only when the fabric
		// reports that it did not consume it.
		if (!mFabric.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		// Unless the UiHandler has already set a result, the caller receives RESULT_CANCELED.
		if (!mUiHandler.isSetResultForActivityBeforeFinish()) {
			setResult(RESULT_CANCELED);
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request codes the WorkServiceManager accepts are passed to it; other codes are seen
		// only by the superclass.
		if (WorkServiceManager.permitRequestCode(requestCode)) {
			mWorkServiceManager.handleRequestResult(requestCode, resultCode, data);
		}
	}

	public void startDownload(String url, String fileNameWithoutExt, String mimeType) {
		mWorkServiceManager.startDownload(url, fileNameWithoutExt, mimeType);
	}

	public void showDownloadProgressDialog(String title, String summary) {
		mDialogManager.showDownloadProgressDialog(title, summary);
	}

	public void updateDownloadProgressDialog(int current, int total) {
		mDialogManager.updateDownloadProgressDialog(current, total);
	}

	public void hideDownloadProgressDialog() {
		mDialogManager.hideDownloadProgressDialog();
	}

	@Override
	public void onMessageDialogAccepted(int dialogId, Bundle data) {
		mDialogManager.onMessageDialogAccepted(dialogId, data);
	}

	@Override
	public void onMessageDialogCanceled(int dialogId, Bundle data) {
		mDialogManager.onMessageDialogCanceled(dialogId, data);
	}

	@Override
	public void onOpenBook(String bookFilePath, boolean viaInternalReader) {
		mUiHandler.onOpenBook(bookFilePath, viaInternalReader);
	}

	/**
	 * A confirmed delete from the book info dialog removes the book's files, tells the database
	 * and reloads every page, then closes the book info dialog.
	 */
	@Override
	public void onDialogResult(int dlg, int action, Bundle resultData) {
		// The OPDS catalog gets the result first, and handling ends here when it returns true.
		if (com.cyvevo.bookstall.simpleandroid.opds.OpdsCatalogFragment.onDialogResult(this, dlg, action, resultData)) return;
		if (dlg == BookInfoDialog.DELETE_DLG_ID && action == android.R.string.ok) {
			// The book travels in the dialog's input bundle under the key book.
			BookT book = resultData.getBundle(BaseDialogFragment.KEY_INPUT_DATA).getParcelable("book");
			// Each of the book's paths is deleted and reported to the single-book updater before
			// any list is rebuilt.
			for (String path : book.getPaths()) {
				new File(path).delete();
				mUiHandler.getSingleBookUpdater().fileWasDeleted(path);
			}
			// Every content context rebuilds its list, so the deleted book drops from all pages,
			// not only the one in view.
			for (ContentContext cc : mUiHandler.getAllContentContexts()) {
				mUiHandler.recreateListContentForFilter(cc);
			}
			// The dialog may already be gone, so a missing fragment is skipped; otherwise it is
			// dismissed with a delay of 0.
			BookInfoDialog info = (BookInfoDialog) getSupportFragmentManager().findFragmentByTag(BookInfoDialog.BOOK_INFO_TAG);
			if (info != null) {
				info.dismissDialogDelay(0);
			}
		}
	}
}
