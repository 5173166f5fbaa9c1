package jp.co.solritec.quattro;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f05003e;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 0x7f060051;
        public static int activity_vertical_margin = 0x7f060052;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_name = 0x7f07006c;
    }

    public static final class id {
        private id() {}

        public static int action_settings = 0x7f080040;
        public static int button1 = 0x7f080061;
        public static int button2 = 0x7f080062;
        public static int button3 = 0x7f080063;
        public static int checkBox1 = 0x7f080070;
        public static int listView1 = 0x7f0800c9;
        public static int maskView1 = 0x7f0800cb;
        public static int progressBar1 = 0x7f0800eb;
        public static int textView1 = 0x7f080136;
    }

    public static final class layout {
        private layout() {}

        public static int activity_indicator = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int ble_device_list = 0x7f0b001e;
        public static int open_panel = 0x7f0b002f;
        public static int save_panel = 0x7f0b0030;
        public static int scan_ble_midi = 0x7f0b0031;
    }

    public static final class menu {
        private menu() {}

        public static int menu_main = 0x7f0c0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int action_settings = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int audio_player = 0x7f0f001e;
        public static int audio_recorder = 0x7f0f001f;
        public static int barcode_prompt = 0x7f0f0020;
        public static int ble_cannot_scan = 0x7f0f0021;
        public static int ble_not_supported = 0x7f0f0022;
        public static int ble_scan = 0x7f0f0023;
        public static int ble_scan_stop = 0x7f0f0024;
        public static int cancel = 0x7f0f0025;
        public static int channel_description = 0x7f0f0026;
        public static int channel_name = 0x7f0f0027;
        public static int checkBox = 0x7f0f0028;
        public static int folder = 0x7f0f003c;
        public static int no_viewer = 0x7f0f003d;
        public static int query_products = 0x7f0f003e;
        public static int restore_failed = 0x7f0f003f;
        public static int save = 0x7f0f0040;
        public static int send_to = 0x7f0f0042;
        public static int waiting = 0x7f0f0044;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f100005;
        public static int PPTheme = 0x7f1000a2;
    }

    public static final class xml {
        private xml() {}

        public static int midi_virtual_device_info = 0x7f120001;
        public static int network_security_config = 0x7f120002;
        public static int provider_paths = 0x7f120003;
    }
}
