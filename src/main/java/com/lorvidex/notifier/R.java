package com.lorvidex.notifier;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int bg_light = 2131034146;
        public static int card_border = 2131034155;
        public static int card_white = 2131034156;
        public static int easypaisa_green = 2131034203;
        public static int inflow_green = 2131034210;
        public static int lorvidex_red = 2131034211;
        public static int outflow_rose = 2131034865;
        public static int primary = 2131034866;
        public static int primary_dark = 2131034867;
        public static int text_dark = 2131034888;
        public static int text_muted = 2131034889;
        public static int whatsapp_green = 2131034892;

        private color() {}
    }

    public static final class drawable {
        public static int app_logo = 2131165303;
        public static int btn_emerald = 2131165310;
        public static int btn_whatsapp = 2131165315;
        public static int card_bg = 2131165316;
        public static int card_easypaisa_white = 2131165317;
        public static int card_hero = 2131165318;
        public static int card_hero_purple = 2131165319;
        public static int card_lorvidex_white = 2131165320;
        public static int card_pill_inflow = 2131165321;
        public static int card_pill_outflow = 2131165322;
        public static int card_white = 2131165323;
        public static int ic_bank_albaraka = 2131165330;
        public static int ic_bank_alfalah = 2131165331;
        public static int ic_bank_alhabib = 2131165332;
        public static int ic_bank_all = 2131165333;
        public static int ic_bank_allied = 2131165334;
        public static int ic_bank_askari = 2131165335;
        public static int ic_bank_bankislami = 2131165336;
        public static int ic_bank_bop = 2131165337;
        public static int ic_bank_dib = 2131165338;
        public static int ic_bank_easypaisa = 2131165339;
        public static int ic_bank_faysal = 2131165340;
        public static int ic_bank_generic = 2131165341;
        public static int ic_bank_hbl = 2131165342;
        public static int ic_bank_lorvidex = 2131165343;
        public static int ic_bank_jsbank = 2131165344;
        public static int ic_bank_mcb = 2131165345;
        public static int ic_bank_meezan = 2131165346;
        public static int ic_bank_nayapay = 2131165347;
        public static int ic_bank_nbp = 2131165348;
        public static int ic_bank_sadapay = 2131165349;
        public static int ic_bank_scb = 2131165350;
        public static int ic_bank_soneri = 2131165351;
        public static int ic_bank_ubl = 2131165352;
        public static int input_bg = 2131165364;
        public static int segmented_container = 2131165436;
        public static int tab_selected = 2131165437;
        public static int tab_unselected = 2131165438;

        private drawable() {}
    }

    public static final class id {
        public static int btnActivate = 2131230808;
        public static int btnActivationAllowPerm = 2131230809;
        public static int btnClearSearch = 2131230810;
        public static int btnCopyDeviceId = 2131230811;
        public static int btnDownloadPdf = 2131230812;
        public static int btnDownloadPdfHero = 2131230813;
        public static int btnEnableNotif = 2131230814;
        public static int btnFilterCalendar = 2131230815;
        public static int btnFilterMonth = 2131230816;
        public static int btnFilterToday = 2131230817;
        public static int btnFilterYesterday = 2131230818;
        public static int btnShareSummary = 2131230819;
        public static int btnSoundToggle = 2131230820;
        public static int btnWhatsAppSupport = 2131230821;
        public static int etLicenseKey = 2131230889;
        public static int etSearchTransactions = 2131230890;
        public static int ivBankLogo = 2131230934;
        public static int ivTxBankIcon = 2131230935;
        public static int llActivationPermBanner = 2131230948;
        public static int llEmptyState = 2131230949;
        public static int llNotifBanner = 2131230950;
        public static int llTransactionsList = 2131230951;
        public static int spinnerBankFilter = 2131231107;
        public static int tvBankName = 2131231173;
        public static int tvBannerSubtitle = 2131231174;
        public static int tvBannerTitle = 2131231175;
        public static int tvDateRangeLabel = 2131231176;
        public static int tvDeviceId = 2131231177;
        public static int tvEasyInflow = 2131231178;
        public static int tvEasyNetBalance = 2131231179;
        public static int tvEasyOutflow = 2131231180;
        public static int tvJazzInflow = 2131231181;
        public static int tvJazzNetBalance = 2131231182;
        public static int tvJazzOutflow = 2131231183;
        public static int tvLicenseBadge = 2131231184;
        public static int tvNetBalance = 2131231185;
        public static int tvPeriodTag = 2131231186;
        public static int tvStatusMessage = 2131231187;
        public static int tvTotalInflowSummary = 2131231188;
        public static int tvTotalOutflowSummary = 2131231189;
        public static int tvTxAmount = 2131231190;
        public static int tvTxChannel = 2131231191;
        public static int tvTxId = 2131231192;
        public static int tvTxParty = 2131231193;
        public static int tvTxPurpose = 2131231194;
        public static int tvTxTime = 2131231195;

        private id() {}
    }

    public static final class layout {
        public static int activity_activation = 2131427356;
        public static int activity_main = 2131427357;
        public static int item_bank_spinner_row = 2131427374;
        public static int item_transaction = 2131427375;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }
}
