/*
 * Names every tracked screen, menu item and event; each constant carries a slash-separated path
 * returned by getName, which GA_TrackerCommands uses as the event label or as its prefix. Paths
 * group names by screen (Reader, Library) and then by menu and item, while a few top-level names
 * have no slash at all.
 */
package com.cyvevo.books;

public enum GA_TrackerName{
	LibraryScan("LibraryScan"),

	/**
	 * Reader menus and their items; the page mode, brightness, font and colour mode menus each end
	 * with a Back item, while the notes menu's items sit under NotesMode instead.
	 */
	Reader_AdvancedSettings("Reader/AdvancedSettings"),
	Reader_MenuPageModes("Reader/MenuPageModes"),
	Reader_MenuPageModes_Page("Reader/MenuPageModes/Page"),
	Reader_MenuPageModes_Scroll("Reader/MenuPageModes/Scroll"),
	Reader_MenuPageModes_2Page("Reader/MenuPageModes/2Page"),
	Reader_MenuPageModes_Back("Reader/MenuPageModes/Back"),
	Reader_MenuBrightness("Reader/MenuBrightness"),
	Reader_MenuBrightness_Slide("Reader/MenuBrightness/Slide"),
	Reader_MenuBrightness_Auto("Reader/MenuBrightness/Auto"),
	Reader_MenuBrightness_Back("Reader/MenuBrightness/Back"),
	Reader_MenuFont("Reader/MenuFont"),
	Reader_MenuFont_Slide("Reader/MenuFont/Slide"),
	Reader_MenuFont_Select("Reader/MenuFont/Select"),
	Reader_MenuFont_Back("Reader/MenuFont/Back"),
	Reader_MenuColorMode("Reader/MenuColorMode"),
	Reader_MenuColorMode_Serpia("Reader/MenuColorMode/Serpia"),
	Reader_MenuColorMode_Night("Reader/MenuColorMode/Night"),
	Reader_MenuColorMode_Grey("Reader/MenuColorMode/Grey"),
	Reader_MenuColorMode_Day("Reader/MenuColorMode/Day"),
	Reader_MenuColorMode_Back("Reader/MenuColorMode/Back"),
	Reader_MenuNotes("Reader/MenuNotes"),
	Reader_NotesMode_Highlight("Reader/NotesMode/Highlight"),
	Reader_NotesMode_Erase("Reader/NotesMode/Erase"),
	Reader_NotesMode_Comment("Reader/NotesMode/Comment"),
	Reader_NotesMode_Screenshot("Reader/NotesMode/Screenshot"),
	Reader_PageNumber("Reader/PageNumber"),
	Reader_PageBackTo("Reader/PageBackTo"),
	Reader_PageForwardTo("Reader/PageForwardTo"),
	Reader_PageSlide("Reader/PageSlide"),
	Reader_ContextMenu_Bookmark("Reader/ContextMenu/Bookmark"),
	Reader_ContextMenu_Search("Reader/ContextMenu/Search"),
	Reader_ContextMenu_Share("Reader/ContextMenu/Share"),
	Reader_ContextMenu_Translate("Reader/ContextMenu/Translate"),
	Reader_ContextMenu_Copy("Reader/ContextMenu/Copy"),
	Reader_ContextMenu_Menu("Reader/ContextMenu/Menu"),
	Reader_ContextMenu_Highlight("Reader/ContextMenu/Highlight"),
	Reader_MenuOrientationLock("Reader/MenuOrientationLock"),
	Reader_MenuOrientationUnLock("Reader/MenuOrientationUnLock"),

	/**
	 * Library entries, plus Reader_LingvoInstallation, whose path still begins with Reader.
	 */
	Library_SelectedTab("Library/SelectedTab"),
	Library_SelectedSorting("Library/SelectedSorting"),
	Library_OpdsUrl("Library/OpdsUrl"),
	Reader_LingvoInstallation("Reader/LingvoInstallation"),
	Library_AdobeDRMActivation("Library/AdobeDRMActivation"),
	Library_OPDSAdd("Library/OPDSAdd"),

	/**
	 * Top-level names like LibraryScan, with no slash in their path.
	 */
	LibraryScanning("LibraryScanning"),
	AdobeOpenBook("AdobeOpenBook"),
	ReaderReadingTime("ReaderReadingTime")


	;
	/**
	 * Stores the path; the constant's name() differs from it, for example Reader_MenuFont_Slide
	 * against "Reader/MenuFont/Slide".
	 */
	private GA_TrackerName(String name){
		this.name = name;
	}
	private String name;
	public String getName() {
		return name;
	}
};
