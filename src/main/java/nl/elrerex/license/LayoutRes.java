/*
 * Holds a table of named int constants with fixed values. Each is a static final int set from a
 * literal, so it is a compile-time constant that the Java compiler copies into any caller;
 * changing a value takes effect in a caller only once that caller is recompiled.
 */
package nl.elrerex.license;

/**
 * Final, with no fields beyond the constants, so it carries no state. Each of the eighteen names
 * has a distinct value, so they can share one switch statement without duplicate case labels.
 */
public final class LayoutRes {
  /**
   * Declaration order does not follow numeric order; moving lines changes nothing.
   */
  public static final int notification_template_big_media = 2131361832;

  public static final int notification_template_big_media_custom = 2131361833;

  public static final int notification_template_big_media_narrow = 2131361834;

  public static final int notification_template_big_media_narrow_custom = 2131361835;

  public static final int activity_transparent = 2131361822;

  public static final int dialog_activate = 2131361824;

  public static final int notification_action = 2131361828;

  public static final int notification_action_tombstone = 2131361829;

  public static final int notification_media_action = 2131361830;

  public static final int notification_media_cancel_action = 2131361831;

  public static final int notification_template_custom_big = 2131361836;

  public static final int notification_template_icon_group = 2131361837;

  public static final int notification_template_part_chronometer = 2131361841;

  public static final int notification_template_part_time = 2131361842;

  public static final int activity_activation = 2131361821;

  public static final int notification_template_lines_media = 2131361838;

  public static final int notification_template_media = 2131361839;

  public static final int notification_template_media_custom = 2131361840;
}
