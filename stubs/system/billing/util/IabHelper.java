// Stand-in for the Google Play In-app Billing v3 helper (IabHelper): there is no store to bind, so it
// answers "unpaid": nothing is owned, and a purchase flow ends cancelled. Only a test's own call
// (addOwnedPurchase) puts a purchase into the player's store account.
package system.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** The player's store account: purchases owned and not consumed. */
    private static final List<Purchase> owned = new ArrayList<Purchase>();

    boolean disposed;
    private boolean setupDone;
    private boolean asyncInProgress;
    private String asyncOperation = "";
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook: the store account now owns this purchase (as if bought and not yet consumed). */
    public static void addOwnedPurchase(Purchase purchase) {
        synchronized (owned) {
            owned.add(purchase);
        }
    }

    /** Test hook: empties the store account. */
    public static void clearOwnedPurchases() {
        synchronized (owned) {
            owned.clear();
        }
    }

    /** Nothing to bind: set-up succeeds and is reported at once on the caller's thread. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        setupDone = true;
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    /** The owned purchases of one item type (ITEM_TYPE_INAPP or ITEM_TYPE_SUBS). */
    public List<Purchase> queryPurchases(String itemType) throws IabException {
        checkSetupDone("queryPurchases");
        List<Purchase> result = new ArrayList<Purchase>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getItemType().equals(itemType)) {
                    result.add(purchase);
                }
            }
        }
        return result;
    }

    /**
     * Starts a purchase. No store screen exists here: the flow ends at once as the player's cancel,
     * reported to the listener on the caller's thread, and no result is left for
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        finishPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
    }

    /**
     * Hands an activity result to the purchase flow waiting for it; false when none waits. A flow
     * here ends inside launchPurchaseFlow, so a result never finds one; if one waited, any result
     * would end it cancelled, since the store screen never answers "bought".
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        finishPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        return true;
    }

    private void finishPurchase(IabResult result, Purchase purchase) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /** Consumes one owned purchase, so its item can be bought again. */
    public void consume(Purchase purchase) throws IabException {
        checkSetupDone("consume");
        synchronized (owned) {
            if (!owned.remove(purchase)) {
                throw new IabException(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                        "Error consuming sku " + purchase.getSku());
            }
        }
    }

    /** Consumes on a worker thread; the listener runs on the main thread afterwards. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        new Thread(new ConsumeTask(this, purchases, listener, new Handler(Looper.getMainLooper()))).start();
    }

    /** Ends the async operation in progress (ConsumeTask calls it when done). */
    void endAsyncOperation() {
        flagEndAsync();
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
        purchaseListener = null;
    }

    private void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation(" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    private void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    static String getResponseDesc(int code) {
        switch (code) {
        case BILLING_RESPONSE_RESULT_OK:
            return "0:OK";
        case BILLING_RESPONSE_RESULT_USER_CANCELED:
            return "1:User Canceled";
        case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
            return "8:Item not owned";
        case IABHELPER_USER_CANCELLED:
            return "-1005:User cancelled";
        default:
            return code + ":Unknown";
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** One result only (this tree's helper drops the purchase argument). */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(IabResult result);
    }

    /** No arguments (this tree's helper passes no lists). */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished();
    }
}
