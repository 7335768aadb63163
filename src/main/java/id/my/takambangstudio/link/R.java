package id.my.takambangstudio.link;

public final class R {
    private R() {}

    public static final class anim {
        public static int hold = 0x7f010000;
        public static int sheet_in = 0x7f010001;
        public static int sheet_out = 0x7f010002;
        public static int slide_in_right = 0x7f010003;
        public static int slide_out_right = 0x7f010004;

        private anim() {}
    }

    public static final class color {
        public static int brand = 0x7f020000;
        public static int ic_bg = 0x7f020001;
        public static int white = 0x7f020002;

        private color() {}
    }

    public static final class drawable {
        public static int ic_back = 0x7f030000;
        public static int ic_bolt = 0x7f030001;
        public static int ic_brush = 0x7f030002;
        public static int ic_calendar = 0x7f030003;
        public static int ic_chart = 0x7f030004;
        public static int ic_chat = 0x7f030005;
        public static int ic_chevron = 0x7f030006;
        public static int ic_eye = 0x7f030007;
        public static int ic_google = 0x7f030008;
        public static int ic_grid = 0x7f030009;
        public static int ic_home = 0x7f03000a;
        public static int ic_link = 0x7f03000b;
        public static int ic_logout = 0x7f03000c;
        public static int ic_plus = 0x7f03000d;
        public static int ic_qr = 0x7f03000e;
        public static int ic_refresh = 0x7f03000f;
        public static int ic_settings = 0x7f030010;
        public static int ic_share = 0x7f030011;
        public static int ic_user = 0x7f030012;
        public static int ic_users = 0x7f030013;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;

        private mipmap() {}
    }

    public static final class string {
        public static int appName = 0x7f050000;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;
        public static int SheetAnim = 0x7f060001;

        private style() {}
    }
}
