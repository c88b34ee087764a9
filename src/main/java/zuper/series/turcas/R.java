package zuper.series.turcas;

public final class R {
    private R() {}
    public static final class anim {
        public static int fade_in=0x7f01001c;
        public static int fade_out=0x7f01001d;
        private anim() {}
    }

    public static final class color {
        public static int black=0x7f050021;
        public static int colorAccent=0x7f050034;
        public static int colorPrimary=0x7f050035;
        public static int colorPrimaryDark=0x7f050036;
        public static int ic_launcher_background=0x7f050072;
        public static int notification_color=0x7f0502e3;
        public static int purple_200=0x7f0502ef;
        public static int purple_500=0x7f0502f0;
        public static int purple_700=0x7f0502f1;
        public static int teal_200=0x7f0502fe;
        public static int teal_700=0x7f0502ff;
        public static int white=0x7f050311;
        private color() {}
    }

    public static final class dimen {
        public static int sidebar_header_text=0x7f060307;
        public static int sidebar_item_text=0x7f060308;
        public static int sidebar_padding=0x7f060309;
        public static int sidebar_width=0x7f06030a;
        private dimen() {}
    }

    public static final class drawable {
        public static int ic_channel_background=0x7f0700a9;
        public static int ic_launcher_background=0x7f0700ad;
        public static int ic_launcher_foreground=0x7f0700ae;
        public static int ic_menu_error=0x7f0700b2;
        public static int ic_menu_placeholder=0x7f0700b3;
        public static int ic_no_connection=0x7f0700b8;
        public static int ic_notification=0x7f0700b9;
        public static int ic_privacy=0x7f0700ba;
        public static int ico=0x7f0700bc;
        public static int notification_dot=0x7f07010a;
        private drawable() {}
    }

    public static final class id {
        public static int appIcon=0x7f08005a;
        public static int appName=0x7f08005b;
        public static int bannerContainer=0x7f080063;
        public static int btnExit=0x7f080074;
        public static int btnLater=0x7f080075;
        public static int btnRate=0x7f080076;
        public static int dontShowAgainCheckbox=0x7f0800b7;
        public static int drawerLayout=0x7f0800c0;
        public static int iconImage=0x7f0800f6;
        public static int imgNoConnection=0x7f080100;
        public static int loadingProgressBar=0x7f080117;
        public static int loadingText=0x7f080118;
        public static int menuIcon=0x7f080134;
        public static int menuIconsRecycler=0x7f080135;
        public static int menuLogo=0x7f080136;
        public static int messageText=0x7f080138;
        public static int navigationView=0x7f08015a;
        public static int notificationDot=0x7f08016a;
        public static int progressBar=0x7f080188;
        public static int rateAppMessage=0x7f08018c;
        public static int rateAppTitle=0x7f08018d;
        public static int sidebarHeaderTitle=0x7f0801c7;
        public static int sidebarItemTitle=0x7f0801c8;
        public static int sidebarRecyclerView=0x7f0801c9;
        public static int sidebarTitle=0x7f0801ca;
        public static int titleText=0x7f080213;
        public static int topMenu=0x7f080217;
        public static int tvMessage=0x7f080222;
        public static int tvNoConnection=0x7f080223;
        public static int versionText=0x7f080229;
        public static int webView=0x7f080233;
        private id() {}
    }

    public static final class layout {
        public static int activity_main=0x7f0b001c;
        public static int activity_no_connection=0x7f0b001d;
        public static int activity_splash=0x7f0b001e;
        public static int activity_wear_os=0x7f0b001f;
        public static int banner_container=0x7f0b0021;
        public static int dialog_rate_app=0x7f0b0034;
        public static int dialog_startup_message=0x7f0b0035;
        public static int loading_dialog=0x7f0b0037;
        public static int menu_icon_item=0x7f0b004b;
        public static int menu_icon_notification=0x7f0b004c;
        public static int sidebar_item=0x7f0b0090;
        public static int sidebar_layout=0x7f0b0091;
        public static int top_menu_layout=0x7f0b0093;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_channel=0x7f0d0000;
        public static int ic_channel_foreground=0x7f0d0001;
        public static int ic_launcher=0x7f0d0002;
        public static int ic_launcher_foreground=0x7f0d0003;
        public static int ic_launcher_round=0x7f0d0004;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name=0x7f10001d;
        public static int gcm_defaultSenderId=0x7f100056;
        public static int google_api_key=0x7f100057;
        public static int google_app_id=0x7f100058;
        public static int google_crash_reporting_api_key=0x7f100059;
        public static int google_storage_bucket=0x7f10005a;
        public static int later=0x7f10005e;
        public static int loading_resources=0x7f10005f;
        public static int logo_description=0x7f100060;
        public static int menu_icon_description=0x7f100086;
        public static int menu_item_description=0x7f100087;
        public static int project_id=0x7f1000d9;
        public static int rate_app_message=0x7f1000da;
        public static int rate_app_title=0x7f1000db;
        public static int rate_now=0x7f1000dc;
        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f110009;
        public static int AppTheme_NoActionBar=0x7f11000a;
        public static int BottomSheetDialogTheme=0x7f11011b;
        public static int CustomBottomSheetStyle=0x7f11011f;
        public static int Theme_SyleLin=0x7f110293;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules=0x7f130000;
        public static int data_extraction_rules=0x7f130001;
        public static int network_security_config=0x7f130004;
        private xml() {}
    }

}
