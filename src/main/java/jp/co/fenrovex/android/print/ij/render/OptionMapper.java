package jp.co.fenrovex.android.print.ij.render;

import android.annotation.SuppressLint;

import java.util.Map;

/**
 * Translates option ids: map turns the printer's id into the CanonPrintParams value and unmap
 * turns it back. Any id without a mapping gives 0xffff (65535).
 */
@SuppressLint("UseSparseArrays")
public class OptionMapper {
	private static final Map paperSizeMap = new PaperSizeTable();
	private static final Map mediaTypeMap = new MediaTypeTable();

	/**
	 * For example, mapPaperSize(2) returns 19, and mapPaperSize(20) returns 0xffff.
	 */
	public static int mapPaperSize(int id) {
		if(paperSizeMap.containsKey(id))
			return (int) paperSizeMap.get(id);
		else
			return 0xffff;
	}

	/**
	 * Reverse lookup by linear scan; for example, unmapPaperSize(19) returns 2. The values in both
	 * tables are unique, so the result does not depend on HashMap order.
	 */
	public static int unmapPaperSize(int id) {
		for(Object mKey : paperSizeMap.keySet())
			if(paperSizeMap.get(mKey).equals(id))
				return (int) mKey;

		return 0xffff;
	}

	public static int mapMediaType(int id) {
		if(mediaTypeMap.containsKey(id))
			return (int) mediaTypeMap.get(id);
		else
			return 0xffff;
	}

	public static int unmapMediaType(int id) {
		for(Object mKey : mediaTypeMap.keySet())
			if(mediaTypeMap.get(mKey).equals(id))
				return (int) mKey;

		return 0xffff;
	}

	/**
	 * This method and the colour and duplex methods below return accepted ids unchanged and 0xffff
	 * for every other id.
	 */
	public static int mapBorderType(int id) {
		switch(id) {
			case 1:
				return 1;
			case 2:
				return 2;
			default:
				return 0xffff;
		}
	}

	public static int unmapBorderType(int id) {
		switch(id) {
			case 1:
				return 1;
			case 2:
				return 2;
			default:
				return 0xffff;
		}
	}

	public static int mapColorMode(int id) {
		switch(id) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			default:
				return 0xffff;
		}
	}

	public static int unmapColorMode(int id) {
		switch(id) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			default:
				return 0xffff;
		}
	}

	/**
	 * Id 2 is not accepted here or in unmapDuplexMode, so it gives 0xffff.
	 */
	public static int mapDuplexMode(int id) {
		switch(id) {
			case 1:
				return 1;
			case 3:
				return 3;
			case 4:
				return 4;
			default:
				return 0xffff;
		}
	}

	public static int unmapDuplexMode(int id) {
		switch(id) {
			case 1:
				return 1;
			case 3:
				return 3;
			case 4:
				return 4;
			default:
				return 0xffff;
		}
	}
}
