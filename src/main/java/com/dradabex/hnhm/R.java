package com.dradabex.hnhm;

public final class R {
    private R() {}

    public static final class drawable {
        public static int background = 2131230948;
        public static int launch_background = 2131231992;
        public static int splash = 2131232473;
        public static int splash_full = 2131232474;
        public static int android12splash = 2131230913;

        private drawable() {}
    }

    public static final class layout {
        public static int college_exo_player_view = 2131558559;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623964;
        public static int splash_bg = 2131623993;

        private mipmap() {}
    }

    public static final class raw {
        public static int im_message = 2131755009;

        private raw() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131886326;
        public static int NormalTheme = 2131886331;

        private style() {}
    }

    public static final class xml {
        public static int nfc_tech_filter = 2132017180;
        public static int network_security_config = 2132017179;
        public static int file_paths = 2132017164;

        private xml() {}
    }
}
