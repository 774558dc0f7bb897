package ru.melrafen.messenger;

/**
 * Resource references.
 */
public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }
    public static final class style {
        public static int Theme_Melrafen = 0x7f0e010a;
        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050038;
        public static int app_accent = 0x7f05001d;
        public static int app_accent_deep = 0x7f05001e;
        public static int app_window_bg = 0x7f05001f;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07005d;
        public static int ic_notification = 0x7f07005e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }
}
