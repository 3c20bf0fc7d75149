package kr.co.sysavan.unitywrapper;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static final int MoreAppsWebViewTheme_Light_Fullscreen_unity = 0x7f12014e;
        public static final int MoreAppsWebViewTheme_Light_unity = 0x7f12014f;
    }
}
