package app.callevik.pay;

public final class R {
    private R() {}

    public static final class color {
        public static int brand = 0x7f020002;
        public static int brand_dark = 0x7f020003;
        public static int ground = 0x7f020006;
        public static int white = 0x7f02000b;

        private color() {}
    }
    public static final class drawable {
        public static int ic_notification = 0x7f040007;
        public static int ic_launcher_background = 0x7f040006;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int service_text = 0x7f0a005a;
        public static int service_title = 0x7f0a005b;

        private string() {}
    }
    public static final class style {
        public static int Theme_CallevikPay = 0x7f0b0008;

        private style() {}
    }
    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {}
    }
}
