/*
 * Renders library entries as LIST rows (cover, title, author, format and a favourite checkbox) or
 * as SKETCH grid cells, sized from SaConfig and dimension resources. Any other view type throws.
 * Rows are recycled through a ViewHelper tag that holds their child views, and a recycled view
 * built for a different view type is discarded. Book data and covers come from the UiHandler
 * caches. A missing cover gets a dummy drawable plus a generation request at the SaConfig image
 * size, and a missing book shows a loading placeholder. The single favourite listener is detached
 * when a row is rebound to a new position, so that setting the checkbox from data does not fire
 * it.
 */
package com.cyvevo.bookstall.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.bookstall.simpleandroid.SaConfig;

import java.util.Locale;

public class SimpleAndroidLibraryAdapter extends BaseLibraryAdapter {

    private static class ViewHelper {
        TypeViewContent typeViewContent;
        /**
         * Starts at -1, which matches no valid position, so the first bind of a new holder always
         * takes the rebind branch.
         */
        int position = -1;

        ImageView cover;
        TextView titleView;
        TextView authorView;
        TextView formatView;
        CheckBox favoriteView;
    }

    /**
     * Shown as title and format while a book loads, and as the format when the MIME type is null.
     */
    private static final String EMPTY_TEXT = "";
    private SaConfig mSaConfig;
    private final Drawable mDummyDrawable;
    private final CharSequence textLoading;
    /**
     * Fixed cell size for every grid item, taken from SaConfig columnWidth and columnHeight.
     */
    private AbsListView.LayoutParams mGridItemLayoutParams;
    /**
     * Cover generation size, taken from the SaConfig image width and height.
     */
    private final CoverSizes mGenerationCoversizes;
    private CompoundButton.OnCheckedChangeListener mFavoriteCheckedChangeListener;
    /**
     * Grid cover at the fixed image size, used while only the dummy drawable is shown.
     */
    public final FrameLayout.LayoutParams defaultGridLayoutParams;
    /**
     * Grid cover that wraps a real bitmap, anchored bottom-centre.
     */
    public final FrameLayout.LayoutParams wrapGridContentLayoutParams;
    /**
     * List cover used when a real bitmap is shown.
     */
    public final LinearLayout.LayoutParams defaultListLayoutParams;
    /**
     * List cover used for the dummy drawable. It has the same size, gravity and margins as the
     * default list params but is a separate instance.
     */
    public final LinearLayout.LayoutParams emptyListContentLayoutParams;

