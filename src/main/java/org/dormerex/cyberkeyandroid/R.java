package org.dormerex.cyberkeyandroid;

/*
 * R class used to access application resources
 * 		- defines classes for styles, strings, menu, layout, ids, drawables, colors
 * 		- compilied automatically (don't touch)
 */
public final class R {
    public static final class style {
        public static final int Theme_Transparent=0x7f060000;
    }
    public static final class string {
        public static final int about_label=0x7f050000;
        public static final int about_text=0x7f050001;
        public static final int about_title=0x7f050002;
        public static final int account_text=0x7f050003;
        public static final int address_text=0x7f050004;
        public static final int app_name=0x7f050005;
        public static final int bad_issue_label=0x7f050006;
        public static final int bad_pin_label=0x7f050007;
        public static final int cancel_label=0x7f050008;
        public static final int configure_label=0x7f050009;
        public static final int configurekey_title=0x7f05000a;
        public static final int input_title=0x7f05000b;
        public static final int issue_device_label=0x7f05000c;
        public static final int issue_key_label=0x7f05000d;
        public static final int job_label=0x7f05000e;
        public static final int main_title=0x7f05000f;
        public static final int mission_label=0x7f050010;
        public static final int pin_label=0x7f050011;
        public static final int placeholder_label=0x7f050012;
        public static final int save_label=0x7f050013;
        public static final int sd_400_error=0x7f050014;
        public static final int sd_bad_account=0x7f050015;
        public static final int sd_bad_data_file=0x7f050016;
        public static final int sd_close=0x7f050017;
        public static final int sd_cn_exists=0x7f050018;
        public static final int sd_comm_err=0x7f050019;
        public static final int sd_disabled=0x7f05001a;
        public static final int sd_fail_key=0x7f05001b;
        public static final int sd_high_bit=0x7f05001c;
        public static final int sd_no_bt=0x7f05001d;
        public static final int sd_timeout=0x7f05001e;
        public static final int sd_unhandled=0x7f05001f;
        public static final int sd_user_cancel=0x7f050020;
        public static final int settings_label=0x7f050021;
        public static final int settings_shortcut=0x7f050022;
        public static final int settings_title=0x7f050023;
        public static final int submit_label=0x7f050024;
        public static final int super_name=0x7f050025;
        public static final int test_label=0x7f050026;
        public static final int wt_clock_sync=0x7f050027;
        public static final int wt_clock_synced=0x7f050028;
        public static final int wt_comm_err=0x7f050029;
        public static final int wt_config_cancel=0x7f05002a;
        public static final int wt_config_events=0x7f05002b;
        public static final int wt_connect_server=0x7f05002c;
        public static final int wt_device=0x7f05002d;
        public static final int wt_done=0x7f05002e;
        public static final int wt_event_cmd=0x7f05002f;
        public static final int wt_events_config=0x7f050030;
        public static final int wt_events_key=0x7f050031;
        public static final int wt_fail_key=0x7f050032;
        public static final int wt_first_key=0x7f050033;
        public static final int wt_key_batt=0x7f050034;
        public static final int wt_key_id=0x7f050035;
        public static final int wt_keys_bonded=0x7f050036;
        public static final int wt_lock_cmd=0x7f050037;
        public static final int wt_locks_key=0x7f050038;
        public static final int wt_no_keys=0x7f050039;
        public static final int wt_number_keys=0x7f05003a;
        public static final int wt_pin=0x7f05003b;
        public static final int wt_try_connect=0x7f05003c;
        public static final int wt_verify_config=0x7f05003d;
        public static final int wt_was_configured=0x7f05003e;
        public static final int wt_with_mission=0x7f05003f;
    }
    public static final class menu {
        public static final int menu=0x7f070000;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int configure=0x7f030001;
        public static final int main=0x7f030002;
        public static final int number_input=0x7f030003;
        public static final int settings=0x7f030004;
    }
    public static final class id {
        public static final int about=0x7f080000;
        public static final int account_field=0x7f08000b;
        public static final int account_label=0x7f08000a;
        public static final int address_field=0x7f080009;
        public static final int cancel_button=0x7f08000d;
        public static final int configure_button=0x7f080003;
        public static final int configure_text=0x7f080002;
        public static final int generic_label=0x7f080004;
        public static final int number_cancel_button=0x7f080007;
        public static final int number_field=0x7f080005;
        public static final int number_submit_button=0x7f080006;
        public static final int save_button=0x7f08000c;
        public static final int scroll_view=0x7f080001;
        public static final int server_label=0x7f080008;
        public static final int settings=0x7f08000e;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int dormerex=0x7f020001;
    }
    public static final class color {
        public static final int background_dormerex=0x7f040000;
        public static final int text_foreground_black=0x7f040001;
        public static final int text_foreground_white=0x7f040002;
        public static final int textfield_background_black=0x7f040003;
        public static final int textfield_background_white=0x7f040004;
    }
    public static final class attr {
    }
}
