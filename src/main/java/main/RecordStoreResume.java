/*
 * Declares a record store listener type that adds no members.
 */
package main;

import ralrarex.android.io.RecordStoreListener;

public class RecordStoreResume implements RecordStoreListener {
}
