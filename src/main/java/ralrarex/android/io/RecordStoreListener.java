/*
 * Declares no members and so serves only as a marker type.
 */
package ralrarex.android.io;

public interface RecordStoreListener {
}
