package com.cyvevo.reader.appwidgets;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 0x7f02010b;
		public static final int cover_selector = 0x7f0200eb;

		public static final int preview_one_cover = 0x7f0201c3;
		public static final int preview_stack_scroll = 0x7f0201c4;
		public static final int appw_default_cover = 0x7f020077;
		public static final int cover_shadow = 0x7f0200ec;
		public static final int outer_shadow = 0x7f0201bf;
	}

	public static final class dimen {
		public static final int launcher_icon_size = 0x7f0a0000;

		public static final int appwidget_lastread_stack_width = 0x7f0a0020;
		public static final int appwidget_lastread_stack_height = 0x7f0a0021;

		public static final int stack_cover_width = 0x7f0a0022;
		public static final int stack_cover_height = 0x7f0a0023;

		public static final int stack_cover_default_width = 0x7f0a0024;
		public static final int stack_cover_default_height = 0x7f0a0025;

		public static final int one_cover_lastreadwidget_h = 0x7f0a002a;
		public static final int one_cover_lastreadwidget_w = 0x7f0a002b;

		public static final int one_cover_lastreadwidget_min_h = 0x7f0a0026;
		public static final int one_cover_lastreadwidget_min_w = 0x7f0a0027;

		public static final int one_cover_lastreadwidget_cover_w = 0x7f0a0029;
		public static final int one_cover_lastreadwidget_cover_h = 0x7f0a0028;
	}

	public static final class xml {
		public static final int last_read_stackscroll = 0x7f050000;
		public static final int one_cover_last_read = 0x7f050002;
		public static final int mimetypes = 0x7f050001;
		public static final int translations = 0x7f050013;
	}

	public static final class id {
		// cover view
		public static final int appw_book_cover_default_id = 0x7f0b0052;
		public static final int appw_book_cover_id = 0x7f0b0050;
		public static final int one_cover_lastread_none_id = 0x7f0b0053;
		public static final int click_cover_id = 0x7f0b0054;
		public static final int image_id = 0x7f0b0055;
		public static final int click_item = 0x7f0b004f;

		// widget stack
		public static final int appwidget_stack_view = 0x7f0b0177;
		public static final int stack_widget_lastread_none_id = 0x7f0b0176;
		public static final int click_default_item = 0x7f0b0051;

		// generic
		public static final int title = 0x7f0b0178;

		// notification
		public static final int progress_text = 0x7f0b0181;
		public static final int appIcon = 0x7f0b0180;
		public static final int description = 0x7f0b0182;
		public static final int progress_bar = 0x7f0b0183;
		public static final int paused_text = 0x7f0b0184;
		public static final int trace_start = 0x7f0b01a3;

		public static final int onDown = 0x7f0b0002;
		public static final int flingRemove = 0x7f0b0001;
		public static final int clickRemove = 0x7f0b0000;
		public static final int onMove = 0x7f0b0003;
		public static final int onLongPress = 0x7f0b0004;
	}

	public static final class styleable {
		public static final int DragSortListView_collapsed_height = 0;
		public static final int DragSortListView_drag_scroll_start = 1;
		public static final int DragSortListView_max_drag_scroll_speed = 2;
		public static final int DragSortListView_float_background_color = 3;
		public static final int DragSortListView_remove_mode = 4;
		public static final int DragSortListView_track_drag_sort = 5;
		public static final int DragSortListView_float_alpha = 6;
		public static final int DragSortListView_slide_shuffle_speed = 7;
		public static final int DragSortListView_remove_animation_duration = 8;
		public static final int DragSortListView_drop_animation_duration = 9;
		public static final int DragSortListView_drag_enabled = 10;
		public static final int DragSortListView_sort_enabled = 11;
		public static final int DragSortListView_remove_enabled = 12;
		public static final int DragSortListView_drag_start_mode = 13;
		public static final int DragSortListView_drag_handle_id = 14;
		public static final int DragSortListView_fling_handle_id = 15;
		public static final int DragSortListView_click_remove_id = 16;
		public static final int DragSortListView_use_default_controller = 17;
		public static final int[] DragSortListView = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
				0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011 };
	}

	public static final class attr {
		public static final int collapsed_height = 0x7f010000;
		public static final int drag_scroll_start = 0x7f010001;
		public static final int max_drag_scroll_speed = 0x7f010002;
		public static final int float_background_color = 0x7f010003;
		public static final int remove_mode = 0x7f010004;
		public static final int track_drag_sort = 0x7f010005;
		public static final int float_alpha = 0x7f010006;
		public static final int slide_shuffle_speed = 0x7f010007;
		public static final int remove_animation_duration = 0x7f010008;
		public static final int drop_animation_duration = 0x7f010009;
		public static final int drag_enabled = 0x7f01000a;
		public static final int sort_enabled = 0x7f01000b;
		public static final int remove_enabled = 0x7f01000c;
		public static final int drag_start_mode = 0x7f01000d;
		public static final int drag_handle_id = 0x7f01000e;
		public static final int fling_handle_id = 0x7f01000f;
		public static final int click_remove_id = 0x7f010010;
		public static final int use_default_controller = 0x7f010011;
	}

	public static final class integer {
		public static final int ga_dispatchPeriod = 0x7f090000;
	}

	public static final class bool {
		public static final int ga_autoActivityTracking = 0x7f080000;
		public static final int ga_reportUncaughtExceptions = 0x7f080001;
	}

	public static final class string {
		public static final int scrollable_widget_name = 0x7f0700db;
		public static final int recent_read = 0x7f0700d9;
		public static final int reader_widget_1x1_title = 0x7f0700da;
		public static final int loading = 0x7f07007d;
		public static final int app_name = 0x7f07001f;
		public static final int app_label = 0x7f070001;
		public static final int ga_trackingId = 0x7f070000;
		public static final int permlab_downloadManager = 0x7f070002;
		public static final int permdesc_downloadManager = 0x7f070003;
		public static final int permlab_downloadManagerAdvanced = 0x7f070004;
		public static final int permdesc_downloadManagerAdvanced = 0x7f070005;
		public static final int permlab_downloadCompletedIntent = 0x7f070006;
		public static final int permdesc_downloadCompletedIntent = 0x7f070007;
		public static final int permlab_seeAllExternal = 0x7f070008;
		public static final int permdesc_seeAllExternal = 0x7f070009;
		public static final int permlab_downloadCacheNonPurgeable = 0x7f07000a;
		public static final int permdesc_downloadCacheNonPurgeable = 0x7f07000b;
		public static final int permlab_downloadWithoutNotification = 0x7f07000c;
		public static final int permdesc_downloadWithoutNotification = 0x7f07000d;
		public static final int permlab_accessAllDownloads = 0x7f07000e;
		public static final int permdesc_accessAllDownloads = 0x7f07000f;
		public static final int download_unknown_title = 0x7f070010;
		public static final int notification_filename_separator = 0x7f070011;
		public static final int notification_filename_extras = 0x7f070012;
		public static final int notification_download_complete = 0x7f070013;
		public static final int notification_download_failed = 0x7f070014;
		public static final int notification_need_wifi_for_size = 0x7f070015;
		public static final int notification_paused_in_background = 0x7f070016;
		public static final int wifi_required_title = 0x7f070017;
		public static final int wifi_required_body = 0x7f070018;
		public static final int wifi_recommended_title = 0x7f070019;
		public static final int wifi_recommended_body = 0x7f07001a;
		public static final int button_queue_for_wifi = 0x7f07001b;
		public static final int button_cancel_download = 0x7f07001c;
		public static final int button_start_now = 0x7f07001d;
		public static final int download_percent = 0x7f07001e;
		public static final int trace = 0x7f070020;
		public static final int stop_trace = 0x7f070021;
	}

	public static final class layout {
		// for notifications
		public static final int status_bar_ongoing_event_progress_bar = 0x7f030099;
		public static final int trace_notif = 0x7f0300b2;

		// widget
		public static final int stack_widget_last_read = 0x7f030096;
		public static final int appwidget_one_cover_last_read = 0x7f03001d;
		public static final int appw_coverimage_in_scrollable = 0x7f03001b;
		public static final int appwidget_loading_item = 0x7f03001c;
	}
}
