// Stand-in for the Google Play In-app Billing v3 helper's Purchase: one owned item of the player's
// store account. Only a test makes one (and hands it to IabHelper.addOwnedPurchase).
package system.billing.util;

public class Purchase {

    private final String itemType;
    private final String sku;
    private final String orderId;
    private final long purchaseTime;

    /**
     * @param itemType     IabHelper.ITEM_TYPE_INAPP or IabHelper.ITEM_TYPE_SUBS
     * @param sku          the product id, as the catalogue names it (e.g. "coin_10_case0")
     * @param orderId      the store's order number
     * @param purchaseTime milliseconds since the epoch
     */
    public Purchase(String itemType, String sku, String orderId, long purchaseTime) {
        this.itemType = itemType;
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + sku + "," + orderId + "," + purchaseTime;
    }
}
