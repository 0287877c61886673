/*
 * Handles the crop step of turning a screen region into a screenshot bookmark. setupBookmark puts
 * the inherited edit info into mode 7 and wires OK and cancel. onClick acts only while the shared
 * ScrContext is in the shot editor state. It takes the crop rectangle, reuses the stacked bookmark
 * dialog's edit info or builds new edit info, and on OK creates a bookmark if none exists and
 * schedules the capture. Both buttons then clear the edit state and return to the edit-bookmark
 * dialog. onStop sends the context back to idle if the dialog closes any other way.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.View;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.ScrContext;

public class ScreenshotDialog extends BookmarkDialog implements View.OnClickListener {

   public ScreenshotDialog() {
      super(R.layout.screenshot_dialog);
   }

   @Override
   public int getGravity() {
      return Gravity.CENTER;
   }

   @Override
   public boolean isMovable() {
      return true;
   }

   protected void setupBookmark() {
      // The mode value set here is reset to 0 in onClick when the dialog finishes, on both the OK
      // and the cancel path.
      bei.edit_mode = 7;
      setOnClickListener(R.id.cmd_ok);
      setOnClickListener(R.id.cmd_cancel);
      updateButton(bei, R.id.cmd_ok, true, false);
      updateButton(bei, R.id.cmd_cancel, true, false);
      ract.frame.requestRepaint(true);
      return;
   }

   public void onClick(View v) {
      ScrContext sctx = ScrContext.get();
      // If the context already left the shot editor state, the dialog only closes and touches no
      // bookmark state.
      if (sctx.getState() != ScrContext.SCR_CTX_SHOT_EDITOR) {
         hide();
         return;
      }
      int id = v.getId();
      if (id != R.id.cmd_ok && id != R.id.cmd_cancel) {
         return;
      }
      // The rectangle is read from the current context before sctx may be replaced by the popped
      // bookmark dialog context below.
      RectF crop_rect = sctx.scrn_crop_rect;
      BookmarkEditInfo bei = null;
      // Coming from the bookmark dialog state means a bookmark dialog was stacked, so its edit info is reused
      // instead of building a new one.
      if (sctx.getPrevState() == ScrContext.SCR_CTX_BOOKMARK_DIALOG) {
         sctx = sctx.popBookmarkDialog();
         bei = sctx.getBookmarkExtra();
      }
      if (bei == null) {
         bei = sctx.toBookmarkDialog(sctx.x, sctx.y, sctx.smgr, sctx.ssel);
      }
      // A null or empty crop rectangle makes OK behave like cancel: nothing is captured, but the
      // cleanup below still runs.
      if (id == R.id.cmd_ok && crop_rect != null && !crop_rect.isEmpty()) {
         // createBookmark is tried only when the edit info has no bookmark yet; if it fails, a
         // failure message is shown instead of a capture.
         if (bei.bookmark != null || createBookmark(true, BookmarkIcon.SCREENSHOT, true)) {
            startScreenshot(ract, bei.bookmark, crop_rect);
         }
         else {
            ract.showText(ract.getString(R.string.msg_screenshot_failed));
         }
      }
      // The scheduled capture holds its own reference to the bookmark, so clearing it here does
      // not affect the pending screenshot.
      bei.bookmark = null;
      bei.edit_mode = 0;
      sctx.setSelection(null);
      switching_to_another_bookmark_dialog = true;
      hide();
      getDlgMgr().showEditBookmarkDialog();
      frame.requestRepaint(false);
      return;
   }

   public void onStop() {
      super.onStop();
      // Leave crop mode if the dialog stops without OK or cancel, so the screen is not left in
      // the shot editor state.
      if (ScrContext.get().getState() == ScrContext.SCR_CTX_SHOT_EDITOR) {
         ScrContext.get().toIdle();
      }
      return;
   }

   /**
    * Posts the capture 500 ms later on the activity handler and passes 1000 ms to takeScreenshot.
    * Left and top are rounded up and width and height rounded down, so the crop stays inside the
    * float rectangle. For example, left 10.2 and width 100.7 give x 11 and width 100, which covers
    * pixels 11 to 110.
    */
   private void startScreenshot(final ReaderActivity ract, final BookmarkItem book, final RectF rect) {
      ract.handler.postDelayed(new Runnable() {
         public void run() {
            Bitmap bmap = ract.frame.book_surface.takeScreenshot(1000L);
            if (bmap == null) {
               ract.showText(ract.getString(R.string.msg_screenshot_failed));
            }
            else {
               Bitmap crop = Bitmap.createBitmap(bmap, (int)FloatMath.ceil(rect.left), (int)FloatMath.ceil(rect.top), (int)FloatMath.floor(rect.width()), (int)FloatMath.floor(rect.height()));
               // Bitmap.createBitmap can return the source itself when the crop covers it fully,
               // so the full bitmap is recycled only when it is a separate object.
               if (crop != bmap) {
                  bmap.recycle();
               }
               if (crop == null || crop.getWidth() <= 0 || crop.getHeight() <= 0) {
                  ract.showText(ract.getString(R.string.msg_screenshot_failed));
                  if (crop != null) {
                     crop.recycle();
                  }
               }
               else {
                  // An existing icon is kept, and a temporary bookmark becomes permanent before
                  // the image is attached and saved.
                  if (book.getIcon() == BookmarkIcon.NONE) {
                     book.setIcon(BookmarkIcon.SCREENSHOT);
                  }
                  if (book.isTemporary()) {
                     book.setTemporary(false);
                  }
                  book.setImage(crop);
                  saveBookmark(ract, book);
               }
            }
            return;
         }
      }
      , 500L);
      return;
   }
}
