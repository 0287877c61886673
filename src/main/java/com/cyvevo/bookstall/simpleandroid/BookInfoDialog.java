/*
 * Shows one book's details in a dialog fragment. The book is found by content context and position
 * in the UI handler's cache and is looked up again on each view creation and click. onCreateView
 * adds text rows separated by dividers and asks for the favorite tag and the cover asynchronously.
 * The private handler applies the replies: it sets the cover, updates the favorite state, closes
 * the shortcut progress dialog, and dismisses the fragment after a delay. The buttons toggle the
 * favorite flag, create a shortcut from the loaded cover, or open a delete confirmation.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.dialog.ProgressDialog;
import com.cyvevo.bookstall.dialog.ToastDialog;
import com.cyvevo.bookstall.info.GetTagCallbackHandlerObject;
import com.cyvevo.bookstall.info.ResponseThumbnail;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.OnImageResponseListener;

public class BookInfoDialog extends SherlockDialogFragment implements OnImageResponseListener, View.OnClickListener {
/**
 * Used for logging and as the fragment tag of the edit dialog.
 */
private final String TAG = "BookStall";
  
  private ImageView mCover;
  private ImageButton mFavoriteButton;
  private LinearLayout mContent;
  
  /**
   * Set from the cached book, then overwritten by the tag reply. mCurrentFavoriteState flips on
   * each favorite click.
   */
  private boolean mBeginFavoriteState;
  private boolean mCurrentFavoriteState;
  
  /**
   * Last cover from MSG_GET_THUMB, passed to createShortcut. It is null until a reply arrives, or
   * when the reply has no image.
   */
  private Bitmap mBitmap;
  
  public static final int PROGRESS_DLG_ID = 2001;
  public static final int DELETE_DLG_ID = 2002;
  
  /**
   * Private what codes handed out with each request, so the replies come back to mHandler.
   */
  private static final int MSG_GET_THUMB = 1201;
  private static final int MSG_IS_FAVORITE = 1202;
  private static final int MSG_SHORTCUT_CREATED = 1203;
  private static final int MSG_DISMISS = 1204;
  
  private ContentContext mContentContext;
  private int mPosition;
  
  public static final String BOOK_INFO_TAG = "book_info_tag";
  
  private UiHandler mUiHandler;
  
  /**
   * Set in onAttach to 180 x 240 dp in pixels; for example, density 2.0 gives 360 x 480.
   */
  private CoverSizes mBookInfoCoverSizes;
  
  /**
   * Non-null only while a shortcut progress dialog is shown.
   */
  private ProgressDialog mProgressDialog;
  
  /**
   * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
   * replies run there.
   */
  private Handler mHandler = new Handler () {
    @Override
    public void handleMessage (Message msg){
      switch (msg.what) {
        case MSG_GET_THUMB : {
          if (msg.obj != null) { 
            ResponseThumbnail responseThumb = (ResponseThumbnail)msg.obj;
            // A reply with a null image still clears mBitmap, while the previous cover stays on
            // screen.
            mBitmap = responseThumb.image;
            if (responseThumb.image != null)
              mCover.setImageBitmap (responseThumb.image);
          }
          break;
        }

        case MSG_SHORTCUT_CREATED : {
          Log.d(TAG , "bookinfo dialog MSG_SHORTCUT_CREATED mProgressDialog="+mProgressDialog);
          // The null check covers a shortcut created synchronously, where no progress dialog was
          // shown. Clearing the field afterwards makes a repeated message harmless.
          if(mProgressDialog != null)
            mProgressDialog.dismiss();
          mProgressDialog = null;
          break;
        }

        case MSG_IS_FAVORITE: {
          GetTagCallbackHandlerObject callbackHandlerObject = (GetTagCallbackHandlerObject) msg.obj;
          // parseBoolean gives true only for "true" in any case; anything else means off. The
          // current state is reset so later toggles start from the stored value.
          mBeginFavoriteState = Boolean.parseBoolean(callbackHandlerObject.msgCallbackObj.toString());
          mCurrentFavoriteState = mBeginFavoriteState;
          mFavoriteButton.setImageResource(mBeginFavoriteState? R.drawable.sa_favorite_on: R.drawable.sa_favorite_off);
          break;
        }
        
        // Posted by dismissDialogDelay.
        case MSG_DISMISS : {
          dismiss();
          break;
        }
      }
    }
  }; 
  
  private View.OnClickListener mEditMetaInfoClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Passes context and position rather than the book, so the edit dialog resolves it the same
      // way.
      EditMetaInfoDialog dlg = EditMetaInfoDialog.newInstance(mContentContext, mPosition);
      dlg.show(getFragmentManager(), TAG);
    }
  };
  
  public static BookInfoDialog newInstance (ContentContext contentContext, int position) {
    BookInfoDialog bookInfoDialog = new BookInfoDialog ();
    Bundle args = new Bundle ();
    // The enum is stored by name and restored with valueOf in onCreate, and fragment arguments
    // survive recreation.
    args.putString("contentContext", contentContext.name());
    args.putInt("position", position);
    bookInfoDialog.setArguments(args);
    return bookInfoDialog;
  }
  
  @Override public void onAttach(Activity activity){
    super.onAttach(activity);
    mBookInfoCoverSizes = new CoverSizes(dpInPx(activity.getApplicationContext(), 180), dpInPx(activity.getApplicationContext(), 240));
    // The host activity must be a LibraryActivity, otherwise the cast throws.
    mUiHandler = ((LibraryActivity) getSherlockActivity()).getUiHandler();
  }
  

  @Override
  public void onCreate(Bundle savedInstanceState){
    setHasOptionsMenu(true);
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, R.style.BookstallTheme);
    // A missing position becomes -1.
    mPosition = getArguments().getInt("position", -1);
    // Requires arguments made by newInstance; a missing name makes valueOf throw.
    mContentContext = ContentContext.valueOf(getArguments().getString("contentContext"));
    mBitmap = null;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    getDialog().setTitle(getString(R.string.book_info_dlg_title));
    View v = inflater.inflate(R.layout.sa_book_info_dlg, null);
    mContent = (LinearLayout)v.findViewById(R.id.book_data_content);
    mContent.setOnClickListener(mEditMetaInfoClickListener);
    mCover = (ImageView)v.findViewById(R.id.cover);
    mFavoriteButton = (ImageButton)v.findViewById(R.id.favorite_btn);
    BookT book = getBookT ();
    
    // The tag read is asynchronous: the cached isFavorite value is shown first, and
    // MSG_IS_FAVORITE replaces it later. A null book shows off.
    GetTagCallbackHandlerObject callbackHandlerObject = new GetTagCallbackHandlerObject(book, BookTags.TAG_IS_FAVORITE, mHandler, MSG_IS_FAVORITE, "favorite");
    mUiHandler.getSingleBookUpdater().getTag(callbackHandlerObject);
    mBeginFavoriteState = book != null? book.isFavorite():false;
    mFavoriteButton.setImageResource(mBeginFavoriteState? R.drawable.sa_favorite_on: R.drawable.sa_favorite_off);
    mFavoriteButton.setOnClickListener(this);
    
    v.findViewById(R.id.shortcut_btn).setOnClickListener(this);
    v.findViewById(R.id.recycle_btn).setOnClickListener(this);
    
    buildDialog(book);
    return v;
  }
  
  @Override
  public void onDestroy(){
    super.onDestroy();
    mBitmap = null;
  }
  
  private BookT getBookT () {
    // Can return null, so every caller checks the result.
    return mUiHandler.getBookFromCache(mContentContext, mPosition);
  }
  
  public void dismissDialogDelay (long ms) {
    // Dismissal runs on mHandler's thread after ms milliseconds.
    mHandler.sendEmptyMessageDelayed (MSG_DISMISS, ms);
  }
  
  private void buildDialog(BookT bookt) {
    // Without a book, no rows are added and no cover is requested.
    if(bookt != null){
      // Leading divider; each text row adds its own trailing one.
      addLine();
      prepareAndAddText(bookt.getTitle(), R.string.title);
      prepareAndAddText(bookt.getAuthor(), R.string.author);
      
      String annotationText = bookt.getAnnotation();
      prepareAndAddText(annotationText, R.string.description);
      prepareAndAddText(bookt.getPublisher(), R.string.publisher);
      
      // Always asks with the SIMPLE_PAGE_BOOK_INFO context and the fixed dialog sizes, whatever
      // mContentContext is. The reply arrives as MSG_GET_THUMB.
      mUiHandler.getAsyncImage(bookt, ContentContext.SIMPLE_PAGE_BOOK_INFO, mBookInfoCoverSizes, mHandler, MSG_GET_THUMB, false);
    }
  }
  
  private void prepareAndAddText(String value, int labelRes){
    // Skips null, empty and whitespace-only values.
    if (value != null && !TextUtils.isEmpty(value.trim()) && !"\n".equals(value.trim())){
      // The value is appended raw, so any HTML in it is interpreted by Html.fromHtml.
      String txt = "<font color=\"#000000\"><b>" + getString(labelRes) + ":</b></font> " + value;
      TextView text = new TextView(getSherlockActivity());
      text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
      text.setText(Html.fromHtml(txt));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.topMargin = lp.bottomMargin = dpInPx(getSherlockActivity().getApplicationContext(), 8);
      // Margins are 8 dp vertical and 16 dp horizontal; for example, density 1.5 gives 12 px and
      // 24 px.
      lp.leftMargin = lp.rightMargin = lp.topMargin * 2;
      mContent.addView(text, lp);
      addLine();
    }
  }
  
  private void addLine(){
    ImageView iv = new ImageView(getSherlockActivity());
    iv.setImageResource(R.drawable.about_divider);
    iv.setScaleType(ImageView.ScaleType.FIT_XY);
    // The divider height is 3 raw pixels, not dp.
    mContent.addView(iv, LinearLayout.LayoutParams.MATCH_PARENT, 3);
  }

  @Override
  public void onImageSet(Bitmap bitmap) {
  }
  
  private int dpInPx(Context context, int dp){
    // applyDimension returns a float that the cast truncates; for example, 180 dp at density 1.33
    // gives 239.4 and becomes 239.
    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    BookT book = getBookT (); 
    // Clicks do nothing while the book is not in the cache.
    if (book == null) { return; }
    if(v == mFavoriteButton){
      // Each click sends a set tag request at once; there is no batching.
      mCurrentFavoriteState = mCurrentFavoriteState ? false : true;
      
      mUiHandler.getSingleBookUpdater().setBookFavorite(book, mCurrentFavoriteState);
      mFavoriteButton.setImageResource(mCurrentFavoriteState? R.drawable.sa_favorite_on: R.drawable.sa_favorite_off);
    }else if(id == R.id.shortcut_btn){
      // A false result means the work continues asynchronously. A non-cancelable progress dialog
      // is shown, and MSG_SHORTCUT_CREATED closes it.
      boolean sync = mUiHandler.createShortcut(book, mBitmap, mHandler, MSG_SHORTCUT_CREATED);

      if (!sync) {
        mProgressDialog = ProgressDialog.newInstance(PROGRESS_DLG_ID, -1);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show(getFragmentManager(), "progress");
      }
    }else if(id == R.id.recycle_btn){
      Bundle bundle = new Bundle ();
      // The book travels in the bundle together with DELETE_DLG_ID. Nothing is deleted here.
      bundle.putParcelable("book", book);
      
      ToastDialog td = ToastDialog.newInstance(DELETE_DLG_ID, null, getActivity().getString(R.string.are_sure_delete_book, UiHandler.getShortcutName(book)), android.R.string.ok, android.R.string.cancel, 0L, bundle);
      td.show(getFragmentManager(), "del_dialog");
    }
  }
}
