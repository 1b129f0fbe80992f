/*
 * Declares an empty package-private class with no members.
 */
package jp.co.fenrovex.android.print.ij.render;

class RenderPlaceholder {
}
