package space.ralvevik.seamdroid.companion;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f010000;
        public static int ic_launcher_foreground = 0x7f010001;
        public static int ic_stat_phone = 0x7f010002;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }

    public static final class string {
        public static int build_channel = 0x7f040000;
        public static int share_label = 0x7f040001;
        public static int tile_label = 0x7f040002;
        private string() {}
    }

    public static final class font {
        public static int inter_regular = 0x7f020001;
        public static int inter_medium = 0x7f020000;
        public static int inter_semibold = 0x7f020002;
        public static int manrope_medium = 0x7f020005;
        public static int jetbrains_mono_regular = 0x7f020004;
        public static int jetbrains_mono_bold = 0x7f020003;
        private font() {}
    }
}
