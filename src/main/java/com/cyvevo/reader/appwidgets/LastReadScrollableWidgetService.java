/*
 * Supplies the row views for a scrollable stack of last-read book covers. The service sizes covers
 * once in onCreate into a static field that every factory it hands out reads. Each factory fetches
 * up to five last-read books from AppwidgetCoversLoader when it is created and on each data-set
 * change. It fetches again lazily if the array is still null when an id or a view is requested.
 * Each row shows either the cached cover image or a text label made from author and title. Rows
 * carry a fill-in intent for the first existing book file, so a tap can open that book.
 */
package com.cyvevo.reader.appwidgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;

import java.io.File;

@TargetApi(11)
public class LastReadScrollableWidgetService extends RemoteViewsService {

    /**
     * Shared by the service and its factories, and set only on API 11 and above. getViewAt passes
     * it to getBook and CoverProvider, so it must be set before any row is built.
     */
    private static CoverSizes sCoverSizes;

    @Override
    public void onCreate() {
        // RemoteViewsService arrived in API 11, so older platforms stop the service at once and
        // leave sCoverSizes unset.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            stopSelf();
        } else {
            final Resources res = getResources();
            int h = res.getDimensionPixelSize(R.dimen.stack_cover_height);
            int w = res.getDimensionPixelSize(R.dimen.stack_cover_width);
            sCoverSizes = new CoverSizes(w, h);
        }
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new LastReadRemoteViewsFactory(this, intent);
    }

    /**
     * The intent argument is not kept. The book list lives in mLastRead and is replaced whenever
     * the host calls onCreate or onDataSetChanged.
     */
    private class LastReadRemoteViewsFactory implements RemoteViewsFactory {
        private Context mContext;
        private BookT[] mLastRead;
        LastReadRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
        }

        /**
         * Clamps the loader's count to 0..5. For example, a reported 8 gives 5 and a reported -1
         * gives 0. getCount and every fetch use this same value, so the fetched array is never
         * requested larger than the count shown.
         */
        private int getCountLastReadBooksForScrollWidget() { return Math.max(0, Math.min(5, AppwidgetCoversLoader.getInstance(getBaseContext()).getLastReadCount())); }

        @Override
        public int getCount() { return getCountLastReadBooksForScrollWidget(); }

        @Override
        public long getItemId(int position) {
            // Slots without a book get distinct negative ids: position 0 gives -1 and position 3
            // gives -4.
            long result = -1 - position;
            if (mLastRead == null)
                mLastRead = AppwidgetCoversLoader.getInstance(getBaseContext()).getLastReadBooks(0, getCountLastReadBooksForScrollWidget());
            if (mLastRead != null && mLastRead.length > position && mLastRead[position] != null) {
                // Because hasStableIds returns true, taking the id from the book rather than the
                // slot lets the host keep a view tied to the same book when the order changes.
                result = mLastRead[position].hashCode();
            }
            return result;
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(mContext.getPackageName(), R.layout.appwidget_loading_item);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews res = null;
            if (mLastRead == null)
                mLastRead = AppwidgetCoversLoader.getInstance(getBaseContext()).getLastReadBooks(0, getCountLastReadBooksForScrollWidget());
            // Positions past the fetched array, or slots holding null, show the loading
            // placeholder instead of failing.
            if (mLastRead == null || mLastRead.length <= position) return getLoadingView();
            BookT book = mLastRead[position];
            if (book == null)
                return getLoadingView();
            BookInfo bi = AppwidgetCoversLoader.getInstance(getBaseContext()).getBook(book, sCoverSizes);
            res = new RemoteViews(mContext.getPackageName(), R.layout.appw_coverimage_in_scrollable);
            // A cover counts only if its path is non-empty and the file still exists, so a stale
            // cache path falls back to the text label.
            boolean coverExist = !TextUtils.isEmpty(bi.coverPath);
            if (coverExist) {
                File file = new File(bi.coverPath);
                coverExist = file.exists();
            }
            // The label and its click target replace the image and its click target as a pair, so
            // only one clickable view is visible at a time.
            if (!coverExist) {
                res.setViewVisibility(R.id.appw_book_cover_default_id, View.VISIBLE);
                res.setViewVisibility(R.id.click_default_item, View.VISIBLE);

                res.setViewVisibility(R.id.appw_book_cover_id, View.GONE);
                res.setViewVisibility(R.id.click_item, View.GONE);

                StringBuilder builder = new StringBuilder();
                String authors, title;
                authors = book.getAuthor();
                title = book.getTitle();
                // The label is "author\ntitle", or just whichever one is present. If both are
                // empty it is the first file path, and it stays empty if the book has no paths.
                if (TextUtils.isEmpty(authors) && TextUtils.isEmpty(title)) {
                    String[] paths = book.getPaths();
                    if (paths != null && paths.length > 0) {
                        builder.append(paths[0]);
                    }
                } else {
                    if (!TextUtils.isEmpty(authors)) {
                        builder.append(authors);
                        builder.append('\n');
                    }
                    if (!TextUtils.isEmpty(title))
                        builder.append(title);
                }
                res.setTextViewText(R.id.appw_book_cover_default_id, builder.toString());
                // The service is started only when the loader has not marked this book's cover as
                // one that cannot be generated.
                if (!bi.coverNoGenerated) {
                    Intent i = new Intent(mContext, ReaderAppWidgetService.class);
                    mContext.startService(i);
                }
            } else {
                res.setViewVisibility(R.id.appw_book_cover_default_id, View.GONE);
                res.setViewVisibility(R.id.click_default_item, View.GONE);

                res.setViewVisibility(R.id.appw_book_cover_id, View.VISIBLE);
                res.setViewVisibility(R.id.click_item, View.VISIBLE);
                // The image is passed as a CoverProvider uri built from the size and path, not as
                // a bitmap.
                res.setImageViewUri(R.id.appw_book_cover_id, CoverProvider.getUriForBookCover(sCoverSizes, bi.coverPath));
            }
            // Picks the first path that exists on disk. If none exists, file ends as null and this
            // row gets no fill-in intent.
            File file = null;
            String[] paths = book.getPaths();
            if (paths != null) {
                for (String path : paths) {
                    file = new File(path);
                    if (file.exists()) break;
                    file = null;
                }
            }
            if (file != null) {
                // The fill-in is merged into the pending-intent template that LastReadStackWidget
                // sets on the stack view. Both click targets get it because either one may be the
                // visible one.
                Intent fillingIntent = new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setData(Uri.fromFile(file));
                res.setOnClickFillInIntent(R.id.click_item, fillingIntent);
                res.setOnClickFillInIntent(R.id.click_default_item, fillingIntent);
            }
            return res;
        }

        @Override
        public int getViewTypeCount() { return 1; }

        @Override
        public boolean hasStableIds() { return true; }

        @Override
        public void onCreate() { mLastRead = AppwidgetCoversLoader.getInstance(getBaseContext()).getLastReadBooks(0, getCountLastReadBooksForScrollWidget()); }

        @Override
        public void onDataSetChanged() { mLastRead = AppwidgetCoversLoader.getInstance(getBaseContext()).getLastReadBooks(0, getCountLastReadBooksForScrollWidget()); }

        @Override
        public void onDestroy() { }
    };
}
