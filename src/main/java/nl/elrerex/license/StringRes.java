/*
 * Holds a table of named int constants with fixed values; each is a compile-time constant copied
 * into callers, so an edit reaches a caller only after it is recompiled. All twenty-six values are
 * distinct.
 */
package nl.elrerex.license;

public final class StringRes {
  public static final int status_bar_notification_info_overflow = 2131558635;

  /**
   * Names in this class can match names in other constant tables while holding different numbers:
   * welcomeMessage here is 2131558668, but ViewIds.welcomeMessage is 2131230913.
   */
  public static final int enterYourCode = 2131558503;

  public static final int congratulations = 2131558473;

  public static final int userid_not_found = 2131558663;

  public static final int enterYourEmail = 2131558504;

  public static final int no_activation_available = 2131558541;

  public static final int activation = 2131558441;

  public static final int network_unavailable = 2131558540;

  public static final int activate = 2131558440;

  public static final int wrong_activation_code = 2131558669;

  public static final int app_successfully_activated = 2131558448;

  public static final int activation_required = 2131558445;

  public static final int unrecognized_error = 2131558660;

  public static final int later = 2131558534;

  public static final int cancel = 2131558455;

  public static final int welcomeMessage = 2131558668;

  public static final int error = 2131558505;

  public static final int demo = 2131558493;

  public static final int invalid_email_address = 2131558531;

  public static final int activation_error = 2131558443;

  public static final int activation_expired = 2131558444;

  public static final int wrong_app_name = 2131558670;

  public static final int activation_check_failed = 2131558442;

  public static final int backend_not_responding = 2131558449;

  public static final int alert_network_required = 2131558446;

  /**
   * The class qualifier decides which number a caller gets, so a wrong import or qualifier
   * compiles cleanly and yields the wrong value.
   */
  public static final int ok = 2131558543;
}
