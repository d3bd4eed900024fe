/*
 * An empty final class: it holds no state and cannot be subclassed.
 */
package util;

public final class VecF2D {
}
