package kr.co.sysavan.pinkfongid;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int pidQrHeight = 0x7f04041e;
        public static final int pidQrOrientation = 0x7f04041f;
        public static final int pidQrSize = 0x7f040420;
        public static final int pidQrType = 0x7f040421;
        public static final int pidQrWidth = 0x7f040422;
    }

    public static final class color {
        private color() {}

        public static final int pid_qr_benefit_badge_bg = 0x7f0603fc;
        public static final int pid_qr_benefit_badge_text = 0x7f0603fd;
        public static final int pid_qr_benefit_box = 0x7f0603fe;
        public static final int pid_qr_benefit_text = 0x7f0603ff;
        public static final int pid_qr_bg = 0x7f060400;
        public static final int pid_qr_card_stroke = 0x7f060401;
        public static final int pid_qr_code_placeholder = 0x7f060402;
        public static final int pid_qr_expired = 0x7f060403;
        public static final int pid_qr_retry_fill = 0x7f060404;
        public static final int pid_qr_retry_stroke = 0x7f060405;
        public static final int pid_qr_scan_text = 0x7f060406;
        public static final int pid_qr_text_primary = 0x7f060407;
        public static final int pid_qr_text_secondary = 0x7f060408;
    }

    public static final class dimen {
        private dimen() {}

        public static final int pid_qr_size = 0x7f0704f6;
    }

    public static final class drawable {
        private drawable() {}

        public static final int back = 0x7f08007c;
        public static final int close = 0x7f080085;
        public static final int forward = 0x7f0800a3;
        public static final int membershipqr_error = 0x7f080130;
        public static final int membershipqr_scan_icon = 0x7f080131;
        public static final int membershipqr_scan_login = 0x7f080132;
        public static final int membershipqr_scan_ticket_header = 0x7f080133;
        public static final int more = 0x7f080134;
        public static final int pid_qr_benefit_badge_bg = 0x7f08016d;
        public static final int pid_qr_benefit_box_bg = 0x7f08016e;
        public static final int pid_qr_card_bg = 0x7f08016f;
        public static final int pid_qr_refresh_icon = 0x7f080170;
        public static final int pid_qr_retry_bg = 0x7f080171;
    }

    public static final class id {
        private id() {}

        public static final int addressView = 0x7f09004c;
        public static final int appBar = 0x7f090059;
        public static final int backButton = 0x7f090066;
        public static final int closeButton = 0x7f090094;
        public static final int forwardButton = 0x7f0900f4;
        public static final int landscape = 0x7f09013b;
        public static final int portrait = 0x7f0901eb;
        public static final int qr_character = 0x7f09020c;
        public static final int qr_close_button = 0x7f09020d;
        public static final int qr_content = 0x7f09020e;
        public static final int qr_desc = 0x7f09020f;
        public static final int qr_error_group = 0x7f090210;
        public static final int qr_error_text = 0x7f090211;
        public static final int qr_expired_overlay = 0x7f090212;
        public static final int qr_image = 0x7f090213;
        public static final int qr_login_view = 0x7f090214;
        public static final int qr_progress = 0x7f090215;
        public static final int qr_retry_button = 0x7f090216;
        public static final int qr_subscription_view = 0x7f090217;
        public static final int qr_timer = 0x7f090218;
        public static final int qr_usercode = 0x7f090219;
        public static final int redeem = 0x7f09021f;
        public static final int sensor = 0x7f09024b;
        public static final int subscription = 0x7f090275;
        public static final int swipeRefresh = 0x7f090277;
        public static final int toolbar = 0x7f09029d;
        public static final int webView = 0x7f0902c5;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_pid_local_web_browser = 0x7f0c001c;
        public static final int activity_pid_qr_login = 0x7f0c001d;
        public static final int activity_pid_qr_subscription = 0x7f0c001e;
        public static final int view_pid_qr_error_landscape = 0x7f0c00a0;
        public static final int view_pid_qr_error_portrait = 0x7f0c00a1;
        public static final int view_pid_qr_login_landscape = 0x7f0c00a2;
        public static final int view_pid_qr_login_portrait = 0x7f0c00a3;
        public static final int view_pid_qr_subscription_landscape = 0x7f0c00a4;
        public static final int view_pid_qr_subscription_portrait = 0x7f0c00a5;
    }

    public static final class string {
        private string() {}

        public static final int manifest_applinks_scheme = 0x7f11008d;
        public static final int pid_browser_action_back = 0x7f110126;
        public static final int pid_browser_action_close = 0x7f110127;
        public static final int pid_browser_action_forward = 0x7f110128;
        public static final int pid_network_error = 0x7f110129;
        public static final int pid_qr_benefit_1 = 0x7f11012a;
        public static final int pid_qr_benefit_2 = 0x7f11012b;
        public static final int pid_qr_benefit_3 = 0x7f11012c;
        public static final int pid_qr_benefit_4 = 0x7f11012d;
        public static final int pid_qr_benefit_bullet = 0x7f11012e;
        public static final int pid_qr_benefit_title = 0x7f11012f;
        public static final int pid_qr_code_label = 0x7f110130;
        public static final int pid_qr_code_placeholder_text = 0x7f110131;
        public static final int pid_qr_error = 0x7f110132;
        public static final int pid_qr_expired = 0x7f110133;
        public static final int pid_qr_login_desc = 0x7f110134;
        public static final int pid_qr_redeem_sub_title = 0x7f110135;
        public static final int pid_qr_scan = 0x7f110136;
        public static final int pid_qr_subscription_sub_title = 0x7f110137;
        public static final int pid_qr_time_label = 0x7f110138;
        public static final int pid_qr_timer_placeholder_text = 0x7f110139;
        public static final int pid_server_error = 0x7f11013a;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] PIDQRLoginView = new int[] {
            0x7f04041e,
            0x7f04041f,
            0x7f040420,
            0x7f040422
        };
        public static final int PIDQRLoginView_pidQrHeight = 0;
        public static final int PIDQRLoginView_pidQrOrientation = 1;
        public static final int PIDQRLoginView_pidQrSize = 2;
        public static final int PIDQRLoginView_pidQrWidth = 3;
        public static final int[] PIDQRSubscriptionView = new int[] {
            0x7f04041e,
            0x7f04041f,
            0x7f040420,
            0x7f040421,
            0x7f040422
        };
        public static final int PIDQRSubscriptionView_pidQrHeight = 0;
        public static final int PIDQRSubscriptionView_pidQrOrientation = 1;
        public static final int PIDQRSubscriptionView_pidQrSize = 2;
        public static final int PIDQRSubscriptionView_pidQrType = 3;
        public static final int PIDQRSubscriptionView_pidQrWidth = 4;
    }
}
