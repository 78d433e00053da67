package in.qrkey.webclient;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f050071;
    public static int pos_background=0x7f0503bc;
    public static int qrkey_accent=0x7f0503c5;
    public static int qrkey_amber=0x7f0503c6;
    public static int qrkey_amber_soft=0x7f0503c7;
    public static int qrkey_chip=0x7f0503c8;
    public static int qrkey_danger=0x7f0503c9;
    public static int qrkey_ink=0x7f0503ca;
    public static int qrkey_line=0x7f0503cb;
    public static int qrkey_muted=0x7f0503cc;
    public static int qrkey_ok=0x7f0503cd;
    public static int qrkey_primary=0x7f0503ce;
    public static int qrkey_primary_dark=0x7f0503cf;

    private color() {}
  }

  public static final class drawable {
    public static int ic_add=0x7f07009d;
    public static int ic_back=0x7f07009f;
    public static int ic_battery=0x7f0700a0;
    public static int ic_bell=0x7f0700a1;
    public static int ic_bluetooth=0x7f0700a2;
    public static int ic_cash=0x7f0700a9;
    public static int ic_check=0x7f0700aa;
    public static int ic_chevron_right=0x7f0700ab;
    public static int ic_close=0x7f0700ae;
    public static int ic_delete=0x7f0700af;
    public static int ic_devices=0x7f0700b0;
    public static int ic_edit=0x7f0700b1;
    public static int ic_info=0x7f0700b4;
    public static int ic_lan=0x7f0700b6;
    public static int ic_launcher_foreground=0x7f0700b7;
    public static int ic_launcher_monochrome=0x7f0700b8;
    public static int ic_lock=0x7f0700b9;
    public static int ic_person=0x7f0700c2;
    public static int ic_print=0x7f0700c3;
    public static int ic_refresh=0x7f0700c4;
    public static int ic_settings=0x7f0700c6;
    public static int ic_stat_qrkey=0x7f0700c7;
    public static int ic_usb=0x7f0700c8;
    public static int ic_wifi=0x7f0700c9;
    public static int splash=0x7f070153;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0d0000;
    public static int ic_launcher_round=0x7f0d0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int church_chime=0x7f0f0000;
    public static int class_bell=0x7f0f0001;
    public static int front_desk_bells=0x7f0f0003;
    public static int indian_bell=0x7f0f0004;
    public static int railroad_crossing_bell=0x7f0f0005;

    private raw() {}
  }

  public static final class string {
    public static int app_name=0x7f10001c;
    public static int channel_alerts=0x7f100030;
    public static int channel_alerts_desc=0x7f100031;
    public static int channel_orders=0x7f100032;
    public static int channel_orders_desc=0x7f100033;
    public static int channel_printing=0x7f100034;
    public static int channel_printing_desc=0x7f100035;
    public static int custom_url_scheme=0x7f10004d;
    public static int default_notification_channel_id=0x7f10004e;
    public static int default_web_client_id=0x7f10004f;
    public static int firebase_database_url=0x7f100059;
    public static int gcm_defaultSenderId=0x7f10005a;
    public static int google_api_key=0x7f10005b;
    public static int google_app_id=0x7f10005c;
    public static int google_crash_reporting_api_key=0x7f10005d;
    public static int google_storage_bucket=0x7f10005e;
    public static int package_name=0x7f1000db;
    public static int project_id=0x7f1000e1;
    public static int settings_title=0x7f1000e6;
    public static int shortcut_printers_long=0x7f1000e7;
    public static int shortcut_printers_short=0x7f1000e8;
    public static int shortcut_settings_long=0x7f1000e9;
    public static int shortcut_settings_short=0x7f1000ea;
    public static int shortcut_status_long=0x7f1000eb;
    public static int shortcut_status_short=0x7f1000ec;
    public static int title_activity_main=0x7f1000f0;

    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f11000b;
    public static int AppTheme_Native=0x7f11000c;
    public static int AppTheme_NoActionBar=0x7f11000d;
    public static int AppTheme_NoActionBarLaunch=0x7f11000e;
    public static int AppTheme_Settings=0x7f11000f;

    private style() {}
  }

  public static final class xml {
    public static int config=0x7f130000;
    public static int file_paths=0x7f130001;
    public static int network_security_config=0x7f130008;
    public static int shortcuts=0x7f130009;
    public static int usb_printer_filter=0x7f13000a;

    private xml() {}
  }
}
