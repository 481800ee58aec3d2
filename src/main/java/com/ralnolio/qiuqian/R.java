package com.ralnolio.qiuqian;

public final class R {
    private R() {}

    public static final class mipmap {
        public static final int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class color {
        public static final int brand_bg = 0x7f020002;
        public static final int brand_gold = 0x7f020003;
        private color() {}
    }

    public static final class drawable {
        public static final int splash = 0x7f04000c;
        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 0x7f090000;
        public static final int offline_tip = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static final int file_paths = 0x7f0c0000;
        private xml() {}
    }
}
