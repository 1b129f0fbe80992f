/*
 * Receives completion of the bridge's asynchronous queries and closes any returned cursor at once,
 * because the result rows are never read.
 */
package nl.zalretor.bridge;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

/**
 * BridgeQueryHandler
 * 
 * Handles de query die naar de provider gaan
 */
public final class BridgeQueryHandler extends AsyncQueryHandler {
	public BridgeQueryHandler(ContentResolver cr) {
		super(cr);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		super.onQueryComplete(token, cookie, cursor);
		// A query can complete with a null cursor, so the cursor is closed only when one is
		// present.
		if (cursor != null) {
			cursor.close();
		}
	}
}
