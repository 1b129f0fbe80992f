/*
 * Holds a table of named int constants with fixed values. Each is a static final int set from a
 * literal, so callers receive the number copied in at compile time and see an edit only once they
 * are recompiled.
 */
package nl.elrerex.license;

/**
 * All forty-five values are distinct and lie between 2131230726 and 2131230913, so any subset can
 * serve as case labels in one switch.
 */
public final class ViewIds {
  public static final int async = 2131230750;

  public static final int blocking = 2131230752;

  public static final int forever = 2131230802;

  public static final int chronometer = 2131230774;

  public static final int action_divider = 2131230736;

  public static final int action_image = 2131230737;

  public static final int action_text = 2131230743;

  public static final int end_padder = 2131230792;

  public static final int icon = 2131230806;

  public static final int media_actions = 2131230835;

  /**
   * This welcomeMessage is 2131230913, while StringRes.welcomeMessage is 2131558668, so the two
   * are not interchangeable despite the shared name.
   */
  public static final int welcomeMessage = 2131230913;

  public static final int text2 = 2131230896;

  public static final int time = 2131230901;

  public static final int text = 2131230895;

  public static final int title = 2131230902;

  /**
   * cancel_action here is not the same constant as StringRes.cancel; they belong to separate
   * tables with different numbers.
   */
  public static final int cancel_action = 2131230769;

  public static final int right_icon = 2131230856;

  public static final int left = 2131230825;

  public static final int end = 2131230791;

  public static final int tag_transition_group = 2131230892;

  public static final int none = 2131230840;

  public static final int normal = 2131230841;

  public static final int bottom = 2131230753;

  public static final int top = 2131230905;

  public static final int notification_background = 2131230842;

  public static final int start = 2131230887;

  public static final int icon_group = 2131230808;

  public static final int tag_unhandled_key_event_manager = 2131230893;

  public static final int tag_unhandled_key_listeners = 2131230894;

  public static final int codeLabel = 2131230778;

  public static final int right_side = 2131230857;

  public static final int codeEdit = 2131230777;

  public static final int actions = 2131230744;

  public static final int status_bar_latest_event_content = 2131230888;

  public static final int emailLabel = 2131230790;

  public static final int action_container = 2131230734;

  public static final int info = 2131230813;

  public static final int line3 = 2131230827;

  public static final int line1 = 2131230826;

  public static final int italic = 2131230814;

  public static final int emailEdit = 2131230789;

  public static final int notification_main_column_container = 2131230844;

  public static final int right = 2131230855;

  public static final int notification_main_column = 2131230843;

  /**
   * Declaration order is not numeric order: this last entry holds the smallest value in the class.
   */
  public static final int action0 = 2131230726;
}
