package jp.co.fenrovex.android.genie;

import java.nio.ByteBuffer;

/**
 * Told of each step of a render: 0x10 start, 0x20 page start, 0x30 page image, 0x40 done, and the
 * error codes 0xE0000000 and 0xF0000000. A false answer stops the render.
 */
public interface NotifyCallback {
    Boolean renderNotifyCallback(int msg, int total, int current, ByteBuffer buffer, Object userData);
}
