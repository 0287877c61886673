/*
 * Inherits all of LibraryActivity's behaviour unchanged and adds no members of its own.
 */
package com.cyvevo.bookstall;

public class ShortcutLibraryActivity extends LibraryActivity {
}
