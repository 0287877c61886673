/*
 * Turns a click on a dialog item into the action its config names: run a command, open or toggle a
 * sub-dialog, or just close dialogs. onClick calls applay. applay first offers the "cmd" entry to
 * the hosting dialog and then to the app's action handler, and after that handles a "dialog"
 * sub-config through the DialogManager. The enclosing toolbar's gravity, horizontal and beginning
 * fields decide where an anchored sub-dialog drops and which layout mode it gets.
 */
package com.cyvevo.bookviewer.dialog;

import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.dialog.ReaderDialog.DropDirection;

public class ActionWidget extends BaseWidget implements View.OnClickListener {
    
    @Override
    public void onClick(View v) {
        applay();
    }
    
    /**
     * Null when the hosting dialog is not a BaseBar; callers then treat the widget as having no
     * bar placement.
     */
    private BaseBar getMyBaseBar() {
        ReaderDialog dlg = getReaderDialog();
        return dlg instanceof BaseBar? (BaseBar)dlg: null;
    }
    
    /**
     * Drops away from the bar's edge. A horizontal bar at its beginning drops down and a vertical
     * one drops right, while bars at the end side drop the opposite way. No bar, or a bar with
     * CENTER gravity, gives DROP_CENTER.
     */
    public DropDirection getDropDirection() {
        BaseBar tb = getMyBaseBar();
        return null == tb? DropDirection.DROP_CENTER:
               Gravity.CENTER == tb.gravity? DropDirection.DROP_CENTER:
               tb.beginning && tb.horizontal? DropDirection.DROP_TO_DOWN:
               !tb.beginning && tb.horizontal? DropDirection.DROP_TO_UP:
               tb.beginning && !tb.horizontal? DropDirection.DROP_TO_RIGHT:
               !tb.beginning && !tb.horizontal? DropDirection.DROP_TO_LEFT:
               DropDirection.DROP_CENTER;
    }
    
    private boolean isMyToolbarVert() {
        BaseBar tb = getMyBaseBar();
        return null != tb && Gravity.CENTER != tb.gravity && !tb.horizontal;
    }

    private boolean isMyToolbarHorz() {
        BaseBar tb = getMyBaseBar();
        return null != tb && Gravity.CENTER != tb.gravity && tb.horizontal;
    }
    
    /**
     * Writes layout-mode into the sub-dialog config only when a mode is resolved. "perp" and
     * "para" pick a mode perpendicular or parallel to the bar, so "perp" on a vertical bar gives
     * "horz"; without a placed bar both resolve to null and nothing is written. Any other value,
     * including the empty default, derives the mode from the drop direction: up or down gives
     * "vert", and left or right gives "horz".
     */
    private void chooseDialogMode(BaseConfig dcfg) {
        String mode = getConfig().getString("dialog-mode", "");
        DropDirection dir = getDropDirection();
        if ("perp".equals(mode))
            mode = isMyToolbarVert()? "horz": isMyToolbarHorz()? "vert": null;
        else if ("para".equals(mode))
            mode = isMyToolbarVert()? "vert": isMyToolbarHorz()? "horz": null;
        else if ("auto".equals(mode) || "rect".equals(mode) || "vert".equals(mode) || "horz".equals(mode))
            ; // explicitly configured mode is used as is
        else if (dir == DropDirection.DROP_TO_DOWN || dir == DropDirection.DROP_TO_UP)
            mode = "vert";
        else if (dir == DropDirection.DROP_TO_LEFT || dir == DropDirection.DROP_TO_RIGHT)
            mode = "horz";
        else 
            mode = null;
        if (null != mode)
            dcfg.putString("layout-mode", mode);
    }
    
    protected void applay() {
        BaseConfig cfg = getConfig();
        DialogManager dmgr = getDlgMgr();
        if (cfg.has("cmd")) {
            try {
                // An unknown command name makes valueOf throw; the catch reports it, and execution
                // then falls through to the dialog handling below.
                Cmd cmd = Cmd.valueOf(cfg.getString("cmd", "NoOp"));
                // The hosting dialog gets the first chance at the command. Here "close" defaults
                // to true, unlike in the dialog branch.
                boolean acted = getReaderDialog().act(cmd);
                if (acted) {
                    if (cfg.getBoolean("close", true))
                        dmgr.closeAll();
                    return ;
                } else {
                    // If the dialog did not handle the command, a menu item configured not to
                    // close is hidden instead.
                    if (cfg.getBoolean("close", true))
                        dmgr.closeAll();
                    else if ("menuitem".equals(cfg.getString("type", null)))
                        getReaderDialog().hide();
                    // Unhandled commands go to the app's action handler with no reader view.
                    dmgr.ract.onAction(null, cmd);
                    return ;
                }
            } catch (Exception e) {
                dmgr.ract.showText("Error executing command: "+cfg.getString("cmd", "NoOp"));
                Log.e("dialogs", "Execution of cmd "+cfg.getString("cmd", "?"), e);
            }
        }
        // Without a frame the sub-dialog is not opened and every dialog is closed.
        if (dmgr.ract.frame == null)
            dmgr.closeAll();
        else if (cfg.has("dialog")) {
            BaseConfig dcfg = cfg.getSubConfig("dialog");
            ReaderDialog dlg = (ReaderDialog)dmgr.getWidgetOf(dcfg);
            // Clicking again while the sub-dialog is showing toggles it off; in this branch
            // "close" defaults to false.
            if (dlg != null && dlg.isVisible()) {
                dlg.hide();
                if (cfg.getBoolean("close", false))
                    dmgr.closeAll();
            } else {
                // The mode is set on dcfg before makeDialog receives it.
                chooseDialogMode(dcfg);
                dlg = getDlgMgr().makeDialog(dcfg);
                // An anchored dialog keeps only the current dialog open and drops from this
                // widget's view in the bar's direction.
                if (cfg.getBoolean("anchor", false)) {
                    dmgr.closeOthers(getReaderDialog());
                    dlg.setAnchor(getDropDirection(), getContentView());
                    dmgr.showDialog(dlg);
                } else {
                    // An explicit false anchor entry resets the new dialog's anchor to none.
                    if (cfg.has("anchor"))
                        dlg.setAnchor(null, null);
                    if (cfg.getBoolean("close", false))
                        dmgr.closeAll();
                    else
                        dmgr.closeOthers(getReaderDialog());
                    dmgr.showDialog(dlg);
                }
            }
        } else {
            // Items with neither a handled command nor a sub-dialog close all dialogs unless
            // "close" is false.
            if (cfg.getBoolean("close", true))
                dmgr.closeAll();
        }
    }
    

}
