/*
 * Builds rows for e-ink screens. It picks one of three layouts according to the current view type
 * and shows the position and title as text. The cover comes from the UiHandler cache, and a black
 * placeholder is shown while it is missing. A missing cover is queued for generation at a fixed
 * 150x180 size. A recycled view is reused only when its tagged view type matches the adapter's
 * current one.
 */
package com.cyvevo.bookstall.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

public class EinkLibraryAdapter extends BaseLibraryAdapter {

    private static class ViewHelper {
        TypeViewContent typeViewContent;
    }

    /**
     * Fixed generation size. It is sent with every waiting-image request and returned by
     * getCoverSizesForGeneration.
     */
    private final CoverSizes mGenerationCoverSizes = new CoverSizes(150, 180);

    public EinkLibraryAdapter(Context context, TypeViewContent typeViewContent, ContentContext contentContext) {
        super(context, typeViewContent, contentContext);
    }

    @Override
    public View onGetView(int position, View convertView, ViewGroup parent) {
        View v = null;
        ViewHelper holder = null;

        if (convertView != null) {
            // Any convertView handed in is expected to carry a ViewHelper tag.
            holder = (ViewHelper) convertView.getTag();
            // Reuse happens only when the recycled row was built for the same view type. Otherwise
            // a fresh layout is inflated below.
            if (mTypeViewContent == holder.typeViewContent) {
                v = convertView;
            }
        }

        if (v == null || holder == null) {
          if (holder == null) {
            holder = new ViewHelper();
            holder.typeViewContent = mTypeViewContent;
          }

          // Each of LIST, DETAIL and SKETCH has its own e-ink layout. Any other type falls back to
          // the list layout.
          switch (mTypeViewContent) {
          case LIST:
              v = mInflater.inflate(R.layout.list_item_eink, parent, false);
              break;

          case DETAIL:
              v = mInflater.inflate(R.layout.detail_list_item_eink, parent, false);
              break;

          case SKETCH:
              v = mInflater.inflate(R.layout.grid_item_eink, parent, false);
              break;

          default:
              v = mInflater.inflate(R.layout.list_item_eink, parent, false);
              break;
          }
        }

        // The holder is stored on the row so that the next recycle can compare view types.
        v.setTag(holder);

        final ImageView cover = (ImageView) v.findViewById(R.id.image);
        final TextView mainInfo = (TextView) v.findViewById(R.id.text);

        final BookT book = mUiHandler.getBookFromCache(mContentContext, position);

        if (book != null) {
            // For example, position 4 with title Dune shows "p=4 t=[Dune]".
            mainInfo.setText("p="+position+" t=["+book.getTitle()+"]");
            final Bitmap bitmap = mUiHandler.getCoverFromCache(position, book, mContentContext);
            if (bitmap != null) {
                cover.setImageBitmap(bitmap);
            } else {
                // A black placeholder is drawn first. The cover is then queued for this position
                // and context at the fixed generation size.
                cover.setImageDrawable(new ColorDrawable(Color.BLACK));
                mUiHandler.addWaitingImage(position, mContentContext, mGenerationCoverSizes, book);
            }
        } else {
            // The book is not cached yet, so no cover request is made: there is no book to pass to
            // addWaitingImage.
            mainInfo.setText("loading...");
            cover.setImageDrawable(new ColorDrawable(Color.BLACK));
        }

        return v;
    }

    @Override
    public CoverSizes getCoverSizesForGeneration() {
        return mGenerationCoverSizes;
    }
}
