package com.dratafen.dalmeliaOculus;

public final class R {
    public static final class dimen {
        public static final int d_logo_height=0x7f080279;
        public static final int d_logo_width=0x7f080278;
        public static final int d_net_height=0x7f08027b;
        public static final int d_net_width=0x7f08027a;
        public static final int d_robot_height=0x7f08027d;
        public static final int d_robot_width=0x7f08027c;
    }
    public static final class drawable {
        public static final int app_banner=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int load_bg=0x7f02007c;
        public static final int load_logo=0x7f02007d;
        public static final int load_model=0x7f02007e;
    }
    public static final class id {
        public static final int img_logo=0x7f0d0010;
    }
    public static final class layout {
        public static final int activity_loading=0x7f040002;
    }
    public static final class string {
        public static final int app_name=0x7f0a00e5;
    }
    public static final class style {
        public static final int UnityThemeSelector=0x7f0b0028;
    }
}
