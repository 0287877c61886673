/*
 * Shows up to two commands predicted from a drawn gesture, plus buttons to bind that gesture to a
 * command or to cancel. setGesture must be called before onStart, because onStart reads the
 * gesture and predictions and then clears both, so each showing needs a fresh call. Every button
 * uses a GestureListener, which closes all dialogs and then either runs the named command, opens
 * the command assigner for the gesture, or does nothing more.
 */
package com.cyvevo.bookviewer.dialog;

import android.gesture.Gesture;
import android.gesture.Prediction;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderGestures;

import java.util.ArrayList;

public class GestureDialog extends ReaderDialog {

	private ArrayList<Prediction> predictions;
	private Gesture gesture;

	/**
	 * With only a name, that command runs. With a gesture, the name is handed to the command
	 * assigner. With neither, as for cancel, the click only closes dialogs.
	 */
	static class GestureListener implements View.OnClickListener {
		final ReaderActivity ract;
		final String name;
		final Gesture gesture;
		GestureListener(ReaderActivity ract, String name, Gesture gesture) {
			this.ract = ract;
			this.name = name;
			this.gesture = gesture;
		}
		public void onClick(View v) {
			if (ract != null) {
				ract.frame.dialogs.closeAll();
				if (name != null && gesture == null)
					ract.onAction(name);
				else if (gesture != null)
					ReaderActivity.runCommandAssigner(ract, name, new ReaderActivity.OnCommandAssign() {
						public void onAssign(Cmd cmd) {
							// The gesture is saved and the command run only when a command was
							// chosen.
							if (cmd != null) {
								ReaderGestures.getInstance(ract).addGesture(cmd, gesture);
								ract.onAction(null, cmd);
							}
						}
					});
			}
		}
	}

	public GestureDialog() {
		super(R.layout.maybe_prediction);
	}

	public int getGravity() {
		return Gravity.BOTTOM | Gravity.CENTER;
	}

	@Override
	public void onStart() {
		super.onStart();
		Prediction pfst = null, pnxt = null;
		try {
			// A null predictions list throws here; the exception is caught below, so no buttons
			// are rewired.
			if (predictions.size() > 0) {
				pfst = predictions.get(0);
			}
			if (predictions.size() > 1) {
				pnxt = predictions.get(1);
			}
			TextView bn_fst = (TextView)getContentView().findViewById(R.id.cmd_pred_fst);
			// A prediction needs a score of at least 1 to be shown as a button.
			if (pfst != null && pfst.score >= 1) {
				bn_fst.setVisibility(View.VISIBLE);
				bn_fst.setText(pfst.name);
				bn_fst.setOnClickListener(new GestureListener(ract, pfst.name, null));
			} else {
				bn_fst.setVisibility(View.GONE);
				bn_fst.setOnClickListener(null);
			}
			TextView bn_nxt = (TextView)getContentView().findViewById(R.id.cmd_pred_nxt);
			if (pnxt != null && pnxt.score >= 1) {
				bn_nxt.setVisibility(View.VISIBLE);
				bn_nxt.setText(pnxt.name);
				bn_nxt.setOnClickListener(new GestureListener(ract, pnxt.name, null));
			} else {
				bn_nxt.setVisibility(View.GONE);
				bn_nxt.setOnClickListener(null);
			}
			View bn_add = getContentView().findViewById(R.id.cmd_gesture_add);
			// The first prediction's name goes to the assigner only when its score is at least 2;
			// otherwise null is passed.
			bn_add.setOnClickListener(new GestureListener(ract, pfst != null && pfst.score >= 2 ? pfst.name : null, gesture));
			getContentView().findViewById(R.id.cmd_cancel).setOnClickListener(new GestureListener(ract, null, null));
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Cleared even after an exception, so the same gesture is never offered twice.
		this.gesture = null;
		this.predictions = null;
	}


	@Override
	public void onStop() {
		this.gesture = null;
		this.predictions = null;
		super.onStop();
	}

	public void setGesture(Gesture gesture, ArrayList<Prediction> predictions) {
		this.gesture = gesture;
		this.predictions = predictions;
	}
}
