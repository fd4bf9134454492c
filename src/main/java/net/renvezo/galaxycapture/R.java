package net.renvezo.galaxycapture;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_capture = 0x7f07008d;

    private drawable() {}
  }

  public static final class id {
    public static int license_list = 0x7f0800f9;
    public static int license_search = 0x7f0800fa;
    public static int license_text = 0x7f0800fb;
    public static int settings_tabs = 0x7f0801a4;

    private id() {}
  }

  public static final class string {
    public static int all_apps = 0x7f0e001b;
    public static int app_audio_only = 0x7f0e001d;
    public static int app_audio_only_detail = 0x7f0e001e;
    public static int app_name = 0x7f0e001f;
    public static int app_version = 0x7f0e0020;
    public static int area_app = 0x7f0e0022;
    public static int area_full = 0x7f0e0023;
    public static int area_partial = 0x7f0e0024;
    public static int area_window = 0x7f0e0025;
    public static int audio_every_app = 0x7f0e0026;
    public static int audio_scope = 0x7f0e0027;
    public static int audio_target_only = 0x7f0e0028;
    public static int back_to_recording = 0x7f0e0029;
    public static int change_target = 0x7f0e003c;
    public static int choose_app = 0x7f0e0040;
    public static int choose_target = 0x7f0e0041;
    public static int choose_window = 0x7f0e0042;
    public static int countdown = 0x7f0e0044;
    public static int countdown_detail = 0x7f0e0045;
    public static int custom_audio_detail = 0x7f0e0046;
    public static int custom_back = 0x7f0e0047;
    public static int custom_controls = 0x7f0e0048;
    public static int custom_controls_detail = 0x7f0e0049;
    public static int custom_screenshot_detail = 0x7f0e004a;
    public static int custom_settings_entry = 0x7f0e004b;
    public static int custom_settings_summary = 0x7f0e004c;
    public static int custom_settings_title = 0x7f0e004d;
    public static int custom_video = 0x7f0e004e;
    public static int custom_video_detail = 0x7f0e004f;
    public static int enabled = 0x7f0e0050;
    public static int enabled_detail = 0x7f0e0051;
    public static int exclude_capture_controls = 0x7f0e0054;
    public static int exclude_capture_controls_detail = 0x7f0e0055;
    public static int hide_duplicate_indicator = 0x7f0e005a;
    public static int hide_duplicate_indicator_detail = 0x7f0e005b;
    public static int hide_game_screenshot_toolbar = 0x7f0e005c;
    public static int hide_game_screenshot_toolbar_detail = 0x7f0e005d;
    public static int hide_recording_controls = 0x7f0e005e;
    public static int hide_recording_controls_detail = 0x7f0e005f;
    public static int ignore_half_turns = 0x7f0e0061;
    public static int ignore_half_turns_detail = 0x7f0e0062;
    public static int include_call_audio = 0x7f0e0063;
    public static int include_call_audio_detail = 0x7f0e0064;
    public static int individual_settings = 0x7f0e0065;
    public static int intro = 0x7f0e0066;
    public static int intro_older_screenshots = 0x7f0e0067;
    public static int legal_back = 0x7f0e0069;
    public static int legal_catalog_hint = 0x7f0e006a;
    public static int legal_distribution_notices = 0x7f0e006b;
    public static int legal_license_text = 0x7f0e006c;
    public static int legal_load_error = 0x7f0e006d;
    public static int legal_no_results = 0x7f0e006e;
    public static int legal_notices = 0x7f0e006f;
    public static int legal_reference_only = 0x7f0e0070;
    public static int legal_search = 0x7f0e0071;
    public static int legal_title = 0x7f0e0072;
    public static int license_detail = 0x7f0e0073;
    public static int licenses = 0x7f0e0074;
    public static int loading_targets = 0x7f0e0075;
    public static int master_off = 0x7f0e0089;
    public static int master_on = 0x7f0e008a;
    public static int master_scope_detail = 0x7f0e008b;
    public static int media_recording_volume = 0x7f0e00a7;
    public static int mic_recording_volume = 0x7f0e00a8;
    public static int microphone_only = 0x7f0e00a9;
    public static int module_description = 0x7f0e00aa;
    public static int no_recent_apps = 0x7f0e00f5;
    public static int no_search_results = 0x7f0e00f6;
    public static int no_targets = 0x7f0e00f7;
    public static int not_loaded = 0x7f0e00f8;
    public static int other_apps = 0x7f0e00f9;
    public static int playback_audio_scope = 0x7f0e00ff;
    public static int recent_apps = 0x7f0e0100;
    public static int recording_icon_right = 0x7f0e0101;
    public static int recording_icon_right_detail = 0x7f0e0102;
    public static int recording_volume = 0x7f0e0103;
    public static int recording_volume_detail = 0x7f0e0104;
    public static int refresh = 0x7f0e0105;
    public static int reset_detail = 0x7f0e0106;
    public static int reset_guard = 0x7f0e0107;
    public static int rotation = 0x7f0e0108;
    public static int rotation_detail = 0x7f0e0109;
    public static int samsung_app = 0x7f0e010a;
    public static int samsung_app_detail = 0x7f0e010b;
    public static int samsung_capture_standby = 0x7f0e010c;
    public static int samsung_capture_standby_detail = 0x7f0e010d;
    public static int scope_common_detail = 0x7f0e010e;
    public static int scope_common_title = 0x7f0e010f;
    public static int scope_galaxy_detail = 0x7f0e0110;
    public static int scope_galaxy_title = 0x7f0e0111;
    public static int screenshot_analysis_cpu_limit = 0x7f0e0112;
    public static int screenshot_analysis_cpu_limit_detail = 0x7f0e0113;
    public static int search_apps = 0x7f0e0114;
    public static int search_results = 0x7f0e0116;
    public static int section_audio = 0x7f0e011a;
    public static int section_audio_display = 0x7f0e011b;
    public static int section_capture_controls = 0x7f0e011c;
    public static int section_recording_start = 0x7f0e011d;
    public static int section_screenshot = 0x7f0e011e;
    public static int section_video = 0x7f0e011f;
    public static int secure_recording = 0x7f0e0120;
    public static int secure_recording_detail = 0x7f0e0121;
    public static int secure_screenshot = 0x7f0e0122;
    public static int secure_screenshot_detail = 0x7f0e0123;
    public static int selected_target = 0x7f0e0124;
    public static int single_window = 0x7f0e0127;
    public static int single_window_detail = 0x7f0e0128;
    public static int skip_screenshot_toolbar_analysis = 0x7f0e0129;
    public static int skip_screenshot_toolbar_analysis_detail = 0x7f0e012a;
    public static int speaker_media = 0x7f0e012b;
    public static int speaker_media_detail = 0x7f0e012c;
    public static int start_on_boot = 0x7f0e012d;
    public static int start_on_boot_detail = 0x7f0e012e;
    public static int status = 0x7f0e012f;
    public static int system_screenshot_standby = 0x7f0e0131;
    public static int system_screenshot_standby_detail = 0x7f0e0132;
    public static int tab_about = 0x7f0e0133;
    public static int tab_audio_display = 0x7f0e0134;
    public static int tab_common = 0x7f0e0135;
    public static int tab_galaxy = 0x7f0e0136;
    public static int tab_recording = 0x7f0e0137;
    public static int tab_status = 0x7f0e0138;
    public static int target_unavailable = 0x7f0e0139;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f000b;
    public static int TonalActionTheme = 0x7f0f03f2;

    private style() {}
  }

  public static final class xml {
    public static int locales_config = 0x7f110000;

    private xml() {}
  }
}
