package com.test.n2n;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int encryption_modes = 2130903040;
        public static final int vpn_session_name = 2130903041;

        private array() {
        }
    }

    public static final class color {
        public static final int c_black = 2131099692;
        public static final int c_eeeeee = 2131099693;
        public static final int c_gray = 2131099694;
        public static final int c_white = 2131099695;
        public static final int colorAccent = 2131099700;
        public static final int colorPrimary = 2131099701;
        public static final int colorPrimaryDark = 2131099702;
        public static final int colorSupernodeDisconnect = 2131099703;
        public static final int termail_gray = 2131100487;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165266;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int com_facebook_close = 2131230851;
        public static final int icon = 2131230889;
        public static final int menu_item_background = 2131230911;
        public static final int radio_button_selector = 2131230962;
        public static final int titlebar_icon_return_selector = 2131230968;
        public static final int umeng_socialize_back_icon = 2131230971;
        public static final int umeng_socialize_btn_bg = 2131230972;
        public static final int umeng_socialize_copy = 2131230973;
        public static final int umeng_socialize_copyurl = 2131230974;
        public static final int umeng_socialize_delete = 2131230975;
        public static final int umeng_socialize_edit_bg = 2131230976;
        public static final int umeng_socialize_facebook = 2131230977;
        public static final int umeng_socialize_fav = 2131230978;
        public static final int umeng_socialize_fbmessage = 2131230979;
        public static final int umeng_socialize_google = 2131230980;
        public static final int umeng_socialize_menu_default = 2131230981;
        public static final int umeng_socialize_more = 2131230982;
        public static final int umeng_socialize_qq = 2131230983;
        public static final int umeng_socialize_qzone = 2131230984;
        public static final int umeng_socialize_share_music = 2131230985;
        public static final int umeng_socialize_share_video = 2131230986;
        public static final int umeng_socialize_share_web = 2131230987;
        public static final int umeng_socialize_sina = 2131230988;
        public static final int umeng_socialize_twitter = 2131230989;
        public static final int umeng_socialize_wechat = 2131230990;
        public static final int umeng_socialize_wxcircle = 2131230991;

        private drawable() {
        }
    }

    public static final class id {
        public static final int accept_muticast_check_box = 2131296276;
        public static final int activity_main = 2131296338;
        public static final int allow_routing_check_box = 2131296345;
        public static final int btn_action = 2131296376;
        public static final int btn_modify = 2131296377;
        public static final int btn_save = 2131296378;
        public static final int check_box_local_ip = 2131296394;
        public static final int check_box_start_at_boot = 2131296395;
        public static final int com_facebook_fragment_container = 2131296411;
        public static final int com_facebook_login_activity_progress_bar = 2131296412;
        public static final int drawer_layout = 2131296467;
        public static final int fl_container = 2131296499;
        public static final int get_ip_from_supernode_check_box = 2131296514;
        public static final int header_enc_check_box = 2131296524;
        public static final int item_icon_about = 2131296558;
        public static final int item_icon_contact = 2131296559;
        public static final int item_icon_feedback = 2131296560;
        public static final int item_icon_share = 2131296561;
        public static final int item_icon_update = 2131296562;
        public static final int iv_app_icon = 2131296566;
        public static final int iv_connect_btn = 2131296567;
        public static final int iv_contact = 2131296568;
        public static final int iv_feedback = 2131296569;
        public static final int iv_info = 2131296570;
        public static final int iv_left_img = 2131296571;
        public static final int iv_right_img = 2131296572;
        public static final int iv_selected = 2131296573;
        public static final int ll_buttons = 2131296592;
        public static final int ll_menu_left = 2131296593;
        public static final int ll_n2n_encryption = 2131296594;
        public static final int ll_n2n_version = 2131296595;
        public static final int lv_setting_item = 2131296606;
        public static final int more_setting_check_box = 2131296650;
        public static final int progress_bar_parent = 2131296731;
        public static final int rb_v1 = 2131296737;
        public static final int rb_v2 = 2131296738;
        public static final int rb_v2s = 2131296739;
        public static final int rb_v3 = 2131296740;
        public static final int resove_super_node_ip_check_box = 2131296746;
        public static final int rg_version = 2131296748;
        public static final int rl_about = 2131296754;
        public static final int rl_allow_routing = 2131296755;
        public static final int rl_buttons = 2131296756;
        public static final int rl_check_update = 2131296757;
        public static final int rl_contact = 2131296758;
        public static final int rl_current_setting = 2131296759;
        public static final int rl_current_setting_item = 2131296760;
        public static final int rl_drop_muticast = 2131296761;
        public static final int rl_feedback = 2131296762;
        public static final int rl_get_ip_from_supernode = 2131296763;
        public static final int rl_header_enc = 2131296764;
        public static final int rl_more_setting = 2131296765;
        public static final int rl_more_setting_check_box = 2131296766;
        public static final int rl_resolve_super_node_ip_check_box = 2131296767;
        public static final int rl_share = 2131296768;
        public static final int rl_title = 2131296769;
        public static final int rl_trace_level = 2131296770;
        public static final int rl_use_http_tunnel = 2131296771;
        public static final int root = 2131296779;
        public static final int scroll_log_action = 2131296791;
        public static final int socialize_image_view = 2131296837;
        public static final int socialize_text_view = 2131296838;
        public static final int spinner_trace_level = 2131296842;
        public static final int term_text = 2131296883;
        public static final int tie_community = 2131296902;
        public static final int tie_dev_desc = 2131296903;
        public static final int tie_dns_server_ip = 2131296904;
        public static final int tie_encrypt = 2131296905;
        public static final int tie_gateway_ip = 2131296906;
        public static final int tie_hole_punch_interval = 2131296907;
        public static final int tie_ip_address = 2131296908;
        public static final int tie_local_ip = 2131296909;
        public static final int tie_local_port = 2131296910;
        public static final int tie_mac_addr = 2131296911;
        public static final int tie_mtu = 2131296912;
        public static final int tie_net_mask = 2131296913;
        public static final int tie_setting_name = 2131296914;
        public static final int tie_super_node = 2131296915;
        public static final int tie_super_node_2 = 2131296916;
        public static final int til_community = 2131296917;
        public static final int til_dev_desc = 2131296918;
        public static final int til_dns_server_ip = 2131296919;
        public static final int til_encrypt = 2131296920;
        public static final int til_encryption_mode = 2131296921;
        public static final int til_gateway_ip = 2131296922;
        public static final int til_hole_punch_Interval = 2131296923;
        public static final int til_ip_address = 2131296924;
        public static final int til_local_ip = 2131296925;
        public static final int til_local_port = 2131296926;
        public static final int til_mac_addr = 2131296927;
        public static final int til_mtu = 2131296928;
        public static final int til_net_mask = 2131296929;
        public static final int til_setting_name = 2131296930;
        public static final int til_super_node = 2131296931;
        public static final int til_super_node_2 = 2131296932;
        public static final int tv_about = 2131296950;
        public static final int tv_app_name = 2131296951;
        public static final int tv_app_version = 2131296952;
        public static final int tv_current_setting = 2131296953;
        public static final int tv_current_setting_name = 2131296954;
        public static final int tv_setting_name = 2131296956;
        public static final int tv_share = 2131296957;
        public static final int tv_supernode_disconnect_note = 2131296958;
        public static final int tv_title = 2131296959;
        public static final int tv_trace_level = 2131296960;
        public static final int tv_update = 2131296961;
        public static final int umeng_back = 2131296962;
        public static final int umeng_del = 2131296963;
        public static final int umeng_image_edge = 2131296964;
        public static final int umeng_share_btn = 2131296965;
        public static final int umeng_share_icon = 2131296966;
        public static final int umeng_socialize_follow = 2131296967;
        public static final int umeng_socialize_follow_check = 2131296968;
        public static final int umeng_socialize_share_bottom_area = 2131296969;
        public static final int umeng_socialize_share_edittext = 2131296970;
        public static final int umeng_socialize_share_titlebar = 2131296971;
        public static final int umeng_socialize_share_word_num = 2131296972;
        public static final int umeng_socialize_titlebar = 2131296973;
        public static final int umeng_title = 2131296974;
        public static final int umeng_web_title = 2131296975;
        public static final int use_http_tunnel_check_box = 2131296981;
        public static final int webView = 2131296999;
        public static final int web_view = 2131297000;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_about = 2131492892;
        public static final int activity_add_item = 2131492893;
        public static final int activity_main = 2131492897;
        public static final int activity_main_land = 2131492898;
        public static final int activity_main_old = 2131492899;
        public static final int activity_setting_list = 2131492902;
        public static final int com_facebook_activity_layout = 2131492908;
        public static final int com_facebook_login_fragment = 2131492909;
        public static final int layout_setting_item = 2131492938;
        public static final int main_template_view = 2131492944;
        public static final int socialize_share_menu_item = 2131493000;
        public static final int term_line_tv = 2131493002;
        public static final int umeng_socialize_oauth_dialog = 2131493003;
        public static final int umeng_socialize_share = 2131493004;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_add = 2131689472;
        public static final int ic_angel_left = 2131689473;
        public static final int ic_info = 2131689474;
        public static final int ic_launcher = 2131689475;
        public static final int ic_menu = 2131689476;
        public static final int ic_setting_dark = 2131689477;
        public static final int ic_setting_light = 2131689478;
        public static final int ic_state_connect = 2131689479;
        public static final int ic_state_connect_change = 2131689480;
        public static final int ic_state_disconnect = 2131689481;
        public static final int ic_state_supernode_diconnect = 2131689482;
        public static final int icon_about = 2131689483;
        public static final int icon_contact = 2131689484;
        public static final int icon_feedback = 2131689485;
        public static final int icon_share = 2131689486;
        public static final int icon_update = 2131689487;
        public static final int img_add = 2131689488;
        public static final int img_change = 2131689489;
        public static final int img_icon_no_selected = 2131689490;
        public static final int img_icon_selected = 2131689491;
        public static final int img_info = 2131689492;
        public static final int img_more = 2131689493;
        public static final int title_back_normal = 2131689494;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820575;
        public static final int close = 2131820597;
        public static final int com_facebook_dialogloginactivity_ok_button = 2131820599;
        public static final int com_facebook_image_download_unknown_error = 2131820600;
        public static final int com_facebook_internet_permission_error_message = 2131820601;
        public static final int com_facebook_internet_permission_error_title = 2131820602;
        public static final int com_facebook_like_button_liked = 2131820603;
        public static final int com_facebook_like_button_not_liked = 2131820604;
        public static final int com_facebook_loading = 2131820605;
        public static final int com_facebook_loginview_cancel_action = 2131820606;
        public static final int com_facebook_loginview_log_in_button = 2131820607;
        public static final int com_facebook_loginview_log_in_button_long = 2131820608;
        public static final int com_facebook_loginview_log_out_action = 2131820609;
        public static final int com_facebook_loginview_log_out_button = 2131820610;
        public static final int com_facebook_loginview_logged_in_as = 2131820611;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131820612;
        public static final int com_facebook_requesterror_password_changed = 2131820613;
        public static final int com_facebook_requesterror_permissions = 2131820614;
        public static final int com_facebook_requesterror_reconnect = 2131820615;
        public static final int com_facebook_send_button_text = 2131820616;
        public static final int com_facebook_share_button_text = 2131820617;
        public static final int com_facebook_tooltip_default = 2131820618;
        public static final int dialog_add_succeed = 2131820624;
        public static final int dialog_delete = 2131820627;
        public static final int dialog_no = 2131820628;
        public static final int dialog_reconnect = 2131820630;
        public static final int dialog_save_succeed = 2131820631;
        public static final int dialog_update_request = 2131820632;
        public static final int dialog_update_succeed = 2131820633;
        public static final int dialog_yes = 2131820634;
        public static final int facebook_app_id = 2131820643;
        public static final int item_default_allowrouting = 2131820649;
        public static final int item_default_community = 2131820650;
        public static final int item_default_dropmuticast = 2131820651;
        public static final int item_default_gateway_ip = 2131820652;
        public static final int item_default_headerenc = 2131820653;
        public static final int item_default_holepunchinterval = 2131820654;
        public static final int item_default_ip = 2131820655;
        public static final int item_default_localip = 2131820656;
        public static final int item_default_localip_checkbox = 2131820657;
        public static final int item_default_localport = 2131820658;
        public static final int item_default_macaddr = 2131820659;
        public static final int item_default_mtu = 2131820660;
        public static final int item_default_name = 2131820661;
        public static final int item_default_netmask = 2131820662;
        public static final int item_default_password = 2131820663;
        public static final int item_default_resovesupernodeip = 2131820664;
        public static final int item_default_supernode_backup = 2131820665;
        public static final int item_default_supernode_v1 = 2131820666;
        public static final int item_default_supernode_v2 = 2131820667;
        public static final int item_default_supernode_v2s = 2131820668;
        public static final int item_default_supernode_v3 = 2131820669;
        public static final int item_default_tracelevel = 2131820670;
        public static final int item_default_usehttptunnel = 2131820671;
        public static final int item_default_version = 2131820672;
        public static final int messenger_send_button_text = 2131820720;
        public static final int no_setting = 2131820785;
        public static final int notification_channel_id_default = 2131820786;
        public static final int notification_channel_name_default = 2131820787;
        public static final int notify_disconnect = 2131820788;
        public static final int notify_reconnected = 2131820789;
        public static final int open = 2131820790;
        public static final int title_add_setting = 2131820816;
        public static final int title_setting_list = 2131820817;
        public static final int title_update_setting = 2131820818;
        public static final int toast_connect_failed = 2131820819;
        public static final int toast_disconnect_and_retry = 2131820820;
        public static final int trace_level_debug = 2131820821;
        public static final int trace_level_error = 2131820822;
        public static final int trace_level_info = 2131820823;
        public static final int trace_level_normal = 2131820824;
        public static final int trace_level_warn = 2131820825;
        public static final int umeng_socialize_sharetodouban = 2131820826;
        public static final int umeng_socialize_sharetolinkin = 2131820827;
        public static final int umeng_socialize_sharetorenren = 2131820828;
        public static final int umeng_socialize_sharetosina = 2131820829;
        public static final int umeng_socialize_sharetotencent = 2131820830;
        public static final int umeng_socialize_sharetotwitter = 2131820831;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131886090;
        public static final int Theme_UMDefault = 2131886700;
        public static final int umeng_socialize_popup_dialog = 2131887189;

        private style() {
        }
    }

    public static final class xml {
        public static final int provider_paths = 2132017156;

        private xml() {
        }
    }
}
