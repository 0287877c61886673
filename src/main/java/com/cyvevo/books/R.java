package com.cyvevo.books;

public final class R {
    public static final class xml {
        public static final int mimetypes=2131034113;
        public static final int translations=2131034131;
    }
    public static final class styleable {
        public static final int DragSortListView_click_remove_id = 16;
        public static final int DragSortListView_collapsed_height = 0;
        public static final int DragSortListView_drag_enabled = 10;
        public static final int DragSortListView_drag_handle_id = 14;
        public static final int DragSortListView_drag_scroll_start = 1;
        public static final int DragSortListView_drag_start_mode = 13;
        public static final int DragSortListView_drop_animation_duration = 9;
        public static final int DragSortListView_fling_handle_id = 15;
        public static final int DragSortListView_float_alpha = 6;
        public static final int DragSortListView_float_background_color = 3;
        public static final int DragSortListView_max_drag_scroll_speed = 2;
        public static final int DragSortListView_remove_animation_duration = 8;
        public static final int DragSortListView_remove_enabled = 12;
        public static final int DragSortListView_remove_mode = 4;
        public static final int DragSortListView_slide_shuffle_speed = 7;
        public static final int DragSortListView_sort_enabled = 11;
        public static final int DragSortListView_track_drag_sort = 5;
        public static final int DragSortListView_use_default_controller = 17;
        public static final int[] DragSortListView = {
            2130771968, 2130771969, 2130771970, 2130771971, 2130771972,
            2130771973, 2130771974, 2130771975, 2130771976, 2130771977,
            2130771978, 2130771979, 2130771980, 2130771981, 2130771982,
            2130771983, 2130771984, 2130771985
        };
    };
    public static final class string {
        public static final int app_label=2131165185;
        public static final int app_name=2131165215;
        public static final int button_cancel_download=2131165212;
        public static final int button_queue_for_wifi=2131165211;
        public static final int button_start_now=2131165213;
        public static final int download_percent=2131165214;
        public static final int download_unknown_title=2131165200;
        public static final int ga_trackingId=2131165184;
        public static final int notification_download_complete=2131165203;
        public static final int notification_download_failed=2131165204;
        public static final int notification_filename_extras=2131165202;
        public static final int notification_filename_separator=2131165201;
        public static final int notification_need_wifi_for_size=2131165205;
        public static final int notification_paused_in_background=2131165206;
        public static final int permdesc_accessAllDownloads=2131165199;
        public static final int permdesc_downloadCacheNonPurgeable=2131165195;
        public static final int permdesc_downloadCompletedIntent=2131165191;
        public static final int permdesc_downloadManager=2131165187;
        public static final int permdesc_downloadManagerAdvanced=2131165189;
        public static final int permdesc_downloadWithoutNotification=2131165197;
        public static final int permdesc_seeAllExternal=2131165193;
        public static final int permlab_accessAllDownloads=2131165198;
        public static final int permlab_downloadCacheNonPurgeable=2131165194;
        public static final int permlab_downloadCompletedIntent=2131165190;
        public static final int permlab_downloadManager=2131165186;
        public static final int permlab_downloadManagerAdvanced=2131165188;
        public static final int permlab_downloadWithoutNotification=2131165196;
        public static final int permlab_seeAllExternal=2131165192;
        public static final int stop_trace=2131165217;
        public static final int trace=2131165216;
        public static final int wifi_recommended_body=2131165210;
        public static final int wifi_recommended_title=2131165209;
        public static final int wifi_required_body=2131165208;
        public static final int wifi_required_title=2131165207;
    };
    public static final class layout {
        public static final int status_bar_ongoing_event_progress_bar=2130903193;
        public static final int trace_notif=2130903218;
    }
    public static final class integer {
        public static final int ga_dispatchPeriod=2131296256;
    }
    public static final class id {
        public static final int appIcon=2131427712;
        public static final int clickRemove=2131427328;
        public static final int description=2131427714;
        public static final int flingRemove=2131427329;
        public static final int onDown=2131427330;
        public static final int onLongPress=2131427332;
        public static final int onMove=2131427331;
        public static final int paused_text=2131427716;
        public static final int progress_bar=2131427715;
        public static final int progress_text=2131427713;
        public static final int title=2131427704;
        public static final int trace_start=2131427747;
    }
    public static final class drawable {
        public static final int ic_launcher=2130837771;
    }
    public static final class dimen {
        public static final int launcher_icon_size=2131361792;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=2131230720;
        /** Enable automatic exception tracking.
         */
        public static final int ga_reportUncaughtExceptions=2131230721;
    }
    public static final class attr {
        public static final int click_remove_id=2130771984;
        public static final int collapsed_height=2130771968;
        public static final int drag_enabled=2130771978;
        public static final int drag_handle_id=2130771982;
        public static final int drag_scroll_start=2130771969;
        public static final int drag_start_mode=2130771981;
        public static final int drop_animation_duration=2130771977;
        public static final int fling_handle_id=2130771983;
        public static final int float_alpha=2130771974;
        public static final int float_background_color=2130771971;
        public static final int max_drag_scroll_speed=2130771970;
        public static final int remove_animation_duration=2130771976;
        public static final int remove_enabled=2130771980;
        public static final int remove_mode=2130771972;
        public static final int slide_shuffle_speed=2130771975;
        public static final int sort_enabled=2130771979;
        public static final int track_drag_sort=2130771973;
        public static final int use_default_controller=2130771985;
    }
}
