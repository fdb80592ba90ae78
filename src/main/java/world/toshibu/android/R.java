package world.toshibu.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_more = 2130837504;
        public static int ic_notification = 2130837505;
        public static int launcher_foreground = 2130837506;
        public static int launcher_monochrome = 2130837507;
        public static int phone_check = 2130837508;
        public static int phone_close = 2130837509;
        public static int phone_copy = 2130837510;
        public static int phone_exit = 2130837511;
        public static int phone_external = 2130837512;
        public static int phone_gift = 2130837513;
        public static int phone_globe = 2130837514;
        public static int phone_help = 2130837515;
        public static int phone_key = 2130837516;
        public static int phone_lock = 2130837517;
        public static int phone_log = 2130837518;
        public static int phone_mail = 2130837519;
        public static int phone_next = 2130837520;
        public static int phone_power = 2130837521;
        public static int phone_refresh = 2130837522;
        public static int phone_routing = 2130837523;
        public static int phone_send = 2130837524;
        public static int phone_server = 2130837525;
        public static int phone_share = 2130837526;
        public static int phone_shield = 2130837527;
        public static int phone_support = 2130837528;
        public static int phone_user = 2130837529;
        public static int phone_wallet = 2130837530;
        public static int phone_warning = 2130837531;
        public static int toshibu_mark = 2130837532;
        public static int tv_banner = 2130837533;
        public static int tv_dialog = 2130837534;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2130903040;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2130968576;
        public static int app_routing_apply_error = 2130968577;
        public static int app_routing_choose = 2130968578;
        public static int app_routing_count = 2130968579;
        public static int app_routing_empty_error = 2130968580;
        public static int app_routing_excluded = 2130968581;
        public static int app_routing_list_error = 2130968582;
        public static int app_routing_loading = 2130968583;
        public static int app_routing_no_apps = 2130968584;
        public static int app_routing_no_results = 2130968585;
        public static int app_routing_reconnect_note = 2130968586;
        public static int app_routing_reconnecting = 2130968587;
        public static int app_routing_save = 2130968588;
        public static int app_routing_search = 2130968589;
        public static int app_routing_search_hint = 2130968590;
        public static int app_routing_selected = 2130968591;
        public static int app_routing_title = 2130968592;
        public static int catalog_warning_cached = 2130968593;
        public static int catalog_warning_empty = 2130968594;
        public static int diagnostics_label = 2130968595;
        public static int review_rate = 2130968596;
        public static int review_support = 2130968597;
        public static int review_title = 2130968598;
        public static int ruble_amount = 2130968599;
        public static int sign_in_title = 2130968600;
        public static int support_label = 2130968601;
        public static int support_url = 2130968602;
        public static int trial_offer_audience = 2130968603;
        public static int trial_offer_title = 2130968604;
    }

    public static final class color {
        private color() {
        }

        public static int launcher_ground = 2130771968;
        public static int tv_dialog_border = 2130771969;
        public static int tv_dialog_surface = 2130771970;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131034112;
        public static int PhoneSheetTheme = 2131034113;
        public static int TvAlertDialog = 2131034114;
        public static int TvDialogButton = 2131034115;
        public static int TvTheme = 2131034116;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131099648;
    }
}