    public SimpleAndroidLibraryAdapter(Context context, TypeViewContent typeViewContent, ContentContext contentContext, CompoundButton.OnCheckedChangeListener favoriteCheckedChangeListener, SaConfig saConfig) {
        super(context, typeViewContent, contentContext);
        mFavoriteCheckedChangeListener = favoriteCheckedChangeListener;
        mSaConfig = saConfig;

        mGridItemLayoutParams = new AbsListView.LayoutParams(mSaConfig.columnWidth, mSaConfig.columnHeight);
        mGenerationCoversizes = new CoverSizes(saConfig.imageWidth, saConfig.imageHeight);
        defaultGridLayoutParams = new FrameLayout.LayoutParams(saConfig.imageWidth, saConfig.imageHeight);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height.
        wrapGridContentLayoutParams = new FrameLayout.LayoutParams(-2, -2);
        wrapGridContentLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        // These vertical and horizontal margins are applied identically to both list cover layouts
        // below.
        final int listCoverLayoutMarginVertical = context.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_padding_vertical);
        final int listCoverLayoutMarginHorizontal = context.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_padding_horizontal);
        defaultListLayoutParams = new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_width),
                context.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_height)
        );
        defaultListLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        defaultListLayoutParams.topMargin = listCoverLayoutMarginVertical;
        defaultListLayoutParams.bottomMargin = listCoverLayoutMarginVertical;
        defaultListLayoutParams.leftMargin = listCoverLayoutMarginHorizontal;
        defaultListLayoutParams.rightMargin = listCoverLayoutMarginHorizontal;

        emptyListContentLayoutParams = new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_width),
                context.getResources().getDimensionPixelSize(R.dimen.sa_list_item_cover_height)
        );
        emptyListContentLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        emptyListContentLayoutParams.topMargin = listCoverLayoutMarginVertical;
        emptyListContentLayoutParams.bottomMargin = listCoverLayoutMarginVertical;
        emptyListContentLayoutParams.leftMargin = listCoverLayoutMarginHorizontal;
        emptyListContentLayoutParams.rightMargin = listCoverLayoutMarginHorizontal;

        // The dummy thumbnail and the loading text are loaded once here and shared by every row.
        mDummyDrawable = context.getResources().getDrawable(R.drawable.sa_dummy_thumbnail);
        textLoading = context.getResources().getText(R.string.loading);
    }

    @Override
    public View onGetView(int position, View convertView, ViewGroup parent) {
        View v = null;
        ViewHelper holder = null;

        // The instanceof check makes a recycled view with a foreign or missing tag count as
        // unusable.
        if (convertView != null && convertView.getTag() instanceof ViewHelper) {
            holder = (ViewHelper) convertView.getTag();
            if (holder.typeViewContent == mTypeViewContent) {
                v = convertView;
            } else {
                // The view type differs, so the holder is dropped and a new one is built for the
                // current type.
                holder = null;
            }
        }

        if (v == null || holder == null) {
          if (holder == null) {
            holder = new ViewHelper();
            holder.typeViewContent = mTypeViewContent;
          }

          // Only LIST and SKETCH are supported. A SKETCH holder has no text views or checkbox, so
          // every text and checkbox access below is guarded by a LIST check.
          switch (mTypeViewContent) {
          case LIST:
              v = mInflater.inflate(R.layout.sa_list_item, parent, false);
              holder.cover = (ImageView)v.findViewById(android.R.id.icon);
              holder.cover.setLayoutParams(defaultListLayoutParams);
              holder.titleView = (TextView) v.findViewById(R.id.book_title);
              holder.authorView = (TextView) v.findViewById(R.id.book_author);
              holder.formatView = (TextView) v.findViewById(R.id.book_format);
              holder.favoriteView = (CheckBox) v.findViewById(R.id.favorite_toggle);
              break;

          case SKETCH:
              v = mInflater.inflate(R.layout.sa_grid_item, parent, false);
              // Gives every grid cell the same fixed size from SaConfig.
              v.setLayoutParams(mGridItemLayoutParams);
              holder.cover = (ImageView)v.findViewById(android.R.id.icon);
              holder.cover.setLayoutParams(defaultGridLayoutParams);
              break;

          default:
              throw new RuntimeException("Illegal mTypeViewContent: "+mTypeViewContent);
          }
          // The holder is stored on the new row so that later recycles can find it.
          v.setTag(holder);
        }


        if (mTypeViewContent == TypeViewContent.LIST) {
            // unregister CompoundButton event if list content is rebinded
            // we'll register it back later
            if (holder.position != position) {
                holder.favoriteView.setOnCheckedChangeListener(null);
                // The row position is stored on the checkbox itself, because one listener instance
                // is shared by all rows.
                holder.favoriteView.setTag(position);
            }
        }

        final BookT book = mUiHandler.getBookFromCache(mContentContext, position);

        if (book != null) {
            if (mTypeViewContent == TypeViewContent.LIST) {
                // These are identity comparisons: setText is skipped only when the view already
                // holds the very same object.
                if (holder.titleView.getText() != book.getTitle())
                    holder.titleView.setText(book.getTitle());
                if (holder.authorView.getText() != book.getAuthor())
                    holder.authorView.setText(book.getAuthor());
                if (holder.formatView.getText() != book.getMimeType())
                    holder.formatView.setText(getFormat(book.getMimeType()));

                holder.favoriteView.setVisibility(View.VISIBLE);
                // When the position changed, the listener was detached above, so restoring the
                // state here does not fire it. The listener is attached again on the next line.
                holder.favoriteView.setChecked(book.isFavorite());
                holder.favoriteView.setOnCheckedChangeListener(mFavoriteCheckedChangeListener);
            }

            // With a real bitmap, grid covers wrap their content and list covers use the default
            // params.
            final Bitmap bitmap = mUiHandler.getCoverFromCache(position, book, mContentContext);
            if (bitmap != null) {
                if (mTypeViewContent == TypeViewContent.SKETCH)
                    holder.cover.setLayoutParams(wrapGridContentLayoutParams);
                else
                    holder.cover.setLayoutParams(defaultListLayoutParams);
                holder.cover.setImageBitmap(bitmap);
            } else {
                // Without a bitmap, the placeholder keeps a fixed cover size, and the missing
                // cover is queued at the SaConfig image size.
                if (mTypeViewContent == TypeViewContent.SKETCH)
                    holder.cover.setLayoutParams(defaultGridLayoutParams);
                else
                    holder.cover.setLayoutParams(emptyListContentLayoutParams);
                mUiHandler.addWaitingImage(position, mContentContext, mGenerationCoversizes, book);
                holder.cover.setImageDrawable(mDummyDrawable);
            }

        } else {
            // Loading state: the author line shows the loading text, and title and format are
            // blanked.
            if (mTypeViewContent == TypeViewContent.LIST) {
                if (holder.titleView.getText() != EMPTY_TEXT)
                    holder.titleView.setText(EMPTY_TEXT);
                if (holder.authorView.getText() != textLoading)
                    holder.authorView.setText(textLoading);
                if (holder.formatView.getText() != EMPTY_TEXT)
                    holder.formatView.setText(EMPTY_TEXT);

                // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout does
                // not shift once the book loads.
                holder.favoriteView.setVisibility(View.INVISIBLE);
                holder.cover.setLayoutParams(emptyListContentLayoutParams);
            } else {
                // A grid cell has no text, so only the cover is reset to its placeholder size.
                holder.cover.setLayoutParams(defaultGridLayoutParams);
            }

            holder.cover.setImageDrawable(mDummyDrawable);
        }

        return v;
    }

    @Override
    public CoverSizes getCoverSizesForGeneration() {
        return mGenerationCoversizes;
    }

    private String getFormat(String mime) {
        // A non-empty extension loses its first character and is upper-cased in the default
        // locale; for example ".pdf" becomes "PDF". With no extension, a null MIME type gives
        // empty text and any other MIME type is shown as is.
        String format = GlobalUtils.getExtension(mime);
        if (!TextUtils.isEmpty(format))
            format = format.substring(1).toUpperCase(Locale.getDefault());
        else if (mime == null)
            format = EMPTY_TEXT;
        else
            format = mime;
        return format;
    }
}
