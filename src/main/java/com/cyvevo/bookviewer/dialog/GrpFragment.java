/*
 * Declares the set of layout modes a group allows its children.
 */
package com.cyvevo.bookviewer.dialog;

import com.cyvevo.widget.CellLayout;

import java.util.Set;

public interface GrpFragment {
        public Set<CellLayout.Mode> allowedModes();
        }
