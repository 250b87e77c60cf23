package com.torbenix.lss.inhouse;

public final class R {
  // Prevent this class from ever being instantiated.
  private R() {}

  public static final class string {
    // Prevent this class from ever being instantiated.
    private string() {}

      public static int app_name = 2131755071;
      public static int com_google_firebase_crashlytics_mapping_file_id = 2131755083;
      public static int default_web_client_id = 2131755136;
      public static int firebase_database_url = 2131755201;
      public static int game_view_content_description = 2131755207;
      public static int gcm_defaultSenderId = 2131755208;
      public static int google_api_key = 2131755209;
      public static int google_app_id = 2131755210;
      public static int google_crash_reporting_api_key = 2131755211;
      public static int google_storage_bucket = 2131755212;
      public static int project_id = 2131755319;
  }

  public static final class drawable {
    // Prevent this class from ever being instantiated.
    private drawable() {}

      public static int unity_static_splash = 2131231023;
  }

    public static final class mipmap {
        // Prevent this class from ever being instantiated.
        private mipmap() {}
        public static int app_icon = 2131558400;
        public static int app_icon_round = 2131558401;
    }

    public static final class array {
        private array() {
        }

        public static int com_google_firebase_crashlytics_build_ids_arch = 0x7f030000;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7f030001;
        public static int com_google_firebase_crashlytics_build_ids_lib = 0x7f030002;


    }
}
