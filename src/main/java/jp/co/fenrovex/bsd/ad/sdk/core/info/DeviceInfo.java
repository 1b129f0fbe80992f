/*
 * Base for device records: a public label and status, plus a private type set at construction.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.info;

/**
 * Device information.
 *
 */

public abstract class DeviceInfo {
	public String label;
	public int status;
	
	private int type;

	public DeviceInfo(int type) {
		this.type = type;
	}
}
