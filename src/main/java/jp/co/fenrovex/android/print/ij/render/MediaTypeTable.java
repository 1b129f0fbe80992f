package jp.co.fenrovex.android.print.ij.render;

import java.util.HashMap;

/**
 * Maps media type ids to codes. Key 8 maps to 15, and key 17 is absent.
 */
final class MediaTypeTable extends HashMap {
	MediaTypeTable() {
		this.put(1, 1);
		this.put(2, 2);
		this.put(3, 3);
		this.put(4, 4);
		this.put(5, 5);
		this.put(6, 6);
		this.put(7, 7);
		this.put(8, 15);
		this.put(9, 8);
		this.put(10, 9);
		this.put(11, 10);
		this.put(12, 11);
		this.put(13, 12);
		this.put(14, 13);
		this.put(15, 14);
		this.put(16, 16);
		this.put(18, 17);
	}
}
