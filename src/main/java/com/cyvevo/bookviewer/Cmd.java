/*
 * Defines every command the viewer can dispatch, each carrying two string resource ids (the
 * heading it is grouped under, its own label) and a hidden flag. CmdListAdapter walks VALUES in
 * declaration order, drops hidden entries and groups the rest by group_res_id, so declaration
 * order decides both group order and row order in that list. valueOfString maps text back to a
 * constant by its enum name, without regard to case, falling back to NoOp instead of throwing.
 * Renaming a constant therefore changes the text that valueOfString accepts.
 */
package com.cyvevo.bookviewer;

public enum Cmd {
	NoOp(R.string.cmdgroup_Misc, R.string.cmd_miscNoOp),
	SaveState(R.string.cmdgroup_Misc, R.string.cmd_miscSaveState),
	OpenBookshelf(R.string.cmdgroup_Misc, R.string.cmd_miscOpenBookshelf),
	ShowHelp(R.string.cmdgroup_Misc, R.string.cmd_miscShowHelp),
	ShowAbout(R.string.cmdgroup_Misc, R.string.cmd_miscShowAbout),
	/**
	 * Entries passed true are left out of the command chooser built by CmdListAdapter, but they
	 * stay ordinary values that valueOfString returns and code can dispatch.
	 */
	DialogDone(R.string.cmdgroup_Misc, R.string.cmd_miscDialogDone, true),
	DialogAbort(R.string.cmdgroup_Misc, R.string.cmd_miscDialogAbort, true),
	CropTargetWholeDoc(R.string.cmdgroup_Misc, R.string.cmd_miscCropTargetWholeDoc, true),
	CropTargetInterlaced(R.string.cmdgroup_Misc, R.string.cmd_miscCropTargetInterlaced, true),
	CropTargetCurrPage(R.string.cmdgroup_Misc, R.string.cmd_miscCropTargetCurrPage, true),
	CropTargetAuto(R.string.cmdgroup_Misc, R.string.cmd_miscCropTargetAuto, true),
	CropTargetNone(R.string.cmdgroup_Misc, R.string.cmd_miscCropTargetNone, true),
	
	ShowToolbars(R.string.cmdgroup_XGUI, R.string.cmd_miscShowToolbars),
	ShowDashbar(R.string.cmdgroup_XGUI, R.string.cmd_miscShowDashbar),
	ShowDiskbar(R.string.cmdgroup_XGUI, R.string.cmd_miscShowDiskbar),
	ShowAllBars(R.string.cmdgroup_XGUI, R.string.cmd_miscShowAllBars),
	ShowCropEditor(R.string.cmdgroup_XGUI, R.string.cmd_miscShowCropEditor),
	EditXGUI(R.string.cmdgroup_XGUI, R.string.cmd_miscEditXGUI, true),
	EditThemes(R.string.cmdgroup_XGUI, R.string.cmd_miscEditThemes, true),
	DisplayUsingCover(R.string.cmdgroup_XGUI, R.string.cmd_miscDisplayUsingCover),

	DocOpen(R.string.cmdgroup_Document, R.string.cmd_DocOpen),
	DocClose(R.string.cmdgroup_Document, R.string.cmd_DocClose),
	DocBrowse(R.string.cmdgroup_Document, R.string.cmd_DocBrowse),
	
	GoDocBegin(R.string.cmdgroup_Navigate, R.string.cmd_GoDocBegin),
	GoScrollUp(R.string.cmdgroup_Navigate, R.string.cmd_GoScrollUp),
	GoPageUp(R.string.cmdgroup_Navigate, R.string.cmd_GoPageUp),
	GoScreenUp(R.string.cmdgroup_Navigate, R.string.cmd_GoScreenUp),
	GoScreenDn(R.string.cmdgroup_Navigate, R.string.cmd_GoScreenDn),
	GoPageDn(R.string.cmdgroup_Navigate, R.string.cmd_GoPageDn),
	GoScrollDn(R.string.cmdgroup_Navigate, R.string.cmd_GoScrollDn),
	GoDocEnd(R.string.cmdgroup_Navigate, R.string.cmd_GoDocEnd),
	NavBack(R.string.cmdgroup_Navigate, R.string.cmd_NavBack),
	/**
	 * Reuses NavBack's label resource, and NavForwardStealth likewise reuses NavForward's. Only
	 * the hidden flag keeps it out of the list, where getChildId uses cmd_res_id as a stable id,
	 * so making it visible would give two rows the same id.
	 */
	NavBackStealth(R.string.cmdgroup_Navigate, R.string.cmd_NavBack, true),
	NavForward(R.string.cmdgroup_Navigate, R.string.cmd_NavForward),
	NavForwardStealth(R.string.cmdgroup_Navigate, R.string.cmd_NavForward, true),
	
