/*
 * Immutable pairing of a device status with a support code, handed to status callers. Two
 * instances are equal only when both the status constant and the support code text match.
 */
package jp.co.fenrovex.android.print.ij.sdk;

public final class CanonPrinterStatus {

	/**
	 * 現在の端末状態<br>
	 */
	private CanonPrintDevice.DeviceStatus status;

	/**
	 * エラー時のエラーコード
	 */
	private String supportCode = "";

	/**
	 * Sdkライブラリでエラーが発生した場合のエラー<br>
	 */
	public static final String ERROR_LIBRARY = "ERROR_LIBRARY";

	/**
	 * コンストラクタ。<br>
	 */
	protected CanonPrinterStatus(
			CanonPrintDevice.DeviceStatus status, String supportCode) {
		this.status      = status;
		this.supportCode = supportCode;
	}

	/**
	 * 現在の端末状態取得処理。<br>
	 * @return               現在の端末状態
	 */
	public final CanonPrintDevice.DeviceStatus getStatus() {
		return this.status;
	}

	/**
	 * エラー時のエラーコード取得処理。<br>
	 * @return               エラー時のエラーコード
	 */
	public final String getSupportCode() {
		return this.supportCode;
	}

	/*
	 * (非 Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object targetObject) {
		boolean result = false;
		if(targetObject instanceof CanonPrinterStatus) {
			CanonPrinterStatus target = (CanonPrinterStatus) targetObject;
			// Status uses reference comparison, which suits enum constants. Support codes are
			// compared by content.
			if (target.status == this.status &&
				target.supportCode.equals(this.supportCode)) {
				result = true;
			}
		}
		return result;
	}
}
