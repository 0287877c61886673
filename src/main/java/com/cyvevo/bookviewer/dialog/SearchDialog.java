/*
 * Collects a query and starts a text search in the primary reader. The dialog has a text field, a
 * start button that is enabled only while the field is non-empty, and an optional settings panel
 * with a level radio group and a full-word checkbox. text_to_search holds the pending query across
 * view recreation and is written into the field on every onStart. setSearchText can set it from
 * outside and optionally start the search. runSearch builds a ScrSearch from the field and the
 * settings, and puts the shared ScrContext into the search dialog state before starting. If the
 * start fails, the context returns to idle and the dialog closes. Cancel releases any running
 * search.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrSearch;

public class SearchDialog extends ReaderDialog implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

   private TextView to_search;
   private View bn_start;
   private String text_to_search;

   public SearchDialog() {
      super(R.layout.search_dialog);
   }

   @Override
   public void onViewCreated(View view, Bundle saved) {
      View v;
      bn_start = getContentView().findViewById(R.id.cmd_search_start);
      bn_start.setOnClickListener(this);
      v = getContentView().findViewById(R.id.cmd_cancel);
      v.setOnClickListener(this);
      v = getContentView().findViewById(R.id.cmd_settings);
      v.setOnClickListener(this);
      // The settings button appears only when this property is true, and it defaults to false; the
      // panel it toggles is separate from the button.
      if (frame.jdev.getPropertyBool("prf.gui.search.advanced", false)) {
         v.setVisibility(View.VISIBLE);
      }
      else {
         v.setVisibility(View.GONE);
      }
      to_search = (TextView)getContentView().findViewById(R.id.text_to_search);
      to_search.setText("");
      // IME_ACTION_SEARCH makes the keyboard's action key call onEditorAction, which runs the
      // search. NO_FULLSCREEN keeps the dialog visible instead of letting the keyboard take over
      // the screen in landscape.
      to_search.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_SEARCH);
      to_search.setOnEditorActionListener(this);
      to_search.addTextChangedListener(this);
      // The restored text only goes into text_to_search; onStart later copies it into the field.
      if (saved != null) {
         text_to_search = saved.getString("search-text");
         if (text_to_search == null)
            text_to_search = "";
         // Levels map 0 to primary, 1 to secondary and 2 to tertiary; any other stored value falls
         // back to primary.
         int level = saved.getInt("search-level", 0);
         int level_id = R.id.search_level_prim;
         if (level == 2)
            level_id = R.id.search_level_tert;
         if (level == 1)
            level_id = R.id.search_level_scnd;
         ((RadioGroup)getContentView().findViewById(R.id.search_level)).check(level_id);
         boolean full_word = saved.getBoolean("search-word", false);
         ((CheckBox)getContentView().findViewById(R.id.search_full_word)).setChecked(full_word);
      }
      return;
   }

   @Override
   public void onSaveInstanceState(Bundle saved) {
      super.onSaveInstanceState(saved);

      String text_to_search = ((TextView)getContentView().findViewById(R.id.text_to_search)).getText().toString();
      // Reverse of the mapping used on restore; when no button is checked, the id matches none of
      // them and the level stays 0.
      int level_id = ((RadioGroup)getContentView().findViewById(R.id.search_level)).getCheckedRadioButtonId();
      int level = 0;
      if (level_id == R.id.search_level_prim)
         level = 0;
      else if (level_id == R.id.search_level_scnd)
         level = 1;
      if (level_id == R.id.search_level_tert)
         level = 2;
      boolean full_word = ((CheckBox)getContentView().findViewById(R.id.search_full_word)).isChecked();

      saved.putString("search-text", text_to_search);
      saved.putInt("search-level", level);
      saved.putBoolean("search-word", full_word);
   }

   @Override
   public void onDestroyView() {
      to_search = null;
      bn_start = null;
      super.onDestroyView();
   }

   public void setSearchText(String text, boolean do_search) {
      if (text == null)
         text = "";
      text_to_search = text;
      View content_view = getContentView();
      // The field exists only while the view exists; otherwise onStart writes text_to_search into
      // it later.
      if (content_view != null) {
         to_search.setText(text);
      }
      if (do_search) {
         runSearch();
      }
   }

   void runSearch() {
      // The context goes idle before anything else, so even an empty query ends any earlier
      // context state while the dialog stays open.
      ScrContext.get().toIdle();
      if (frame == null || frame.getPrimaryReader() == null) {
         hide();
         return;
      }
      ScrManager smgr = frame.getPrimaryReader().smgr;
      String text = ((TextView)getContentView().findViewById(R.id.text_to_search)).getText().toString();
      // With an empty field no search is created; the context stays idle and the dialog stays
      // open.
      if (text.length() > 0) {
         text_to_search = text;
         int level_id = ((RadioGroup)getContentView().findViewById(R.id.search_level)).getCheckedRadioButtonId();
         int level = 0;
         if (level_id == R.id.search_level_prim)
            level = 0;
         else if (level_id == R.id.search_level_scnd)
            level = 1;
         if (level_id == R.id.search_level_tert)
            level = 2;
         boolean full_word = ((CheckBox)getContentView().findViewById(R.id.search_full_word)).isChecked();
         ScrSearch srch = new ScrSearch(smgr, text, level, full_word);
         // The context is switched to the search dialog state before searchStart runs, so the
         // search is already registered when it starts.
         ScrContext.get().toSearchDialog(srch);
         // If the start succeeds, the dialog stays open and the context keeps the search; if it
         // fails, both are undone.
         if (!srch.searchStart()) {
            ScrContext.get().toIdle();
            hide();
         }
      }
   }

   @Override
   public void onStart() {
      // The pending text is written before super.onStart, so the field shows the restored or
      // externally set query when the dialog appears.
      to_search.setText(text_to_search);
      super.onStart();
   }

   @Override
   public int getGravity() {
      return Gravity.TOP | Gravity.FILL_HORIZONTAL;
   }

   @Override
   public int getDesiredWidth() {
      return ViewGroup.LayoutParams.MATCH_PARENT;
   }

   @Override
   public boolean isMovable() {
      return false;
   }

   public boolean onEditorAction(TextView v, int actId, KeyEvent event) {
      boolean consumed = false;
      if (actId == EditorInfo.IME_ACTION_SEARCH) {
         runSearch();
         consumed = true;
      }
      return consumed;
   }

   public void onClick(View v) {
      if (v.getId() == R.id.cmd_search_start) {
         runSearch();
      }
      if (v.getId() == R.id.cmd_cancel) {
         ScrContext sctx = ScrContext.get();
         // A running search is released before the context goes idle, so no search is left active
         // after cancel.
         if (sctx.isSearching()) {
            ScrSearch srch = sctx.getSearchExtra();
            srch.release();
            sctx.toIdle();
         }
         hide();
      }
      if (v.getId() == R.id.cmd_settings) {
         View settings = getContentView().findViewById(R.id.search_settings);
         if (settings != null) {
            // Each press flips the panel between hidden and shown.
            if (settings.getVisibility() == View.GONE) {
               settings.setVisibility(View.VISIBLE);
            }
            else {
               settings.setVisibility(View.GONE);
            }
         }
      }
      return;
   }

   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      // Do nothing.
      return;
   }

   public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Do nothing.
      return;
   }

   public void afterTextChanged(Editable e) {
      // A null or empty text disables the start button; any character enables it.
      boolean enabled = e != null && e.length() > 0;
      if (bn_start != null) {
         bn_start.setEnabled(enabled);
      }
      return;
   }
}
