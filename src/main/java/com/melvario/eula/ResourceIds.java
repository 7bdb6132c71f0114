/*
 * Maps names to Android string resource ids as int constants. Eula passes them to getString,
 * Toast.makeText and the dialog buttons. Each value must equal the id in the built app's
 * resources; a stale value resolves to another string or to none.
 */
package com.melvario.eula;

/**
 * String resource ids used by this package.
 */
public final class ResourceIds {
  public static final int app_name = 2131165207;
  public static final int dial_yes = 2131165234;
  public static final int dial_no = 2131165233;
  public static final int license_error_message = 2131165248;
  public static final int license_error_title = 2131165249;
  public static final int admob;
  public static final int dial_eula_agree;
  public static final int dial_eula_disagree;
  public static final int host_file_location;
  public static final int toast_host_file;
  public static final int toast_update_paid_plug_in;

  static {
    admob = 2131165206;
    dial_eula_agree = 2131165231;
    dial_eula_disagree = 2131165232;
    host_file_location = 2131165242;
    toast_host_file = 2131165279;
    toast_update_paid_plug_in = 2131165280;
  }
}
