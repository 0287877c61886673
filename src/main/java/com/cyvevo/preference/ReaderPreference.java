/*
 * Methods shared by the reader property preferences in this package.
 */
package com.cyvevo.preference;

import com.cyvevo.bookviewer.lib.ReaderProperty;

public interface ReaderPreference
{
	ReaderProperty getReaderProperty();
	void updateValue();
	void notifyChanged();
}
