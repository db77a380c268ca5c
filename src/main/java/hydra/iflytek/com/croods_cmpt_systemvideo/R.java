package hydra.iflytek.com.croods_cmpt_systemvideo;

public final class R {

    public static final class color {
        public static final int black800transparent = 2130968616;
        public static final int grey400transparent = 2130968644;
        public static final int grey50 = 2130968645;
        public static final int grey500transparent = 2130968646;
        public static final int grey900transparent = 2130968647;
        public static final int orange500transparent = 2130968675;
        public static final int white800transparent = 2130968711;
    }

    public static final class drawable {
        public static final int ic_expand_circle = 2131099741;
        public static final int ic_expand_normal = 2131099742;
        public static final int ic_expand_pressed = 2131099743;
        public static final int ic_lock_circle = 2131099746;
        public static final int ic_lock_circle_normal_o = 2131099747;
        public static final int ic_lock_circle_pressed_o = 2131099748;
        public static final int ic_locked_circle = 2131099749;
        public static final int ic_locked_circle_normal_o = 2131099750;
        public static final int ic_locked_circle_pressed_o = 2131099751;
        public static final int ic_pause_circle = 2131099752;
        public static final int ic_pause_circle_normal_o = 2131099753;
        public static final int ic_pause_circle_pressed_o = 2131099754;
        public static final int ic_play_circle = 2131099755;
        public static final int ic_play_circle_normal_o = 2131099756;
        public static final int ic_play_circle_pressed_o = 2131099757;
        public static final int ic_reduce_circle = 2131099758;
        public static final int ic_reduce_normal = 2131099759;
        public static final int ic_reduce_pressed = 2131099760;
        public static final int ic_seekbar_thumb_normal = 2131099761;
        public static final int ic_seekbar_thumb_pressed = 2131099762;
        public static final int seekbar_progress = 2131099781;
        public static final int seekbar_thumb = 2131099782;
    }

    public static final class id {
        public static final int croods_vodka_bottom = 2131165257;
        public static final int croods_vodka_cfg = 2131165258;
        public static final int croods_vodka_close = 2131165259;
        public static final int croods_vodka_ctrl = 2131165260;
        public static final int croods_vodka_end = 2131165261;
        public static final int croods_vodka_expand = 2131165262;
        public static final int croods_vodka_loading = 2131165263;
        public static final int croods_vodka_locker = 2131165264;
        public static final int croods_vodka_mask = 2131165265;
        public static final int croods_vodka_name = 2131165266;
        public static final int croods_vodka_start = 2131165267;
        public static final int croods_vodka_timeline = 2131165268;
        public static final int croods_vodka_top = 2131165269;
    }

    public static final class string {
        public static final int app_name = 2131427358;
        public static final int bright_percent = 2131427360;
        public static final int close_video = 2131427363;
        public static final int hardware_acceleration_error = 2131427422;
        public static final int play_error = 2131427435;
        public static final int to_time = 2131427448;
        public static final int unseekable_stream = 2131427449;
        public static final int volume_percent = 2131427451;
    }

    public static final class xml {
        public static final int file_path = 2131623936;
    }

    public static final class layout {
        public static final int layout_video_control = 2131296308;
    }
}
