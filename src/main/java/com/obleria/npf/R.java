package com.obleria.npf;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
        public static int ic_launcher_monochrome = 2130968584;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class string {
        public static int allow = 2131296261;
        public static int back = 2131296266;
        public static int album_desc = 2131296256;
        public static int album_title = 2131296257;
        public static int app_name = 2131296265;
        public static int browser_said = 2131296267;
        public static int cancel = 2131296275;
        public static int cert_changed = 2131296276;
        public static int cert_unreadable = 2131296277;
        public static int cert_unverified = 2131296278;
        public static int choose_file = 2131296279;
        public static int close_all = 2131296280;
        public static int close_page = 2131296282;
        public static int close_this_page = 2131296284;
        public static int console_crashed = 2131296285;
        public static int copy_address = 2131296286;
        public static int deny = 2131296289;
        public static int desk_desktop = 2131296290;
        public static int desk_files = 2131296291;
        public static int desk_terminal = 2131296292;
        public static int disconnect = 2131296293;
        public static int download_failed = 2131296294;
        public static int download_stop = 2131296295;
        public static int downloaded = 2131296296;
        public static int downloaded_risky = 2131296297;
        public static int downloaded_to = 2131296298;
        public static int downloading = 2131296299;
        public static int folder_desc = 2131296301;
        public static int forward = 2131296302;
        public static int hide_navigation = 2131296303;
        public static int inuse_channel = 2131296306;
        public static int inuse_idle = 2131296307;
        public static int inuse_title = 2131296308;
        public static int inuse_title_more = 2131296309;
        public static int kind_page = 2131296310;
        public static int launch_no_app = 2131296311;
        public static int line_away = 2131296312;
        public static int line_broken = 2131296313;
        public static int line_crashed = 2131296314;
        public static int line_failed = 2131296315;
        public static int line_gone = 2131296316;
        public static int line_killed = 2131296317;
        public static int line_need_account = 2131296318;
        public static int line_no_service = 2131296319;
        public static int line_unverified = 2131296320;
        public static int link_bad = 2131296321;
        public static int media_ask = 2131296388;
        public static int media_ask_text = 2131296389;
        public static int media_both = 2131296390;
        public static int media_camera = 2131296391;
        public static int media_mic = 2131296392;
        public static int media_reset = 2131296393;
        public static int media_reset_done = 2131296394;
        public static int media_system_denied = 2131296395;
        public static int product = 2131296420;
        public static int more = 2131296396;
        public static int n_pages = 2131296397;
        public static int no_app_for = 2131296399;
        public static int not_started = 2131296401;
        public static int notify_never = 2131296402;
        public static int notify_off_text = 2131296403;
        public static int notify_off_title = 2131296404;
        public static int notify_on = 2131296405;
        public static int notify_skip = 2131296406;
        public static int open = 2131296407;
        public static int open_outside = 2131296408;
        public static int page_away = 2131296409;
        public static int page_broken = 2131296410;
        public static int page_crashed = 2131296411;
        public static int page_crashed_before = 2131296412;
        public static int page_failed = 2131296413;
        public static int page_gone = 2131296414;
        public static int page_killed = 2131296415;
        public static int page_leaves = 2131296416;
        public static int page_need_account = 2131296417;
        public static int page_no_service = 2131296418;
        public static int page_unverified = 2131296419;
        public static int reconnect_retry = 2131296423;
        public static int reconnecting = 2131296424;
        public static int reload = 2131296425;
        public static int retry = 2131296426;
        public static int share = 2131296428;
        public static int short_away = 2131296429;
        public static int short_broken = 2131296430;
        public static int short_cert = 2131296431;
        public static int short_crashed = 2131296432;
        public static int short_failed = 2131296433;
        public static int short_gone = 2131296434;
        public static int short_need_account = 2131296435;
        public static int short_no_service = 2131296436;
        public static int short_reconnecting = 2131296437;
        public static int short_unverified = 2131296438;
        public static int show_navigation = 2131296439;
        public static int st_connected = 2131296441;
        public static int st_connecting = 2131296442;
        public static int st_direct = 2131296443;
        public static int st_failed = 2131296444;
        public static int st_idle = 2131296445;
        public static int st_relayed = 2131296446;
        public static int switch_pages = 2131296451;
        public static int to_home = 2131296455;
        public static int trust = 2131296458;
        public static int try_again = 2131296459;
        public static int webview_old = 2131296460;
        public static int webview_old_text = 2131296461;
        public static int windows = 2131296462;
        public static int windows_none = 2131296463;
        public static int windows_none_text = 2131296464;
        public static int windows_note = 2131296465;

        private string() {}
    }

    public static final class style {
        public static int Theme_NPF = 2131361801;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
        public static int network_security_config = 2131492867;

        private xml() {}
    }
}
