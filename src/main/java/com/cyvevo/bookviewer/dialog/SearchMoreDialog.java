/*
 * Steps through the matches of the search held in the shared ScrContext. Prev and next move
 * curr_selection_idx and show the chosen match. Search-start ends the current search and opens a
 * new search dialog, and cancel ends the search. update closes the dialog once the context leaves
 * the search-more state, and otherwise enables prev and next by the index bounds. On recreation
 * from saved state the dialog does not resume: it sends the context to idle and closes.
 * onSaveInstanceState writes the search parameters or, if no search is active, a do-not-restore
 * flag.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrSearch;

public class SearchMoreDialog extends ReaderDialog implements View.OnClickListener {

   public SearchMoreDialog() {
      super(R.layout.search_more);
   }

   @Override
   public void onCreate(Bundle saved) {
      super.onCreate(saved);
      // A saved bundle means the dialog is being recreated, so the search is dropped instead of
      // resumed.
      if (saved != null) {
         ScrContext.get().toIdle();
         hide();
      }
      return;
   }

   @Override
   public void onSaveInstanceState(Bundle saved) {
      super.onSaveInstanceState(saved);
      ScrContext sctx = ScrContext.get();
      if (sctx.getState() == ScrContext.SCR_CTX_SEARCH_MORE && sctx.getSearchExtra() != null) {
         ScrSearch srch = sctx.getSearchExtra();
         saved.putString("search-text", srch.text);
         saved.putInt("search-level", srch.level);
         saved.putBoolean("search-word", srch.full_word);
         saved.putString("search-start", srch.initial_location);
         saved.putInt("search-position", srch.curr_selection_idx);
      }
      else {
         saved.putBoolean("do-not-restore", true);
      }
      return;
   }

   public void onViewCreated(View view, Bundle saved) {
      Drawable bg;
      super.onViewCreated(view, saved);
      bg = getContentView().getBackground();
      // mutate gives this view its own copy of the background, so setting alpha to 230 of 255
      // makes only this dialog slightly see-through.
      bg.mutate();
      bg.setAlpha(230);
      view.findViewById(R.id.cmd_search_prev).setOnClickListener(this);
      view.findViewById(R.id.cmd_search_next).setOnClickListener(this);
      view.findViewById(R.id.cmd_search_start).setOnClickListener(this);
      view.findViewById(R.id.cmd_cancel).setOnClickListener(this);
      return;
   }

   @Override
   public void onStart() {
      super.onStart();
      setCancelable(true);
      getDialog().setCanceledOnTouchOutside(false);
   }

   @Override
   public int getGravity() {
      return Gravity.CENTER;
   }

   @Override
   public boolean isMovable() {
      return true;
   }

   public void onClick(View v) {
      ScrContext sctx = ScrContext.get();
      // If no search is active, the buttons have nothing to act on, so the dialog just closes.
      if (!sctx.isSearching()) {
         hide();
         return;
      }
      ScrSearch srch = sctx.getSearchExtra();
      if (v.getId() == R.id.cmd_cancel) {
         sctx.toIdle();
         hide();
         srch.release();
      }
      else if (v.getId() == R.id.cmd_search_start) {
         sctx.toIdle();
         hide();
         srch.release();
         getDlgMgr().showSearchDialog(null);
      }
      else {
         if (v.getId() == R.id.cmd_search_next) {
            int num_selections = srch.getSelectionsCount();
            // Next stops at the last match: with 3 matches and index 2, 2 + 1 is not less than 3,
            // so the index stays.
            if (srch.curr_selection_idx + 1 < num_selections) {
               srch.curr_selection_idx++;
               srch.showCurrentSelection();
            }
         }
         else if (v.getId() == R.id.cmd_search_prev) {
            if (srch.curr_selection_idx > 0) {
               srch.curr_selection_idx--;
               srch.showCurrentSelection();
            }
         }
         // Refreshes the prev and next buttons for the new index.
         update();
      }
      return;
   }

   @Override
   public void update() {
      super.update();
      ScrContext sctx = ScrContext.get();
      // Closes as soon as the context leaves the search-more state, for example after a search elsewhere
      // ended.
      if (sctx.getState() != ScrContext.SCR_CTX_SEARCH_MORE) {
         hide();
         return;
      }
      ScrSearch srch = sctx.getSearchExtra();
      int num_selections = srch.getSelectionsCount();
      getContentView().findViewById(R.id.cmd_search_prev).setEnabled(srch.curr_selection_idx > 0);
      // These are the same bounds onClick checks, so a button is disabled exactly when pressing it
      // would do nothing.
      getContentView().findViewById(R.id.cmd_search_next).setEnabled(srch.curr_selection_idx + 1 < num_selections);
      return;
   }
}
