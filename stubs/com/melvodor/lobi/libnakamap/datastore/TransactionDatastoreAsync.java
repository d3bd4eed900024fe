// Stand-in for the Lobi SDK's asynchronous transaction datastore: writes on the datastore's own
// thread, in the order asked, then runs the given callback (which may be null).
package com.melvodor.lobi.libnakamap.datastore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TransactionDatastoreAsync {

    private static final ExecutorService sWriter = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "lobi-datastore");
        thread.setDaemon(true);
        return thread;
    });

    private TransactionDatastoreAsync() {
    }

    public static void deleteUserContact(final String myUid, final String uid, final Runnable done) {
        run(() -> TransactionDatastore.deleteUserContact(myUid, uid), done);
    }

    static void run(final Runnable write, final Runnable done) {
        sWriter.execute(() -> {
            write.run();
            if (done != null) {
                done.run();
            }
        });
    }
}
