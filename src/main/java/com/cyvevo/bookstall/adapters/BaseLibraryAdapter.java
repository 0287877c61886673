/*
 * Base list adapter for library views. It keeps the item count, the current view type and a
 * content context, and leaves row building to subclasses through onGetView. Every getView call
 * first reports the parent's visible range to the UiHandler and only then delegates, so the
 * handler always knows which rows are on screen. Items and ids are read from the UiHandler's book
 * cache, with position-based placeholders while a book is not cached. setUiHandler must be called
 * before the adapter serves any view, item or id, because all three dereference mUiHandler.
 */
package com.cyvevo.bookstall.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

abstract public class BaseLibraryAdapter extends BaseAdapter implements TypeViewContent.OnTypeViewContentChangeListener {

    protected static final String TAG = "BookStall";

    protected UiHandler mUiHandler;

    /**
     * Count reported to the AdapterView. setSize keeps it at zero or above.
     */
    protected int mSize = 0;

    protected Context mContext;
    protected TypeViewContent mTypeViewContent;
    public final ContentContext mContentContext;

    protected LayoutInflater mInflater;

    public BaseLibraryAdapter(Context context, TypeViewContent typeViewContent, ContentContext contentContext) {
        mContext = context;
        mTypeViewContent = typeViewContent;
        mContentContext = contentContext;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setUiHandler(final UiHandler uiHandler) {
        mUiHandler = uiHandler;
    }

    @Override
    public void onTypeViewContentChange(TypeViewContent typeViewContent) {
        mTypeViewContent = typeViewContent;
        notifyDataSetChanged();
    }

    abstract public View onGetView(int position, View convertView, ViewGroup parent);

    abstract public CoverSizes getCoverSizesForGeneration();

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The parent is assumed to be an AdapterView; any other ViewGroup makes this cast fail.
        final AdapterView<?> adapterView = (AdapterView<?>) parent;
        final int firstVisiblePosition = adapterView.getFirstVisiblePosition();
        final int lastVisiblePosition = adapterView.getLastVisiblePosition();
        // The end passed is exclusive. For example, visible rows 3 through 7 are reported as (3,
        // 8).
        mUiHandler.setVisiblePositions(firstVisiblePosition, lastVisiblePosition+1, mContentContext, this);
        return onGetView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public Object getItem(int position) {
        final Object book = mUiHandler.getBookFromCache(mContentContext, position);
        // An uncached position yields its own boxed Integer in place of a book.
        return book!=null?book:position;
    }

    @Override
    public long getItemId(int position) {
        final BookT book = mUiHandler.getBookFromCache(mContentContext, position);
        // Placeholder ids count down from -1: position 0 gives -1 and position 5 gives -6, so no
        // two positions share a placeholder id.
        return book!=null?book.getId():-1-position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void setSize(int size, boolean invalidate) {
        // A negative size is clamped to 0. Passing invalidate=true calls notifyDataSetInvalidated
        // instead of notifyDataSetChanged.
        mSize = size<0?0:size;
        if (!invalidate)
            notifyDataSetChanged();
        else
            notifyDataSetInvalidated();
    }
}