	ShowBookInfo(R.string.cmdgroup_Bookmarks, R.string.cmd_ShowBookInfo),
	ShowTOC(R.string.cmdgroup_Bookmarks, R.string.cmd_ShowTOC),
	ShowBookmarks(R.string.cmdgroup_Bookmarks, R.string.cmd_ShowBookmarks),
	AddBookmark(R.string.cmdgroup_Bookmarks, R.string.cmd_AddBookmark),
	
	ConfigApplication(R.string.cmdgroup_Config, R.string.cmd_ConfigApplication),
	ConfigAreas(R.string.cmdgroup_Config, R.string.cmd_ConfigAreas),
	ConfigGestures(R.string.cmdgroup_Config, R.string.cmd_ConfigGestures),

	RotationLockOn(R.string.cmdgroup_Display, R.string.cmd_RotationLockOn),
	RotationLockOff(R.string.cmdgroup_Display, R.string.cmd_RotationLockOff),
	RotationLockToggle(R.string.cmdgroup_Display, R.string.cmd_RotationLockToggle),
	BacklightLockOn(R.string.cmdgroup_Display, R.string.cmd_BacklightLockOn),
	BacklightLockOff(R.string.cmdgroup_Display, R.string.cmd_BacklightLockOff),
	BacklightLockToggle(R.string.cmdgroup_Display, R.string.cmd_BacklightLockToggle),
	BacklightSystem(R.string.cmdgroup_Display, R.string.cmd_BacklightSystem),
	BacklightBrighter(R.string.cmdgroup_Display, R.string.cmd_BacklightBrighter),
	BacklightDarker(R.string.cmdgroup_Display, R.string.cmd_BacklightDarker),
	/**
	 * The Input* families each declare On, Off, Once and Toggle in that order, and that order is
	 * the row order inside their group.
	 */
	InputGesturingOn(R.string.cmdgroup_InputGesturing, R.string.cmd_InputGesturing_inputOn),
	InputGesturingOff(R.string.cmdgroup_InputGesturing, R.string.cmd_InputGesturing_inputOff),
	InputGesturingOnce(R.string.cmdgroup_InputGesturing, R.string.cmd_InputGesturing_inputOnce),
	InputGesturingToggle(R.string.cmdgroup_InputGesturing, R.string.cmd_InputGesturing_inputToggle),
	InputScalingOn(R.string.cmdgroup_InputScaling, R.string.cmd_InputScaling_inputOn),
	InputScalingOff(R.string.cmdgroup_InputScaling, R.string.cmd_InputScaling_inputOff),
	InputScalingOnce(R.string.cmdgroup_InputScaling, R.string.cmd_InputScaling_inputOnce),
	InputScalingToggle(R.string.cmdgroup_InputScaling, R.string.cmd_InputScaling_inputToggle),
	InputScrollingOn(R.string.cmdgroup_InputScrolling, R.string.cmd_InputScrolling_inputOn),
	InputScrollingOff(R.string.cmdgroup_InputScrolling, R.string.cmd_InputScrolling_inputOff),
	InputScrollingOnce(R.string.cmdgroup_InputScrolling, R.string.cmd_InputScrolling_inputOnce),
	InputScrollingToggle(R.string.cmdgroup_InputScrolling, R.string.cmd_InputScrolling_inputToggle),
	InputSelectingOn(R.string.cmdgroup_InputSelecting, R.string.cmd_InputSelecting_inputOn),
	InputSelectingOff(R.string.cmdgroup_InputSelecting, R.string.cmd_InputSelecting_inputOff),
	InputSelectingOnce(R.string.cmdgroup_InputSelecting, R.string.cmd_InputSelecting_inputOnce),
	InputSelectingToggle(R.string.cmdgroup_InputSelecting, R.string.cmd_InputSelecting_inputToggle),  
	AutoScrollOn(R.string.cmdgroup_AutoScroll, R.string.cmd_AutoScroll_inputOn),
	AutoScrollOff(R.string.cmdgroup_AutoScroll, R.string.cmd_AutoScroll_inputOff),
	AutoScrollToggle(R.string.cmdgroup_AutoScroll, R.string.cmd_AutoScroll_inputToggle),
	AutoScrollFaster(R.string.cmdgroup_AutoScroll, R.string.cmd_AutoScroll_inputFaster),
	AutoScrollSlower(R.string.cmdgroup_AutoScroll, R.string.cmd_AutoScroll_inputSlower),
	
