/*
 * Holds the parameters used to display a document and moves them to and from a property store
 * reached through JniWrapper. Loading and saving split on the document's pagination. Paginated
 * documents read mode, scale and page scale from per-document "doc." properties and use a fixed
 * font size of 12. Other documents take the font size from the global "prf." properties and the
 * render mode from either store, depending on a preference flag. Saving always writes the "doc."
 * group and writes the "prf." group only for non-paginated documents.
 */
package com.cyvevo.bookviewer.lib;

import com.cyvevo.bookviewer.scr.ReaderViewState;

import java.util.Locale;

/** Container with display parameters */
public class DisplayParams {
	public DisplayRole displayRole = DisplayRole.UNKNOWN;
	public DisplayMode displayMode = DisplayMode.DEFAULT;
	public DisplayScale displayScale = DisplayScale.DEFAULT;
	public float scalePage = 1.0f;
	public String init_location;
	public ScrView background;
	public ScrViewInitializer<ReaderViewState> first_transit_initializer;
	public boolean keep_others;

	public float font_size = 12;
	public int screen_width;
	public int screen_height;
	public int column_width;
	
	/**
	 * Returns false and changes nothing when jdev is null; otherwise it always returns true.
	 */
	public boolean loadFromDocProps(JniWrapper jdev) {
		if (jdev != null) {
			displayRole = DisplayRole.PRIMARY;
			init_location = jdev.getPropertyValue("doc.last_read_position"); // Present URI
			Document doc = jdev.getDocument();
			// A missing document counts as not paginated and takes the global-preference branch.
			boolean paginated = ((doc != null) && (doc.getPaginationMode() == DisplayPagination.PAGINATED));
			if (paginated) {
				displayMode = DisplayMode.valueOfString(jdev.getPropertyValue("doc.render.mode"));
				displayScale = DisplayScale.valueOfString(jdev.getPropertyValue("doc.render.mode-scale"));
				scalePage = jdev.getPropertyFloat("doc.render.page-scale", 1.0f);
				font_size = 12;
			} else {
				// The "prf.gui.render_mode_per_doc" flag decides whether a flow document uses its
				// own render mode or the global one.
				displayMode = jdev.getPropertyBool("prf.gui.render_mode_per_doc", false)
					? DisplayMode.valueOfString(jdev.getPropertyValue("doc.render.mode"))
					: DisplayMode.valueOfString(jdev.getPropertyValue("prf.gui.render_mode"));
				displayScale = DisplayScale.DEFAULT;
				scalePage = 1.0f;
				font_size = jdev.getPropertyFloat("prf.font_size", 12);
			}
			return true;
		}
		return false;
	}

	public boolean saveIntoDocProps(JniWrapper jdev) {
		if (jdev != null) {
			jdev.setPropertyValue("doc.render.mode", displayMode.native_name(), false);
			jdev.setPropertyValue("doc.render.mode-scale", displayScale.native_name(), false);
			// The default scale of 1.0 is stored as a reset property rather than as a value.
			if (scalePage == 1.0f)
				jdev.resetPropertyValue("doc.render.page-scale");
			else
				jdev.setPropertyValue("doc.render.page-scale", Float.toString(scalePage), false);
			// An empty location is not written, so the last saved position stays.
			if (init_location != null && init_location.length() != 0)
				jdev.setPropertyValue("doc.last_read_position", init_location, false); // Present URI
			jdev.saveSettings("doc");

			Document doc = jdev.getDocument();
			boolean paginated = ((doc != null) && (jdev.getDocument().getPaginationMode() == DisplayPagination.PAGINATED));
			if (!paginated) {
				// Always three decimals in English format, so 12.5 is stored as "12.500" whatever
				// the device locale.
				jdev.setPropertyValue("prf.font_size", String.format(Locale.ENGLISH, "%.3f", font_size), false);
				jdev.setPropertyValue("prf.gui.render_mode", displayMode.native_name(), false);
				jdev.saveSettings("prf");
			}
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return "[DisplayParams: role=" + displayRole + ", mode=" + displayMode
				+ ", scale=" + displayScale + ", uri=" + init_location
				+ "]";
	}
	
	
}
