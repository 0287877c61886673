/*
 * Shows configured text in a TextView, and for the "button" and "menuitem" types registers itself
 * as the click listener. The text may hold {name} placeholders. update resolves each one through
 * resolveFunc from reader state such as the current page, page count, back and forward navigation
 * pages or crop mode, then renders the result as HTML. onStart calls update, so placeholders are
 * filled when the label starts and again on each later update.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.widget.CellLayout;

public class Label extends ActionWidget {
        /**
         * Both types offer one expandable HORZ mode; a menu item uses the label entry.
         */
        private static final CellLayout.Info LABEL_MODES[] = {new CellLayout.Info(CellLayout.Mode.HORZ, 4, 1, 8, 2, true, 0)};
        private static final CellLayout.Info BUTTON_MODES[] = {new CellLayout.Info(CellLayout.Mode.HORZ, 4, 1, 8, 2, true, 0)};

        private String    text = ""; 
        private boolean is_button;
        private boolean is_menuitem;
        
        @Override
        public void onCreate(Bundle state) {
                super.onCreate(state);
                String type = getConfig().getString("type", "label");
                is_button = "button".equals(type);
                is_menuitem = "menuitem".equals(type);
                // The raw text is kept with its placeholders, so every update resolves them from
                // scratch.
                text = getDlgMgr().getLabelString(getConfig());
                }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // The view may be a TextView or a container holding one tagged "textview"; update
                // handles both.
                View view = getDlgMgr().getTextView(getConfig(), "textview", container);
                setBackground(view);
                if (view != null && (is_button || is_menuitem)) 
                        view.setOnClickListener(this);
                return view;
                }
        
        @Override
        public void onStart() {
                super.onStart();
                update();
                }
        
        @Override
        public CellLayout.Info[] getModes() {
                return is_button ? BUTTON_MODES : LABEL_MODES;
                }
        
        /**
         * Maps a placeholder name to its text, or null for an unknown name, which update then
         * writes back without braces. An empty name comes back empty, so "{}" simply disappears.
         */
        protected String resolveFunc(String func) {
                String resolved = null;
                if (func == null || func.length() == 0) {
                        resolved = func;
                        } 
                else if ("pageno".equals(func)) {
                        // getCurrVPage is shown plus one: internal page 4 displays as 5.
                        resolved = Integer.toString(getDlgMgr().frame.getCurrVPage() + 1);
                        } 
                else if ("docpages".equals(func)) {
                        Document doc = ReaderContext.getJniWrapper().getDocument();
                        if (doc == null) resolved = "?"; 
                        else {
                                int pages = doc.getPageCount();
                                resolved = Integer.toString(pages);
                                }
                        }
                else if ("pageback".equals(func) || "pageback?".equals(func)) {
                        float pageno = ReaderContext.getNavBackPage();
                        // NaN or a page below 1 means there is no back page. The "?" form then
                        // shows "?" and is otherwise empty; the plain form shows the page
                        // truncated, 12.7 giving 12.
                        if (Float.isNaN(pageno) || pageno < 1) resolved = "?"; 
                        else {
                                if (func.endsWith("?")) resolved = ""; 
                                else resolved = Integer.toString((int)pageno);
                                }
                        }
                else if ("pageforw".equals(func) || "pageforw?".equals(func)) {
                        // Same rules as pageback, for the forward page.
                        float pageno = ReaderContext.getNavForwPage();
                        if (Float.isNaN(pageno) || pageno < 1) resolved = "?"; 
                        else {
                                if (func.endsWith("?")) resolved = ""; 
                                else resolved = Integer.toString((int)pageno);
                                }
                        }
                else if ("pageoddeven".equals(func)) {
                        int page = getDlgMgr().frame.getCurrVPage() + 1;
                        // Parity is of the shown page: internal page 0 is page 1, so odd.
                        if ((page & 0x01) == 0) resolved = getActivity().getString(R.string.txt_interlaced_even);
                        else resolved = getActivity().getString(R.string.txt_interlaced_odd);
                        }
                else if ("cropmode".equals(func)) {
                        String crop_mode = null;
                        // The crop mode name is read only in the crop editor state. In every other state it
                        // falls through to the "all" text.
                        if (ScrContext.get().getState() == ScrContext.SCR_CTX_CROP_EDITOR) crop_mode = ScrContext.get().cmd;
                        if ("interlaced".equals(crop_mode)) resolved = getActivity().getString(R.string.txt_crop_kind_interlaced);
                        else if ("curr".equals(crop_mode)) resolved = getActivity().getString(R.string.txt_crop_kind_curr);
                        else if ("auto".equals(crop_mode)) resolved = getActivity().getString(R.string.txt_crop_kind_auto);
                        else if ("none".equals(crop_mode)) resolved = getActivity().getString(R.string.txt_crop_kind_none);
                        else resolved = getActivity().getString(R.string.txt_crop_kind_all);
                        }
                return resolved;
                }
        
        @Override
        public void update() {
                super.update();
                String res = text;
                int sp = 0;
                // replace each {func} placeholder with its resolved value
                while ((sp = res.indexOf('{', sp)) >= 0) { 
                        // A '{' with no later '}' ends the scan and leaves the rest of the text as
                        // it is.
                        int ep = res.indexOf('}', sp + 1);
                        if (sp < 0 || ep <= sp) break;
                        String func = res.substring(sp + 1, ep);
                        String resolved = resolveFunc(func);
                        if (resolved == null) {
                                res = res.substring(0, sp) + func + res.substring(ep + 1);
                                // Removing the two braces shifts the name left by one, so ep - 2
                                // is its last character and the search does not rescan the name.
                                // Example: "a{foo}b" becomes "afoob" and the scan goes on from the
                                // second 'o'.
                                sp = ep - 2; 
                                }
                        else {
                                // sp is kept, so scanning goes on from the start of the inserted
                                // value. Example: "Page {pageno} of {docpages}" on internal page 4
                                // of 120 gives "Page 5 of 120".
                                res = res.substring(0, sp) + resolved + res.substring(ep + 1);
                                }
                        }
                
                // The final text is parsed as HTML, so markup in the configured text takes effect.
                Spanned spn = Html.fromHtml(res);
                View tv = getContentView();
                // When the content view is a container, the child tagged "textview" is used.
                if (!(tv instanceof TextView))
                        tv = tv.findViewWithTag("textview");
                if (tv instanceof TextView)
                        ((TextView)tv).setText(spn);
                }
        }
