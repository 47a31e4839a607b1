package com.lansarix.weighscale;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int ic_back_background = 2131034208;
        public static int ic_launcher_background = 2131034209;
        public static int white = 2131034860;

        private color() {}
    }

    public static final class drawable {
        public static int bg_avatar = 2131165305;
        public static int bg_button_primary = 2131165306;
        public static int bg_button_red = 2131165307;
        public static int bg_card_white = 2131165308;
        public static int bg_edit_text = 2131165309;
        public static int bg_menu_item = 2131165310;
        public static int bg_spinner = 2131165311;
        public static int bg_stat_active = 2131165312;
        public static int bg_status_disabled = 2131165313;
        public static int bg_status_enabled = 2131165314;
        public static int bg_tab_indicator_active = 2131165315;
        public static int bg_tab_indicator_inactive = 2131165316;
        public static int bg_tab_selected = 2131165317;
        public static int bg_tab_unselected = 2131165318;
        public static int ic_about = 2131165332;
        public static int ic_account = 2131165333;
        public static int ic_add = 2131165334;
        public static int ic_app_logo = 2131165335;
        public static int ic_arrow_down = 2131165337;
        public static int ic_arrow_right = 2131165338;
        public static int ic_arrow_up = 2131165339;
        public static int ic_avatar = 2131165340;
        public static int ic_back = 2131165341;
        public static int ic_calendar = 2131165342;
        public static int ic_category = 2131165349;
        public static int ic_close = 2131165352;
        public static int ic_customer_service = 2131165353;
        public static int ic_delete = 2131165354;
        public static int ic_device = 2131165355;
        public static int ic_edit = 2131165356;
        public static int ic_faq = 2131165357;
        public static int ic_feedback = 2131165358;
        public static int ic_help = 2131165359;
        public static int ic_issue_feedback = 2131165360;
        public static int ic_launcher_foreground = 2131165362;
        public static int ic_measurement = 2131165366;
        public static int ic_message = 2131165367;
        public static int ic_notifications = 2131165372;
        public static int ic_payment = 2131165373;
        public static int ic_payment_search = 2131165374;
        public static int ic_people = 2131165375;
        public static int ic_placeholder = 2131165376;
        public static int ic_privacy = 2131165377;
        public static int ic_product = 2131165378;
        public static int ic_product_suggestion = 2131165379;
        public static int ic_profile = 2131165380;
        public static int ic_qq = 2131165381;
        public static int ic_refresh = 2131165382;
        public static int ic_report = 2131165383;
        public static int ic_search = 2131165384;
        public static int ic_service = 2131165386;
        public static int ic_settings = 2131165387;
        public static int ic_vip = 2131165388;
        public static int ic_wechat = 2131165389;
        public static int main = 2131165403;

        private drawable() {}
    }

    public static final class id {
        public static int bottom_navigation = 2131230817;
        public static int btn_add_image = 2131230822;
        public static int btn_category_management = 2131230823;
        public static int btn_daily_report = 2131230824;
        public static int btn_first = 2131230825;
        public static int btn_get_code = 2131230826;
        public static int btn_get_verify_code = 2131230827;
        public static int btn_last = 2131230828;
        public static int btn_login = 2131230829;
        public static int btn_logout = 2131230830;
        public static int btn_measurement_ledger = 2131230831;
        public static int btn_next = 2131230832;
        public static int btn_one_key_login = 2131230833;
        public static int btn_payment_search = 2131230834;
        public static int btn_paymentsetting = 2131230835;
        public static int btn_prev = 2131230836;
        public static int btn_product_management = 2131230837;
        public static int btn_save = 2131230838;
        public static int btn_submit = 2131230839;
        public static int btn_wage_settlement = 2131230840;
        public static int btn_worker_management = 2131230841;
        public static int cb_agreement = 2131230847;
        public static int et_base_salary = 2131230926;
        public static int et_birthday = 2131230927;
        public static int et_confirm_password = 2131230928;
        public static int et_content = 2131230929;
        public static int et_empcode = 2131230930;
        public static int et_empname = 2131230931;
        public static int et_hire_date = 2131230932;
        public static int et_mark = 2131230933;
        public static int et_new_password = 2131230934;
        public static int et_old_password = 2131230935;
        public static int et_password = 2131230936;
        public static int et_phone = 2131230937;
        public static int et_position = 2131230938;
        public static int et_price = 2131230939;
        public static int et_productcode = 2131230940;
        public static int et_productname = 2131230941;
        public static int et_remark = 2131230942;
        public static int et_search = 2131230943;
        public static int et_verify_code = 2131230944;
        public static int fl_content = 2131230959;
        public static int fragment_container = 2131230963;
        public static int iv_add = 2131231001;
        public static int iv_arrow = 2131231002;
        public static int iv_avatar = 2131231003;
        public static int iv_back = 2131231004;
        public static int iv_close = 2131231005;
        public static int iv_confirm = 2131231006;
        public static int iv_date_picker = 2131231007;
        public static int iv_delete = 2131231008;
        public static int iv_edit = 2131231009;
        public static int iv_icon = 2131231010;
        public static int iv_notification = 2131231011;
        public static int iv_refresh = 2131231012;
        public static int iv_search = 2131231013;
        public static int iv_settings = 2131231014;
        public static int ll_about = 2131231027;
        public static int ll_account_security = 2131231028;
        public static int ll_app_settings = 2131231029;
        public static int ll_category_list = 2131231030;
        public static int ll_change_password = 2131231031;
        public static int ll_clear_cache = 2131231032;
        public static int ll_customer_service = 2131231033;
        public static int ll_daily_list = 2131231034;
        public static int ll_detail_container = 2131231035;
        public static int ll_details = 2131231036;
        public static int ll_device = 2131231037;
        public static int ll_faq = 2131231038;
        public static int ll_feedback = 2131231039;
        public static int ll_font_size = 2131231040;
        public static int ll_header = 2131231041;
        public static int ll_help_feedback = 2131231042;
        public static int ll_image_container = 2131231043;
        public static int ll_infrared = 2131231044;
        public static int ll_issue_feedback = 2131231045;
        public static int ll_language = 2131231046;
        public static int ll_privacy = 2131231047;
        public static int ll_product_suggestion = 2131231048;
        public static int ll_products = 2131231049;
        public static int ll_record_list = 2131231050;
        public static int ll_scan_test = 2131231051;
        public static int ll_settings = 2131231052;
        public static int ll_vip_service = 2131231053;
        public static int ll_wechat_login = 2131231054;
        public static int navigation_message = 2131231123;
        public static int navigation_profile = 2131231124;
        public static int navigation_service = 2131231125;
        public static int progress_bar = 2131231173;
        public static int rv_categories = 2131231187;
        public static int rv_products = 2131231188;
        public static int rv_workers = 2131231189;
        public static int spinner_category = 2131231230;
        public static int spinner_cateid = 2131231231;
        public static int spinner_dept = 2131231232;
        public static int spinner_gender = 2131231233;
        public static int spinner_modeid = 2131231234;
        public static int spinner_status = 2131231235;
        public static int spinner_type = 2131231236;
        public static int spinner_unitid = 2131231237;
        public static int spinner_weigh_mode = 2131231238;
        public static int switch_rounding = 2131231260;
        public static int switch_wipe_zero = 2131231261;
        public static int tv_account = 2131231308;
        public static int tv_agreement = 2131231309;
        public static int tv_amount = 2131231310;
        public static int tv_cache_size = 2131231311;
        public static int tv_card_no = 2131231312;
        public static int tv_catename = 2131231313;
        public static int tv_char_count = 2131231314;
        public static int tv_checkin = 2131231315;
        public static int tv_date = 2131231316;
        public static int tv_day_amount = 2131231317;
        public static int tv_day_count = 2131231318;
        public static int tv_day_status = 2131231319;
        public static int tv_day_total_amount = 2131231320;
        public static int tv_day_total_quantity = 2131231321;
        public static int tv_device_guid = 2131231322;
        public static int tv_device_id = 2131231323;
        public static int tv_device_model = 2131231324;
        public static int tv_device_serial = 2131231325;
        public static int tv_empcode = 2131231326;
        public static int tv_employee_id = 2131231327;
        public static int tv_employee_name = 2131231328;
        public static int tv_empname = 2131231329;
        public static int tv_empty = 2131231330;
        public static int tv_end_date = 2131231331;
        public static int tv_end_time = 2131231332;
        public static int tv_first_time = 2131231333;
        public static int tv_footer_info = 2131231334;
        public static int tv_header_col1 = 2131231335;
        public static int tv_header_col2 = 2131231336;
        public static int tv_hourly_wage = 2131231337;
        public static int tv_item_count = 2131231338;
        public static int tv_last_time = 2131231339;
        public static int tv_login_help = 2131231340;
        public static int tv_measure_count = 2131231341;
        public static int tv_measure_salary = 2131231342;
        public static int tv_name = 2131231343;
        public static int tv_no = 2131231344;
        public static int tv_other_login = 2131231345;
        public static int tv_page_info = 2131231346;
        public static int tv_paid_amount = 2131231347;
        public static int tv_paid_people = 2131231348;
        public static int tv_paid_people_grid = 2131231349;
        public static int tv_password_login = 2131231350;
        public static int tv_people_count = 2131231351;
        public static int tv_phone_number = 2131231352;
        public static int tv_piece_amount = 2131231353;
        public static int tv_piece_count = 2131231354;
        public static int tv_piece_wage = 2131231355;
        public static int tv_price = 2131231356;
        public static int tv_product_name = 2131231357;
        public static int tv_productname = 2131231358;
        public static int tv_progress = 2131231359;
        public static int tv_quantity = 2131231360;
        public static int tv_renew_time = 2131231361;
        public static int tv_role = 2131231362;
        public static int tv_salary = 2131231363;
        public static int tv_search = 2131231364;
        public static int tv_settle_amount = 2131231365;
        public static int tv_settle_terminal = 2131231366;
        public static int tv_settle_time = 2131231367;
        public static int tv_start_date = 2131231368;
        public static int tv_start_time = 2131231369;
        public static int tv_stat_by_date = 2131231370;
        public static int tv_stat_by_employee = 2131231371;
        public static int tv_stat_date = 2131231372;
        public static int tv_stat_employee = 2131231373;
        public static int tv_status = 2131231374;
        public static int tv_tab_category = 2131231375;
        public static int tv_tab_overview = 2131231376;
        public static int tv_time = 2131231377;
        public static int tv_time_hours = 2131231378;
        public static int tv_time_salary = 2131231379;
        public static int tv_title = 2131231380;
        public static int tv_total_amount = 2131231381;
        public static int tv_total_count = 2131231382;
        public static int tv_total_payment = 2131231383;
        public static int tv_total_quantity = 2131231384;
        public static int tv_total_salary = 2131231385;
        public static int tv_total_weight = 2131231386;
        public static int tv_unit_price = 2131231387;
        public static int tv_unpaid_people = 2131231388;
        public static int tv_unpaid_people_grid = 2131231389;
        public static int tv_username = 2131231390;
        public static int tv_verify_code = 2131231391;
        public static int tv_weight = 2131231392;
        public static int tv_work_days = 2131231393;

        private id() {}
    }

    public static final class layout {
        public static int activity_login_main = 2131427356;
        public static int activity_login_password = 2131427357;
        public static int activity_login_verify_code = 2131427358;
        public static int activity_main = 2131427359;
        public static int dialog_change_password = 2131427376;
        public static int dialog_download_progress = 2131427377;
        public static int dialog_employee_add = 2131427378;
        public static int dialog_product_add = 2131427379;
        public static int dialog_service_agreement = 2131427380;
        public static int fragment_account_security = 2131427381;
        public static int fragment_category_management = 2131427382;
        public static int fragment_daily_report = 2131427383;
        public static int fragment_feedback_select = 2131427384;
        public static int fragment_feedback_submit = 2131427385;
        public static int fragment_help_center = 2131427386;
        public static int fragment_help_feedback = 2131427387;
        public static int fragment_measurement_ledger = 2131427388;
        public static int fragment_measurement_record_book = 2131427389;
        public static int fragment_message = 2131427390;
        public static int fragment_payment_manager = 2131427391;
        public static int fragment_payment_search = 2131427392;
        public static int fragment_payment_search_manager = 2131427393;
        public static int fragment_payment_setting_manager = 2131427394;
        public static int fragment_product_management = 2131427395;
        public static int fragment_profile = 2131427396;
        public static int fragment_service = 2131427397;
        public static int fragment_settings = 2131427398;
        public static int fragment_vip_service = 2131427399;
        public static int fragment_wage_settlement = 2131427400;
        public static int fragment_worker_management = 2131427401;
        public static int item_category = 2131427404;
        public static int item_category_stat = 2131427405;
        public static int item_ledger = 2131427406;
        public static int item_measurement_record = 2131427407;
        public static int item_menu = 2131427408;
        public static int item_payment_date = 2131427409;
        public static int item_payment_detail = 2131427410;
        public static int item_payment_employee = 2131427411;
        public static int item_payment_record = 2131427412;
        public static int item_product = 2131427413;
        public static int item_product_stat = 2131427414;
        public static int item_settlement_daily = 2131427415;
        public static int item_settlement_detail = 2131427416;
        public static int item_vip_service = 2131427417;
        public static int item_worker = 2131427418;
        public static int layout_daily_category = 2131427419;
        public static int layout_daily_overview = 2131427420;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu_service = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_back = 2131623936;
        public static int ic_back_round = 2131623937;
        public static int ic_launcher = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_weighscale = 2131820665;
        public static int DividerLine = 2131820837;
        public static int ServiceMenuButtonStyle = 2131820891;
        public static int ServiceSpaceStyle = 2131820892;
        public static int TextView1Style = 2131821075;
        public static int TextView2Style = 2131821076;
        public static int Theme_weighscale = 2131821179;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {}
    }
}
