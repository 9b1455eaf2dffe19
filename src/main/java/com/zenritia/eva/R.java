package com.zenritia.eva;

public final class R {
  private R() {}

  public static final class font {
    public static int inter = 2131099648;

    private font() {}
  }

  public static final class raw {
    public static int assist_close = 2131361792;
    public static int assist_error = 2131361793;
    public static int assist_heard = 2131361794;
    public static int assist_listen = 2131361795;
    public static int assist_open = 2131361796;

    private raw() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 2131427360;
    public static int google_api_key = 2131427361;
    public static int google_app_id = 2131427362;
    public static int google_crash_reporting_api_key = 2131427363;
    public static int google_storage_bucket = 2131427364;
    public static int project_id = 2131427427;

    private string() {}
  }

  public static final class style {
    public static int Theme_Eva = 2131492872;
    public static int Theme_Eva_Assist = 2131492873;

    private style() {}
  }

  public static final class xml {
    public static int doc_paths = 2131623936;
    public static int nyla_interaction = 2131623937;
    public static int nyla_recognition = 2131623938;

    private xml() {}
  }
}
