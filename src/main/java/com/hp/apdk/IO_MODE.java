/*
 * A class that declares no fields, constructors or methods of its own.
 */
package com.hp.apdk;

public class IO_MODE {
}
