package tchat.kietoo.rencontres;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131034161;
        public static int colorPrimary = 2131034162;
        public static int colorPrimaryDark = 2131034163;
        public static int colorTheme = 2131034164;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_main = 2131165263;
        public static int ic_chat_black_24dp = 2131165312;
        public static int ic_collections_black_24dp = 2131165313;
        public static int ic_favorite_black_24dp = 2131165314;
        public static int ic_launcher_background = 2131165315;
        public static int ic_launcher_foreground = 2131165316;
        public static int ic_mail_outline_black_24dp = 2131165317;
        public static int ic_plus_one_black_24dp = 2131165318;
        public static int ic_power_settings_new_black_24dp = 2131165319;
        public static int ic_stat_name = 2131165320;
        public static int ic_thumb_up_black_24dp = 2131165321;
        public static int ic_visibility_black_24dp = 2131165322;

        private drawable() {
        }
    }

    public static final class font {
        public static int yesteryear_regular = 2131230720;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int alert_conn = 2131623963;
        public static int alert_conn_ticker = 2131623964;
        public static int alert_deco = 2131623965;
        public static int alert_non = 2131623966;
        public static int alert_oui = 2131623967;
        public static int alert_want_deco = 2131623968;
        public static int alert_want_deco_confirm = 2131623969;
        public static int app_name = 2131623971;
        public static int app_url = 2131623972;
        public static int dir_error = 2131624014;
        public static int facebook_app_id = 2131624015;
        public static int facebook_client_token = 2131624016;
        public static int fb_login_protocol_scheme = 2131624017;
        public static int gps_title = 2131624018;
        public static int gps_txt = 2131624019;
        public static int loading = 2131624020;
        public static int no_client_email = 2131624021;
        public static int notif_chat = 2131624022;
        public static int notif_chat_desc = 2131624023;
        public static int notif_conn = 2131624024;
        public static int notif_conn_desc = 2131624025;
        public static int notif_crac = 2131624026;
        public static int notif_crac_desc = 2131624027;
        public static int notif_interet = 2131624028;
        public static int notif_interet_desc = 2131624029;
        public static int notif_invit = 2131624030;
        public static int notif_invit_desc = 2131624031;
        public static int notif_msg = 2131624032;
        public static int notif_msg_desc = 2131624033;
        public static int notif_partage = 2131624034;
        public static int notif_partage_desc = 2131624035;
        public static int notif_partagea = 2131624036;
        public static int notif_partagea_desc = 2131624037;
        public static int notif_visite = 2131624038;
        public static int notif_visite_desc = 2131624039;
        public static int offline = 2131624040;
        public static int restart = 2131624041;
        public static int select_image = 2131624043;
        public static int select_video = 2131624044;
        public static int send_email = 2131624045;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTransparent = 2131689478;

        private style() {
        }
    }
}
