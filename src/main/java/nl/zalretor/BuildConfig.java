package nl.zalretor;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "nl.zalretor";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "activator";
	public static final int VERSION_CODE = 61307;
	public static final String VERSION_NAME = "6.13.7";
	public static final String BUILD_DATE = "0506-1627";

	/* flavors boolean fields */
	public static final boolean ENABLE_ACTIVATOR = true;
	public static final boolean DEBUG_ACTIVATOR = false;
}
