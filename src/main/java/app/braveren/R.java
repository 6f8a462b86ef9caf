package app.braveren;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f020004;
        public static int launcher_green = 0x7f020005;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_launcher_mark = 0x7f040007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        private xml() {}
    }
}
