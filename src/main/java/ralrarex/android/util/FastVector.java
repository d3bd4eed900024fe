/*
 * Adds nothing to Vector; every behaviour is java.util.Vector's own.
 */
package ralrarex.android.util;

import java.util.Vector;

public class FastVector<T> extends Vector<T> {
}
