package xyz.brirotec.smsgateway;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_scan = 0x7f0b001d;

        private layout() {}
    }

    public static final class id {
        public static int content = 0x7f080050;
        public static int setup = 0x7f0800a6;
        public static int connected_actions = 0x7f08004f;
        public static int device_name = 0x7f080057;
        public static int server = 0x7f0800a5;
        public static int token = 0x7f0800cf;
        public static int token_toggle = 0x7f0800d0;
        public static int status_card = 0x7f0800b2;
        public static int status_title = 0x7f0800b6;
        public static int status_kicker = 0x7f0800b4;
        public static int connect_button = 0x7f08004e;
        public static int disconnect_button = 0x7f08005a;
        public static int battery_button = 0x7f080042;
        public static int review_note = 0x7f08008d;
        public static int scan_button = 0x7f080091;
        public static int replace_button = 0x7f08008b;
        public static int manual = 0x7f080078;
        public static int manual_toggle = 0x7f080079;
        public static int scan_root = 0x7f080094;
        public static int scroller = 0x7f080099;
        public static int scan_bar = 0x7f080090;
        public static int scan_error = 0x7f080092;
        public static int close_scan = 0x7f08004b;
        public static int scan_hint = 0x7f080093;
        public static int preview = 0x7f080087;
        public static int allow_camera = 0x7f08003e;
        public static int torch = 0x7f0800d3;
        public static int status_detail = 0x7f0800b3;
        public static int status_meta = 0x7f0800b5;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c001d;
        public static int subtitle = 0x7f0c006a;
        public static int show_token = 0x7f0c0061;
        public static int hide_token = 0x7f0c004d;
        public static int server_hint = 0x7f0c005f;
        public static int token_hint = 0x7f0c006c;
        public static int code_ready = 0x7f0c002c;
        public static int device_name_hint = 0x7f0c0046;
        public static int scan_hint = 0x7f0c005b;
        public static int scan_wrong = 0x7f0c005c;
        public static int allow_camera = 0x7f0c001b;
        public static int show_manual = 0x7f0c0060;
        public static int hide_manual = 0x7f0c004c;
        public static int token = 0x7f0c006b;
        public static int torch = 0x7f0c006d;
        public static int cancel = 0x7f0c002a;
        public static int scan = 0x7f0c005a;
        public static int reopen = 0x7f0c0056;
        public static int close = 0x7f0c002b;
        public static int connect = 0x7f0c003f;
        public static int disconnect = 0x7f0c0047;
        public static int status_meta = 0x7f0c0067;
        public static int replace = 0x7f0c0057;
        public static int disconnect_title = 0x7f0c0049;
        public static int disconnect_message = 0x7f0c0048;
        public static int kicker_setup = 0x7f0c004f;
        public static int missing_fields = 0x7f0c0050;
        public static int kicker_phone = 0x7f0c004e;
        public static int status_idle = 0x7f0c0065;
        public static int status_idle_detail = 0x7f0c0066;
        public static int detail_connecting = 0x7f0c0041;
        public static int detail_reconnect = 0x7f0c0043;
        public static int detail_online = 0x7f0c0042;
        public static int detail_stopped = 0x7f0c0044;
        public static int connecting = 0x7f0c0040;
        public static int server = 0x7f0c005e;
        public static int device_name = 0x7f0c0045;
        public static int provision_failed = 0x7f0c0055;
        public static int camera_denied = 0x7f0c0028;
        public static int need_sms_start = 0x7f0c0052;
        public static int need_sms = 0x7f0c0051;
        public static int sms_blocked = 0x7f0c0062;
        public static int status_online = 0x7f0c0069;
        public static int battery_warning = 0x7f0c0020;
        public static int battery_action = 0x7f0c001e;
        public static int battery_settings_unavailable = 0x7f0c001f;
        public static int status_check = 0x7f0c0064;
        public static int status_offline = 0x7f0c0068;
        public static int footnote = 0x7f0c004b;
        public static int camera_failed = 0x7f0c0029;
        public static int replace_warning = 0x7f0c0058;
        public static int permission_unavailable = 0x7f0c0054;
        public static int disconnected = 0x7f0c004a;
        public static int no_camera = 0x7f0c0053;
        public static int save_failed = 0x7f0c0059;

        private string() {}
    }

    public static final class drawable {
        public static int bg_button_secondary = 0x7f070052;
        public static int bg_button_scan = 0x7f070051;
        public static int bg_button_danger = 0x7f07004f;
        public static int bg_card = 0x7f070053;
        public static int bg_button_primary = 0x7f070050;
        public static int bg_input = 0x7f070054;
        public static int ic_gateway = 0x7f070078;

        private drawable() {}
    }

    public static final class style {
        public static int ScanButton = 0x7f0d00c2;
        public static int ScanTheme = 0x7f0d00c3;
        public static int TextAction = 0x7f0d00c5;
        public static int FieldLabel = 0x7f0d00a4;
        public static int DangerButton = 0x7f0d00a2;
        public static int FieldInput = 0x7f0d00a3;
        public static int AppTheme = 0x7f0d0005;
        public static int GatewayButton = 0x7f0d00a5;
        public static int SecondaryButton = 0x7f0d00c4;
        public static int PrimaryButton = 0x7f0d00b0;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0f0000;

        private xml() {}
    }

    public static final class color {
        public static int ink = 0x7f050044;
        public static int line = 0x7f050045;
        public static int paper = 0x7f050055;
        public static int amber = 0x7f05001b;
        public static int danger = 0x7f050037;
        public static int muted = 0x7f050052;
        public static int green_dark = 0x7f050041;
        public static int white = 0x7f05006c;
        public static int green = 0x7f050040;

        private color() {}
    }
}
