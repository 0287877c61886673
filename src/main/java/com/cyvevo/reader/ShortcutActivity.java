package com.cyvevo.reader;

/**
 * Activity for shortcut manager
 */
public class ShortcutActivity extends StartActivity {
}
