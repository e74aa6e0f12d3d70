package com.zalsabex.phonedesk;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int brand_orange = 2130968578;
        public static int brand_slate = 2130968579;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131099675;
        public static int ic_notification = 2131099676;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class string {
        private string() {
        }

        public static int access_battery = 2131427328;
        public static int access_bluetooth = 2131427329;
        public static int access_calls = 2131427330;
        public static int access_contacts = 2131427331;
        public static int access_notifications = 2131427332;
        public static int access_overlay = 2131427333;
        public static int access_phone = 2131427334;
        public static int access_sms = 2131427335;
        public static int access_title = 2131427336;
        public static int allowed = 2131427337;
        public static int app_name = 2131427339;
        public static int bt_pairing = 2131427340;
        public static int cancel = 2131427348;
        public static int channel_connection = 2131427349;
        public static int enter_code = 2131427373;
        public static int finish_setup = 2131427374;
        public static int footer = 2131427375;
        public static int manual_error = 2131427435;
        public static int manual_hint = 2131427436;
        public static int not_a_pairing_code = 2131427438;
        public static int not_allowed = 2131427439;
        public static int pair = 2131427441;
        public static int pair_bluetooth = 2131427442;
        public static int pair_bluetooth_needs_wifi = 2131427443;
        public static int pair_steps = 2131427444;
        public static int pair_title = 2131427445;
        public static int pairing_code = 2131427446;
        public static int pc_address = 2131427447;
        public static int scan_qr = 2131427450;
        public static int scanner_unavailable = 2131427451;
        public static int status_connected = 2131427457;
        public static int status_connected_detail = 2131427458;
        public static int status_connecting = 2131427459;
        public static int status_connecting_detail = 2131427460;
        public static int status_not_paired = 2131427461;
        public static int status_not_paired_detail = 2131427462;
        public static int status_pair_again = 2131427463;
        public static int tagline = 2131427466;
        public static int try_again = 2131427470;
        public static int unpair = 2131427471;
        public static int update_allow = 2131427472;
        public static int update_installing = 2131427473;
        public static int update_needs_permission = 2131427474;
        public static int update_now = 2131427475;
        public static int update_title = 2131427476;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PhoneDesk = 2131492874;
    }
}
