package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Plain holder for one int. The field is public, so it can change without set(), and no value is
 * ever checked.
 */
public class CLSSConfigurationDeviceInfo
{
    /*----------------------------------------------------------------------*
     *                              CONSTANT                                *
     *----------------------------------------------------------------------*/
    /**
     * Key for Obtain/Save Preference
     */
    private static final String PREF_CLSSPS_PLI_AGREEMENT = "_clsscr_pli_agreement";

    /*----------------------------------------------------------------------*
     *                            OTHER VARIABLE                            *
     *----------------------------------------------------------------------*/
    /**
     * The value that indicates whether customer participating in PLI program.
     */
    public int pli_agreement;

    /*======================================================================*
     *                               CONSTRUCTOR                             *
     *======================================================================*/
    /**
     * Constructor
     */
    public CLSSConfigurationDeviceInfo()
    {
        // Without this call the field would keep Java's default of 0; init() makes a new object
        // start at 65535 instead.
        init();
    }

    /**
     * Constructor
     *
     * @param agree The value that indicates whether
     *               customer participating in PLI program or not.
     */
    public CLSSConfigurationDeviceInfo(int agree)
    {
        set(agree);
    }


    /*======================================================================*
     *                   PUBLIC METHOD : GENERAL SETTINGS                   *
     *======================================================================*/
    /**
     * Initialize value.
     */
    public void init()
    {
        set(65535);
    }

    /**
     * Set value.
     *
     * @param agreement The value that indicates whether
     *                   customer participating in PLI program or not.
     */
    public void set(int agreement)
    {
        // No range check: any int, including negative values or values above 65535, is stored as
        // given.
        this.pli_agreement = agreement;
    }

}
