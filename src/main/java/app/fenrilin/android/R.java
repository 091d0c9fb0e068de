package app.fenrilin.android;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int widget_ask = 0x7f0c0029;
        public static int widget_scan = 0x7f0c002a;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001d;
        public static int scan_short = 0x7f0e0080;
        public static int ask_short = 0x7f0e0020;
        public static int scan_long = 0x7f0e007f;
        public static int ask_long = 0x7f0e001f;
        public static int share_with_staypuller = 0x7f0e0083;
        public static int ask_hint = 0x7f0e001e;
        public static int save_to_storage_pod = 0x7f0e007e;
        public static int app_id = 0x7f0e001c;
        public static int widget_scan_description = 0x7f0e008e;
        public static int widget_ask_description = 0x7f0e008d;
    }

    public static final class style {
        private style() {}
        public static int Theme_FenriLin = 0x7f0f010f;
    }

    public static final class xml {
        private xml() {}
        public static int shortcuts = 0x7f110001;
        public static int widget_scan_info = 0x7f110003;
        public static int widget_ask_info = 0x7f110002;
        public static int shared_files = 0x7f110000;
    }

    public static final class color {
        private color() {}
        public static int line = 0x7f050043;
        public static int on_pod_blue = 0x7f050052;
        public static int pod_blue_tint = 0x7f050054;
        public static int ink_muted = 0x7f050041;
        public static int surface = 0x7f050064;
        public static int surface_sunken = 0x7f050066;
        public static int launcher_background = 0x7f050042;
        public static int spark = 0x7f050063;
        public static int pod_blue = 0x7f050053;
        public static int ink = 0x7f050040;
        public static int surface_raised = 0x7f050065;
    }

    public static final class font {
        private font() {}
        public static int dm_mono_medium = 0x7f080001;
        public static int figtree = 0x7f080002;
        public static int bricolage_grotesque = 0x7f080000;
    }

    public static final class id {
        private id() {}
        public static int widget_root = 0x7f0900c2;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_scan = 0x7f070091;
        public static int ic_scan_white = 0x7f070092;
        public static int ic_shortcut_scan = 0x7f070094;
        public static int widget_scan_bg = 0x7f0700a6;
        public static int ic_d_shield = 0x7f070089;
        public static int ic_d_note = 0x7f070080;
        public static int ic_d_users = 0x7f07008b;
        public static int ic_launcher_foreground = 0x7f07008e;
        public static int ic_d_chat = 0x7f070074;
        public static int ic_d_alert = 0x7f070072;
        public static int ic_d_bell = 0x7f070073;
        public static int ic_d_pencil = 0x7f070081;
        public static int ic_d_globe = 0x7f07007a;
        public static int ic_d_home = 0x7f07007b;
        public static int ic_search = 0x7f070093;
        public static int ic_d_link = 0x7f07007f;
        public static int ic_d_clock = 0x7f070076;
        public static int ic_print = 0x7f070090;
        public static int ic_d_repo = 0x7f070085;
        public static int ic_d_search = 0x7f070086;
        public static int ic_d_phone = 0x7f070082;
        public static int widget_ask_bg = 0x7f0700a5;
        public static int ic_d_share = 0x7f070088;
        public static int ic_d_sparkle = 0x7f07008a;
        public static int ic_d_key = 0x7f07007c;
        public static int ic_d_settings = 0x7f070087;
        public static int ic_folder = 0x7f07008c;
        public static int ic_d_plus = 0x7f070083;
        public static int ic_launcher_background = 0x7f07008d;
        public static int ic_d_pod = 0x7f070084;
        public static int ic_d_check = 0x7f070075;
        public static int ic_d_laptop = 0x7f07007d;
        public static int ic_d_folder = 0x7f070079;
        public static int ic_d_file_drop = 0x7f070078;
        public static int ic_d_drive = 0x7f070077;
        public static int ic_mark = 0x7f07008f;
        public static int ic_d_layers = 0x7f07007e;
        public static int ic_d_back = 0x7f0700a7;
        public static int ic_d_document = 0x7f0700a8;
        public static int ic_d_help = 0x7f0700a9;
        public static int ic_d_menu = 0x7f0700aa;
        public static int ic_d_plug = 0x7f0700ab;
        public static int ic_d_print = 0x7f0700ac;
        public static int ic_d_share_nodes = 0x7f0700ad;
    }
}
