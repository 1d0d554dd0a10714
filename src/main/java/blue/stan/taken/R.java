package blue.stan.taken;

public final class R {
    private R() {}

    public static final class color {
        public static int bad = 0x7f030002;
        public static int bg = 0x7f030003;
        public static int hair = 0x7f030006;
        public static int line = 0x7f030007;
        public static int o_karli = 0x7f03000a;
        public static int o_samen = 0x7f03000b;
        public static int o_stan = 0x7f03000c;
        public static int on_warm = 0x7f03000d;
        public static int panel = 0x7f03000e;
        public static int panel2 = 0x7f03000f;
        public static int sunk = 0x7f030010;
        public static int tx = 0x7f030011;
        public static int tx2 = 0x7f030012;
        public static int tx3 = 0x7f030013;
        public static int warm = 0x7f030014;
        public static int warm_tx = 0x7f030015;

        private color() {}
    }

    public static final class drawable {
        public static int add_bg = 0x7f050000;
        public static int dialog_bg = 0x7f050001;
        public static int ic_add = 0x7f050002;
        public static int input_bg = 0x7f050009;
        public static int tick_box = 0x7f050017;
        public static int widget_bg = 0x7f050018;

        private drawable() {}
    }

    public static final class id {
        public static int add = 0x7f060026;
        public static int add_root = 0x7f060027;
        public static int base_url = 0x7f060029;
        public static int count = 0x7f06002c;
        public static int empty = 0x7f06002f;
        public static int input = 0x7f060035;
        public static int list = 0x7f060039;
        public static int pair_token = 0x7f06003e;
        public static int row_dot = 0x7f060041;
        public static int row_meta = 0x7f060042;
        public static int row_tick = 0x7f060043;
        public static int row_title = 0x7f060044;
        public static int save = 0x7f060045;
        public static int save_base = 0x7f060046;
        public static int settings_root = 0x7f060047;
        public static int state = 0x7f060048;
        public static int status = 0x7f060049;
        public static int sync_now = 0x7f06004a;
        public static int title = 0x7f06005d;
        public static int token = 0x7f06005e;
        public static int undo = 0x7f06005f;
        public static int unpair = 0x7f060060;

        private id() {}
    }

    public static final class layout {
        public static int activity_quick_add = 0x7f080000;
        public static int activity_settings = 0x7f080001;
        public static int widget_add = 0x7f08000b;
        public static int widget_task_row = 0x7f08000c;
        public static int widget_tasks = 0x7f08000d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int add_desc = 0x7f0a0000;
        public static int app_name = 0x7f0a0002;
        public static int bad_token = 0x7f0a0003;
        public static int bad_url = 0x7f0a0004;
        public static int pair_failed = 0x7f0a000c;
        public static int paired_as = 0x7f0a000d;
        public static int quick_add_hint = 0x7f0a000e;
        public static int quick_add_label = 0x7f0a000f;
        public static int quick_add_save = 0x7f0a0010;
        public static int saved = 0x7f0a0011;
        public static int saved_settings = 0x7f0a0012;
        public static int saved_unpaired = 0x7f0a0013;
        public static int settings_pair = 0x7f0a0014;
        public static int settings_pair_button = 0x7f0a0015;
        public static int settings_pair_note = 0x7f0a0016;
        public static int settings_save = 0x7f0a0017;
        public static int settings_server = 0x7f0a0018;
        public static int settings_server_note = 0x7f0a0019;
        public static int settings_sync = 0x7f0a001a;
        public static int settings_title = 0x7f0a001b;
        public static int settings_token_hint = 0x7f0a001c;
        public static int settings_unpair = 0x7f0a001d;
        public static int settings_unpair_note = 0x7f0a001e;
        public static int shortcut_add = 0x7f0a001f;
        public static int shortcut_settings = 0x7f0a0020;
        public static int state_paired = 0x7f0a0021;
        public static int state_sync = 0x7f0a0022;
        public static int state_unpaired = 0x7f0a0023;
        public static int state_version = 0x7f0a0024;
        public static int syncing = 0x7f0a0026;
        public static int tick_desc = 0x7f0a0027;
        public static int widget_add_desc = 0x7f0a0028;
        public static int widget_add_label = 0x7f0a0029;
        public static int widget_empty = 0x7f0a002a;
        public static int widget_queued = 0x7f0a002b;
        public static int widget_tasks_desc = 0x7f0a002c;
        public static int widget_tasks_label = 0x7f0a002d;
        public static int widget_undo = 0x7f0a002e;
        public static int widget_unpaired = 0x7f0a002f;

        private string() {}
    }

    public static final class style {
        public static int SettingsButton = 0x7f0b0000;
        public static int SettingsHeader = 0x7f0b0001;
        public static int SettingsInput = 0x7f0b0002;
        public static int SettingsNote = 0x7f0b0003;
        public static int Theme_Taken = 0x7f0b0009;
        public static int Theme_Taken_QuickAdd = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int shortcuts = 0x7f0d0000;
        public static int widget_add_info = 0x7f0d0001;
        public static int widget_tasks_info = 0x7f0d0002;

        private xml() {}
    }
}
