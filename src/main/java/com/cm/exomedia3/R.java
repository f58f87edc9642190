package com.cm.exomedia3;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int exo_controls_background_color = 2130969023;
        public static int exo_controls_primary_color = 2130969024;
        public static int exo_controls_secondary_color = 2130969025;
        public static int exo_controls_time_color = 2130969026;
        public static int exo_progress_buffered_color = 2130969027;
        public static int exo_progress_played_color = 2130969028;
        public static int exo_progress_unplayed_color = 2130969029;
        public static int fullscreenBackgroundColor = 2130969118;
        public static int fullscreenTextColor = 2130969119;

        private attr() {
        }
    }

    public static final class color {
        public static int black_overlay = 2131099681;
        public static int light_blue_600 = 2131099783;
        public static int light_blue_900 = 2131099784;
        public static int light_blue_A200 = 2131099785;
        public static int light_blue_A400 = 2131099786;
        public static int orange_dark = 2131100413;
        public static int orange_light = 2131100414;
        public static int player_control_bg = 2131100415;
        public static int primiarys = 2131100424;

        private color() {
        }
    }

    public static final class dimen {
        public static int player_button_margin = 2131165988;
        public static int player_button_size = 2131165989;
        public static int tv_button_height = 2131165998;
        public static int tv_button_spacing = 2131165999;
        public static int tv_button_text_size = 2131166000;
        public static int tv_button_width = 2131166001;
        public static int tv_dialog_padding = 2131166002;
        public static int tv_dialog_spacing = 2131166003;
        public static int tv_dialog_spacing_large = 2131166004;
        public static int tv_dialog_width = 2131166005;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int back_button_ripple = 2131230841;
        public static int baseline_arrow_back_24 = 2131230842;
        public static int baseline_audio_file_24 = 2131230843;
        public static int button_normal_bg = 2131230852;
        public static int button_select_new_bg = 2131230853;
        public static int button_selected_bg = 2131230854;
        public static int button_tv_focus = 2131230855;
        public static int custom_ripple_background = 2131230877;
        public static int dialog_item_selector = 2131230883;
        public static int ic_collapse = 2131230997;
        public static int ic_expand = 2131230998;
        public static int red_ripple_background = 2131231161;
        public static int tv_button_selector = 2131231168;
        public static int tv_dialog_background = 2131231169;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottom_bar = 2131361891;
        public static int btn_audio_tracks = 2131361901;
        public static int btn_back = 2131361902;
        public static int btn_forward = 2131361903;
        public static int btn_fullscreen = 2131361904;
        public static int btn_play_pause = 2131361905;
        public static int btn_playback_speed = 2131361906;
        public static int btn_resume = 2131361907;
        public static int btn_rewind = 2131361908;
        public static int btn_start_over = 2131361909;
        public static int btn_subtitles = 2131361910;
        public static int controls_root = 2131361945;
        public static int progress_buffering = 2131362223;
        public static int time_bar = 2131362349;
        public static int top_bar = 2131362356;
        public static int txt_current_time = 2131362366;
        public static int txt_duration = 2131362367;
        public static int txt_title = 2131362368;
        public static int video_container = 2131362375;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_fullscreen = 2131558428;
        public static int custom_dialog_singlechoice_item = 2131558432;
        public static int custom_player_controls = 2131558433;
        public static int dialog_resume_playback = 2131558449;

        private layout() {
        }
    }

    public static final class string {
        public static int back = 2131820574;
        public static int dummy_button = 2131820617;
        public static int dummy_content = 2131820618;
        public static int fullscreen = 2131820715;
        public static int title_activity_fullscreen = 2131820906;

        private string() {
        }
    }

    public static final class style {
        public static int AlertDialogCustom = 2131886082;
        public static int CustomPlayerButtons = 2131886365;
        public static int StrokeTextAppearance = 2131886515;
        public static int Theme_Exomedia3 = 2131886669;
        public static int Theme_Exomedia3_Fullscreen = 2131886670;
        public static int ThemeOverlay_Exomedia3_FullscreenContainer = 2131886755;
        public static int Widget_Theme_Exomedia3_ActionBar_Fullscreen = 2131887231;
        public static int Widget_Theme_Exomedia3_ButtonBar_Fullscreen = 2131887232;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] FullscreenAttrs = {2130969023, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028,
                2130969029, 2130969118, 2130969119};
        public static int FullscreenAttrs_exo_controls_background_color;
        public static int FullscreenAttrs_exo_controls_primary_color = 1;
        public static int FullscreenAttrs_exo_controls_secondary_color = 2;
        public static int FullscreenAttrs_exo_controls_time_color = 3;
        public static int FullscreenAttrs_exo_progress_buffered_color = 4;
        public static int FullscreenAttrs_exo_progress_played_color = 5;
        public static int FullscreenAttrs_exo_progress_unplayed_color = 6;
        public static int FullscreenAttrs_fullscreenBackgroundColor = 7;
        public static int FullscreenAttrs_fullscreenTextColor = 8;

        private styleable() {
        }
    }
}
