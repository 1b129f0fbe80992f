package com.hp.apdk;

/**
 * Base of the row compressors. Rows are sent unencoded (PCL compression method 0), so the
 * encoder creates none.
 */
public abstract class Compressor {
}
