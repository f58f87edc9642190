package com.obvoza.cmtv;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_banner_background = 2131099767;
        public static int ic_banner_border_background = 2131099768;
        public static int ic_banner_border_two_background = 2131099769;
        public static int ic_banner_fifty_background = 2131099770;
        public static int ic_banner_narrow_background = 2131099771;
        public static int ic_banner_narrow_new_background = 2131099772;
        public static int ic_banner_new_background = 2131099773;
        public static int ic_banner_newer_background = 2131099774;
        public static int ic_banner_white_bg_background = 2131099775;
        public static int ic_channel_background = 2131099776;
        public static int ic_launcher_background = 2131099777;
        public static int ic_launcher_cm_background = 2131099778;
        public static int ic_launcher_final_background = 2131099779;
        public static int ic_launcher_new_background = 2131099780;
        public static int ic_launcher_no_space_background = 2131099781;
        public static int ic_launcher_tv_one_background = 2131099782;

        private color() {
        }
    }

    public static final class drawable {
        public static int cm_log_fix = 2131230856;
        public static int ic_launcher_new_space = 2131231000;
        public static int ic_new_launcer_no_space = 2131231008;
        public static int img = 2131231010;
        public static int launch_background = 2131231011;
        public static int playstore = 2131231160;
        public static int testing_icon = 2131231163;
        public static int tv_banner_plus = 2131231167;
        public static int tv_logo = 2131231170;
        public static int tv_logo_1 = 2131231171;

        private drawable() {
        }
    }

    public static final class id {
        public static int webView = 2131362385;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_banner = 2131689472;
        public static int ic_banner_fifty = 2131689473;
        public static int ic_banner_fifty_foreground = 2131689474;
        public static int ic_banner_foreground = 2131689475;
        public static int ic_banner_new = 2131689476;
        public static int ic_banner_new_foreground = 2131689477;
        public static int ic_banner_newer = 2131689478;
        public static int ic_banner_newer_foreground = 2131689479;
        public static int ic_channel = 2131689480;
        public static int ic_channel_foreground = 2131689481;
        public static int ic_launcher = 2131689482;
        public static int ic_launcher_foreground = 2131689483;
        public static int ic_launcher_new = 2131689484;
        public static int ic_launcher_new_foreground = 2131689485;
        public static int ic_launcher_new_round = 2131689486;
        public static int ic_launcher_no_space = 2131689487;
        public static int ic_launcher_no_space_foreground = 2131689488;
        public static int ic_launcher_no_space_round = 2131689489;
        public static int ic_launcher_round = 2131689490;
        public static int ic_launcher_tv_one = 2131689491;
        public static int ic_launcher_tv_one_foreground = 2131689492;
        public static int ic_launcher_tv_one_round = 2131689493;
        public static int tv_banner_plus = 2131689494;
        public static int tv_logo = 2131689495;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131886403;
        public static int NormalTheme = 2131886424;

        private style() {
        }
    }

    public static final class xml {
        public static int activity_main = 2132017152;
        public static int file_paths = 2132017153;
        public static int network_security_config = 2132017157;

        private xml() {
        }
    }
}
