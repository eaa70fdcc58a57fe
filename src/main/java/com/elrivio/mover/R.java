package com.elrivio.mover;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }
    public static final class drawable {
        private drawable() {}
        public static int box_border = 2131165306;
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
    }
    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int purple_200 = 2131034869;
        public static int purple_500 = 2131034870;
        public static int purple_700 = 2131034871;
        public static int teal_200 = 2131034884;
        public static int teal_700 = 2131034885;
        public static int white = 2131034890;
    }
    public static final class id {
        private id() {}
        public static int btnAddButton = 2131230815;
        public static int btnExport = 2131230816;
        public static int btnImport = 2131230817;
        public static int btnLog = 2131230818;
        public static int buttonsContainer = 2131230820;
        public static int etIp = 2131230892;
        public static int etPort = 2131230893;
        public static int llHeader = 2131230955;
        public static int llIpConfig = 2131230956;
        public static int tvIpDisplay = 2131231188;
        public static int tvStatus = 2131231189;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131689502;
        public static int desc_new_button = 2131689525;
        public static int hint_ip = 2131689533;
        public static int hint_port = 2131689534;
        public static int status_not_ready = 2131689727;
        public static int status_ready = 2131689728;
    }
    public static final class style {
        private style() {}
        public static int Theme_Mover = 2131755637;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
