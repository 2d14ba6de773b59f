package com.dratafen.RealizeS;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int app_banner = 2130837504;
        public static int app_icon = 2130837505;
    }
    public static final class string {
        public static int app_name = 2130903040;
    }
    public static final class style {
        public static int UnityThemeSelector = 2130968576;
    }
}
