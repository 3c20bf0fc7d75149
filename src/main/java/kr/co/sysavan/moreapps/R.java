package kr.co.sysavan.moreapps;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int slCornerRadius = 0x7f040492;
        public static final int slDx = 0x7f040493;
        public static final int slDy = 0x7f040494;
        public static final int slShadowColor = 0x7f040495;
        public static final int slShadowSize = 0x7f040496;
    }

    public static final class color {
        private color() {}

        public static final int moreapps_Black = 0x7f0603b5;
        public static final int moreapps_Black05 = 0x7f0603b6;
        public static final int moreapps_Black10 = 0x7f0603b7;
        public static final int moreapps_Black20 = 0x7f0603b8;
        public static final int moreapps_Black30 = 0x7f0603b9;
        public static final int moreapps_Black40 = 0x7f0603ba;
        public static final int moreapps_Gray = 0x7f0603bb;
        public static final int moreapps_Gray10 = 0x7f0603bc;
        public static final int moreapps_Gray20 = 0x7f0603bd;
        public static final int moreapps_Silver = 0x7f0603be;
        public static final int moreapps_White = 0x7f0603bf;
        public static final int moreapps_White10 = 0x7f0603c0;
        public static final int moreapps_White20 = 0x7f0603c1;
        public static final int moreapps_White30 = 0x7f0603c2;
    }

    public static final class dimen {
        private dimen() {}

        public static final int moreapps_closeSize = 0x7f07041a;
        public static final int moreapps_titleHeight = 0x7f07041b;
        public static final int moreapps_titleWidth = 0x7f07041c;
        public static final int moreapps_toolbarHeight = 0x7f07041d;
        public static final int moreapps_toolbarPaddingLeft = 0x7f07041e;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher_background = 0x7f0800b5;
        public static final int moreapps_btn_close = 0x7f080135;
        public static final int moreapps_btn_close_vector = 0x7f080136;
        public static final int moreapps_progress_drawable = 0x7f080137;
        public static final int moreapps_title = 0x7f080138;
        public static final int selector_light_theme = 0x7f080186;
        public static final int selector_light_theme_holo = 0x7f080187;
    }

    public static final class id {
        private id() {}

        public static final int centerLayout = 0x7f090085;
        public static final int close = 0x7f090093;
        public static final int dwebview = 0x7f0900d3;
        public static final int network_error_layout = 0x7f090198;
        public static final int progressBar = 0x7f090205;
        public static final int retry = 0x7f090224;
        public static final int toolbarLayout = 0x7f09029e;
        public static final int toolbar_and_divider = 0x7f09029f;
    }

    public static final class layout {
        private layout() {}

        public static final int moreapps_view = 0x7f0c0067;
    }

    public static final class string {
        private string() {}

        public static final int moreapps_cancel = 0x7f1100c2;
        public static final int moreapps_close = 0x7f1100c3;
        public static final int moreapps_confirm = 0x7f1100c4;
        public static final int moreapps_http_retry_over = 0x7f1100c5;
        public static final int moreapps_http_server_error = 0x7f1100c6;
        public static final int moreapps_retry = 0x7f1100c7;
        public static final int moreapps_unknown_host = 0x7f1100c8;
    }

    public static final class style {
        private style() {}

        public static final int MoreAppsWebViewTheme = 0x7f12014b;
        public static final int MoreAppsWebViewTheme_Light = 0x7f12014c;
        public static final int MoreAppsWebViewTheme_Light_Fullscreen = 0x7f12014d;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] ShadowLayout = new int[] {
            0x7f040492,
            0x7f040493,
            0x7f040494,
            0x7f040495,
            0x7f040496
        };
        public static final int ShadowLayout_slCornerRadius = 0;
        public static final int ShadowLayout_slDx = 1;
        public static final int ShadowLayout_slDy = 2;
        public static final int ShadowLayout_slShadowColor = 3;
        public static final int ShadowLayout_slShadowSize = 4;
    }
}
