package com.ralnoza.twa;

public final class R {
    private R() {}
    public static final class string {
        private string() {}

        public static int external_close = 2131361818;
        public static int gcm_defaultSenderId = 2131361820;
        public static int google_api_key = 2131361821;
        public static int google_app_id = 2131361822;
        public static int google_crash_reporting_api_key = 2131361823;
        public static int google_storage_bucket = 2131361824;
        public static int project_id = 2131361825;
        public static int reconnect = 2131361826;
        public static int reconnect_help = 2131361827;
        public static int retry = 2131361828;
        public static int webview_missing = 2131361830;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131427328;
        public static int BaseAppTheme = 2131427329;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2130968603;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131558400;
        public static int file_paths = 2131558401;
    }
}
