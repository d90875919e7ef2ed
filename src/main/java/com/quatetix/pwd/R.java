package com.quatetix.pwd;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int tvTitle = 2131231173;
        public static int btnBack = 2131230808;
        public static int btnFill = 2131230810;
        public static int btnShare = 2131230817;
        public static int ivPage = 2131230932;
        public static int btnPrev = 2131230814;
        public static int btnNext = 2131230812;
        public static int tvPage = 2131231172;
        public static int progressBar = 2131231052;
        public static int scrollView = 2131231075;
        public static int formContainer = 2131230903;
        public static int btnSave = 2131230816;
        public static int tvFileName = 2131231170;
        public static int tvFileType = 2131231171;
        public static int tvFileMeta = 2131231169;
        public static int rvFiles = 2131231066;
        public static int btnOpenFile = 2131230813;
        public static int btnRecent = 2131230815;
        public static int btnHelp = 2131230811;
        public static int tvEmpty = 2131231168;
        public static int btnClearSig = 2131230809;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427357;
        public static int activity_pdf_viewer = 2131427358;
        public static int activity_form_filler = 2131427356;
        public static int item_file = 2131427377;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689501;
        public static int app_description = 2131689500;
        public static int open_file = 2131689632;
        public static int recent_files = 2131689638;
        public static int fill_form = 2131689527;
        public static int signature = 2131689650;
        public static int clear_signature = 2131689519;
        public static int share = 2131689644;
        public static int share_via_email = 2131689645;
        public static int share_via_whatsapp = 2131689647;
        public static int share_via_telegram = 2131689646;
        public static int save = 2131689639;
        public static int no_files = 2131689631;
        public static int file_provider_authority = 2131689526;
    }

    public static final class color {
        private color() {}
        public static int red_primary = 2131034880;
        public static int red_dark = 2131034878;
        public static int red_light = 2131034879;
        public static int blue_primary = 2131034146;
        public static int green_primary = 2131034209;
        public static int white = 2131034895;
        public static int grey_900 = 2131034214;
        public static int grey_700 = 2131034213;
        public static int grey_600 = 2131034212;
        public static int grey_500 = 2131034211;
        public static int grey_300 = 2131034210;
        public static int bg_light = 2131034145;
        public static int field_border = 2131034205;
        public static int field_focus = 2131034206;
    }

    public static final class drawable {
        private drawable() {}
        public static int field_bg = 2131165319;
        public static int ic_launcher_fg = 2131165330;
        public static int badge_bg = 2131165305;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131755020;
        public static int ToolbarTitle = 2131755749;
        public static int AppButton = 2131755019;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
