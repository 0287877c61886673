/*
 * Keeps one process-wide gesture library, stored in the app's private file "gestures", that maps
 * each command's enum name to its recorded gestures. Editors add and remove gestures through it.
 * The reader passes each drawn gesture to onGesturePerformed, which either runs the best-matching
 * command on the frame or opens the gesture dialog with the gesture and its predictions.
 */
package com.cyvevo.bookviewer;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.Prediction;
import android.util.Log;

import com.cyvevo.bookviewer.dialog.GestureDialog;

import java.util.ArrayList;

public class ReaderGestures {
	private static final String TAG = "gestures";
	
	private GestureLibrary gesture_library;
	/**
	 * Created lazily. It stays null if construction throws, so getInstance can return null and
	 * tries again on the next call.
	 */
	private static ReaderGestures instance = null;

	public synchronized static ReaderGestures getInstance(Context context) {
		if (null == instance) {
			try {
				instance = new ReaderGestures(context);
			} catch (Throwable ex) {
			}
		}
		return instance;
	}

	private ReaderGestures(Context context) {
		// A failed load is only logged; the instance is still created and used.
		gesture_library = GestureLibraries.fromFile(context.getFileStreamPath("gestures"));
		if (!gesture_library.load())
			Log.e(TAG, "cannot load gestures");
	}
	
	public ArrayList<Gesture> getGestures(Cmd command) {
		if (null != command && null != gesture_library)
			return gesture_library.getGestures(command.name());
		return null;
	}

	/**
	 * The removal stays in memory until saveGestures, or the save inside addGesture, writes the
	 * library to its file.
	 */
	public boolean delGesture(Cmd command, Gesture gesture) {
		if (null == command || null == gesture || null == gesture_library) {
			return false;
		}
		gesture_library.removeGesture(command.name(), gesture);
		return true;
	}

	public boolean addGesture(Cmd command, Gesture gesture) {
		if (null == gesture_library || null == command) {
			return false;
		}
		gesture_library.addGesture(command.name(), gesture);
		return gesture_library.save();
	}
	
	public boolean saveGestures() {
		if (null == gesture_library) {
			return false;
		}
		return gesture_library.save();
	}

	public void onGesturePerformed(Gesture gesture, ReaderFrame frame) {
		if (null != gesture_library) {
			Log.i(TAG, "Gesture: " + gesture);
			
			ArrayList<Prediction> predictions = gesture_library.recognize(gesture);
			for (Prediction pred : predictions) {
				Log.i(TAG, "Predictions: '" + pred.toString() + "' score " + pred.score);
			}
	    	// recognize returns predictions ordered by descending score, so these are the best and
	    	// second-best matches.
	    	Prediction pfst = predictions.size() > 0 ? predictions.get(0) : null;
	    	Prediction pnxt = predictions.size() > 1 ? predictions.get(1) : null;
	    	// Act only on a confident best match that clearly beats the runner-up
	    	if (null != pfst && pfst.score >= 4.0 && (null == pnxt || pnxt.score < 2.0)) {
	    		Log.i(TAG, "Prediction: '" + pfst.toString() + "' score " + pfst.score);
	    		frame.ract.onAction(pfst.name);
	    	} else {
	    		// This branch runs when nothing matched, when the best score is below 4.0, or when
	    		// the runner-up reaches 2.0. For example, 5.0 against 3.0 lands here, while 4.5
	    		// against 1.5 runs the command directly.
	    		GestureDialog dlg = (GestureDialog)frame.dialogs.showDialog("gesture_dialog");
	    		if (null != dlg) {
	    			dlg.setGesture(gesture, predictions);
	    		}
	    	}
		}
	}
}