	ColorPresetDay(R.string.cmdgroup_ColorPreset, R.string.cmd_colorsDay),
	ColorPresetNight(R.string.cmdgroup_ColorPreset, R.string.cmd_colorsNight),
	ColorPresetPaper(R.string.cmdgroup_ColorPreset, R.string.cmd_colorsPaper),
	ColorPresetUser(R.string.cmdgroup_ColorPreset, R.string.cmd_colorsUser),

	/**
	 * These use cmdgroup_ColorPreset, so the adapter lists them after the four color presets under
	 * that same heading.
	 */
	FontStyleSerif(R.string.cmdgroup_ColorPreset, R.string.cmd_fontSerif),
	FontStyleSans(R.string.cmdgroup_ColorPreset, R.string.cmd_fontSans),
	
	/**
	 * Dscale* and Dmode* entries all share cmdgroup_DisplayMode and land in one group, whose
	 * position in the list comes from DscaleFitWidth, its first member.
	 */
	DscaleFitWidth(R.string.cmdgroup_DisplayMode, R.string.cmd_dscaleFitWidth),
	DscaleFitHeight(R.string.cmdgroup_DisplayMode, R.string.cmd_dscaleFitHeight),
	DscaleFitScreen(R.string.cmdgroup_DisplayMode, R.string.cmd_dscaleFitScreen),
	DscaleOrigScale(R.string.cmdgroup_DisplayMode, R.string.cmd_dscaleOrigScale),
	
	DmodeReflow(R.string.cmdgroup_DisplayMode, R.string.cmd_dmodeReflow),
	DmodeScreen(R.string.cmdgroup_DisplayMode, R.string.cmd_dmodeScreen),
	DmodeBook(R.string.cmdgroup_DisplayMode, R.string.cmd_dmodeBook),
	DmodeScroll(R.string.cmdgroup_DisplayMode, R.string.cmd_dmodeScroll),
	DmodeScrollAuto(R.string.cmdgroup_DisplayMode, R.string.cmd_dmodeScrollAuto),
	DzoomAuto(R.string.cmdgroup_DisplayMode, R.string.cmd_dzoomAuto),

	DlgSearch(R.string.cmdgroup_Dialogs, R.string.cmd_dialogSearch),
	DlgDisplayModes(R.string.cmdgroup_Dialogs, R.string.cmd_dialogDisplayModes),
	DlgSelectFont(R.string.cmdgroup_Dialogs, R.string.cmd_dialogSelectFont);
	
	/**
	 * Computed once because values() returns a fresh copy on each call. The array is shared, so
	 * callers must not write into it.
	 */
	public static final Cmd[] VALUES = values();
	
	/**
	 * Key the adapter uses to merge commands into one group, and the heading text it loads.
	 */
	public final int group_res_id;
	/**
	 * Label shown for the command; the adapter also returns it as the row id.
	 */
	public final int cmd_res_id;
	public final boolean hidden;
		
	/**
	 * Constructor for visible commands.
	 */
	Cmd(int group_res_id, int cmd_res_id) {
		this.group_res_id = group_res_id;
		this.cmd_res_id = cmd_res_id;
		this.hidden = false;
	}
	
	Cmd(int group_res_id, int cmd_res_id, boolean hidden) {
		this.group_res_id = group_res_id;
		this.cmd_res_id = cmd_res_id;
		this.hidden = hidden;
	}
	
	/**
	 * Linear scan comparing name() ignoring case, e.g. "godocend" returns GoDocEnd. Null, "" or an
	 * unknown name all yield NoOp, unlike Enum.valueOf, which throws for an unknown name.
	 */
	public static Cmd valueOfString(String name) {
		if (name != null && name.length() != 0) {
			for (Cmd cmd: VALUES) {
				if (cmd.name().equalsIgnoreCase(name)) {
					return cmd;
				}
			}
		}
		return NoOp;
	}
}
