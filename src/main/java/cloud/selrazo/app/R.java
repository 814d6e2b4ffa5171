package cloud.selrazo.app;

public final class R {
    private R() {}

    public static final class color {
        public static int logo_plate = 0x7f020004;
        public static int selection_accent = 0x7f020007;
        public static int splash_background = 0x7f020008;
        public static int window_background = 0x7f02000b;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int logo_mark = 0x7f040007;
        public static int logo_vector = 0x7f040008;
        public static int splash_icon = 0x7f040016;

        private drawable() {}
    }

    public static final class font {
        public static int aramesh = 0x7f050000;
        public static int aramesh_bold = 0x7f050001;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_Nahj = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;

        private xml() {}
    }
}
