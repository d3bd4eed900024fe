// Stand-in for the Lobi SDK's asynchronous account datastore: writes on the datastore's own thread,
// in the order asked, then runs the given callback (which may be null).
package com.melvodor.lobi.libnakamap.datastore;

public final class AccountDatastoreAsync {

    private AccountDatastoreAsync() {
    }

    public static void setKKValue(final String key1, final String key2, final long value, final Runnable done) {
        TransactionDatastoreAsync.run(() -> AccountDatastore.setKKValue(key1, key2, value), done);
    }
}
