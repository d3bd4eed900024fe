package system.billing.ui;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

import system.billing.util.IabException;
import system.billing.util.IabHelper;
import system.billing.util.IabResult;
import system.billing.util.Purchase;

/**
 * Base of the shop: the product catalogue, the queue of tasks that hand over what was bought in
 * the store or given by a shop code, and the Google Play purchase flow (IabHelper). Singleton; the
 * subclass creates the shared instance in its own getInstance.
 *
 * <p>Item flags (catalogue text, character i is bit i: "1100" = 0x03): 0x01 consumable (bought
 * again and again, consumed in the store once handed over), 0x02 bought with real money, 0x08
 * handed over but not yet consumed in the store (saved with the item). Item status: 0 on sale,
 * 1 owned, which the shop shows as sold out.</p>
 *
 * <p>Task types: 0 hands an item over (with the report screen when showForm is set), 1 restores
 * the ownership of an item quietly (applyAd).</p>
 */
public abstract class BillingManager {

    /** Request code of the purchase screen; RalrarexService routes its result here. */
    public static final int REQUEST_CODE = 10001;

    public static final int FLAG_CONSUMABLE = 0x01;
    public static final int FLAG_PAID = 0x02;
    public static final int FLAG_DELIVERED = 0x08;

    protected static BillingManager instance;

    /** Licence key the store signs purchases with. */
    protected SecureString publicKey = new SecureString("");

    /** Catalogue indexed by item id; ids without an item are null. */
    private BillingItem[] items = new BillingItem[0];
    /** Catalogue in the order it was given, without gaps. */
    private final Vector<BillingItem> itemList = new Vector<BillingItem>();
    private final Vector<ApplyTask> tasks = new Vector<ApplyTask>();
    private final Vector<PurchaseRecord> records = new Vector<PurchaseRecord>();

    private IabHelper helper;
    private CountDownLatch setupLatch;
    private IabResult setupResult;
    private volatile boolean setupDone;
    private volatile boolean enabled;
    private volatile boolean cancelled;

    protected BillingManager() {
    }

    public static BillingManager getInstance() {
        return instance;
    }

    //==========================================================================
    // Catalogue

    /**
     * Builds the catalogue from rows {id, flags, name (the store's product id), title,
     * description, priority, subtitle}.
     */
    protected final void setProducts(String[][] rows) {
        int size = 0;
        for (int i = 0; i < rows.length; i++) {
            size = Math.max(size, Integer.parseInt(rows[i][0]) + 1);
        }
        BillingItem[] table = new BillingItem[size];
        itemList.removeAllElements();
        for (int i = 0; i < rows.length; i++) {
            String[] row = rows[i];
            int flags = 0;
            for (int bit = 0; bit < row[1].length(); bit++) {
                if (row[1].charAt(bit) == '1') {
                    flags |= 1 << bit;
                }
            }
            BillingItem item = new BillingItem(Integer.parseInt(row[0]), flags, row[2], row[3],
                    row[4], Integer.parseInt(row[5]), row[6]);
            table[item.getId()] = item;
            itemList.addElement(item);
        }
        items = table;
    }

    /** Catalogue indexed by item id, with null where no item has that id. */
    public final BillingItem[] getItems() {
        return items;
    }

    /** Every catalogue item, in catalogue order. */
    public final Vector<BillingItem> getItemList() {
        return itemList;
    }

    private BillingItem findItem(String sku) {
        for (int i = 0; i < itemList.size(); i++) {
            BillingItem item = itemList.elementAt(i);
            if (item.getName().equals(sku)) {
                return item;
            }
        }
        return null;
    }

    //==========================================================================
    // Handing over

    /** Hands one queued task to the player; true when it was taken. */
    public abstract boolean apply(ApplyTask task);

    /**
     * Completes a type 0 task: the item becomes owned (not consumable) or its store purchase is
     * consumed (consumable), the purchase is recorded, the task leaves the queue and the state is
     * saved. Category "ad" goes on to applyAd.
     */
    public void grant(ApplyTask task) {
        if (SecureString.stringOf(task.category).equals("ad")) {
            applyAd(task);
            return;
        }
        BillingItem item = task.item;
        if (item != null) {
            item.sold = true;
            record(item);
            if (item.hasFlag(FLAG_CONSUMABLE)) {
                if (item.getPurchase() != null) {
                    item.flags = new SecureInt(item.flags.getInt() | FLAG_DELIVERED);
                    consumeLater(item);
                }
            } else {
                item.setStatus(1);
            }
        }
        finish(task);
    }

    /**
     * Completes a type 1 task, or an "ad" task: the catalogue item of the task (or the first of its
     * category) becomes owned when the task's quantity is the item's own level ("ad_off" on the
     * item "ad_off_case0"), and on sale again otherwise ("ad_on").
     */
    public void applyAd(ApplyTask task) {
        BillingItem item = task.item;
        if (item == null) {
            String category = SecureString.stringOf(task.category);
            for (int i = 0; i < itemList.size() && item == null; i++) {
                if (itemList.elementAt(i).getCategory().equals(category)) {
                    item = itemList.elementAt(i);
                }
            }
        }
        if (item != null) {
            boolean owned = (item.getLevel() == task.quantity.getInt());
            item.setStatus(owned ? 1 : 0);
            item.sold = owned;
            if (owned && task.type == 0) {
                record(item);
            }
        }
        finish(task);
    }

    /** True while the store connection is up. */
    public boolean isPurchaseAllowed() {
        return setupDone;
    }

    /** Queues a task unless the same one is already queued. */
    public final void addTask(ApplyTask task) {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.elementAt(i).matches(task)) {
                    return;
                }
            }
            tasks.addElement(task);
        }
    }

    /**
     * Hands every queued task that is not already on its way to apply, oldest first; with save,
     * the queue is saved first so nothing is lost if the game stops before the player confirms.
     */
    public final void commit(boolean save) {
        if (save) {
            save();
        }
        ApplyTask[] queued;
        synchronized (tasks) {
            queued = tasks.toArray(new ApplyTask[tasks.size()]);
        }
        for (int i = 0; i < queued.length; i++) {
            if (!queued[i].pending) {
                queued[i].pending = true;
                apply(queued[i]);
            }
        }
    }

    public final boolean hasPendingTask() {
        return !tasks.isEmpty();
    }

    /** True while something bought (or given by a code) waits in the queue for the player. */
    public final boolean hasPendingPurchase() {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.elementAt(i).isPurchase()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void finish(ApplyTask task) {
        tasks.removeElement(task);
        save();
    }

    private void record(BillingItem item) {
        Purchase purchase = item.getPurchase();
        if (purchase != null) {
            records.addElement(new PurchaseRecord(purchase.getSku(), purchase.getOrderId(),
                    purchase.getPurchaseTime()));
        }
    }

    private static void save() {
        RalrarexBase service = RalrarexBase.getInstance();
        if (service != null) {
            try {
                service.save();
            } catch (Exception e) {
            }
        }
    }

    //==========================================================================
    // Store

    /** True once connecting to the store is allowed (setEnabled). */
    public final boolean isReady() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Connects to the store. With wait, blocks until set-up has ended and throws if it failed (the
     * next call tries again).
     */
    public final void start(boolean wait) throws IabException {
        CountDownLatch latch;
        synchronized (this) {
            if (setupDone) {
                return;
            }
            if (helper == null) {
                final CountDownLatch done = new CountDownLatch(1);
                setupLatch = done;
                setupResult = null;
                helper = new IabHelper(IApplication.getInstance(), SecureString.stringOf(publicKey));
                helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        setupResult = result;
                        setupDone = result.isSuccess();
                        done.countDown();
                    }
                });
            }
            latch = setupLatch;
        }
        if (!wait) {
            return;
        }
        await(latch);
        synchronized (this) {
            if (!setupDone) {
                IabResult result = setupResult;
                if (helper != null) {
                    helper.dispose();
                    helper = null;
                }
                throw new IabException(result);
            }
        }
    }

    /**
     * Asks the store what the player owns and pins each purchase on its catalogue item; the others
     * get none. Returns the items owned.
     */
    private Vector<BillingItem> queryOwned() throws IabException {
        start(true);
        Vector<BillingItem> owned = new Vector<BillingItem>();
        for (int i = 0; i < itemList.size(); i++) {
            itemList.elementAt(i).setPurchase(null);
        }
        String[] types = { IabHelper.ITEM_TYPE_INAPP, IabHelper.ITEM_TYPE_SUBS };
        for (int t = 0; t < types.length; t++) {
            for (Purchase purchase : helper.queryPurchases(types[t])) {
                BillingItem item = findItem(purchase.getSku());
                if (item != null) {
                    item.setPurchase(purchase);
                    owned.addElement(item);
                }
            }
        }
        return owned;
    }

    /** Fetches the player's store purchases and marks every item as offered by the store. */
    public final void loadItems() throws IabException {
        queryOwned();
        for (int i = 0; i < itemList.size(); i++) {
            itemList.elementAt(i).setAvailable(true);
        }
    }

    /**
     * Queues what the player owns in the store and has not got in the game: a consumable not yet
     * handed over, or an owned item this game data does not know of. A consumable already handed
     * over is only consumed. With save, the queue is saved.
     */
    public final void restore(boolean save) throws IabException {
        Vector<BillingItem> owned = queryOwned();
        for (int i = 0; i < owned.size(); i++) {
            takeOwned(owned.elementAt(i), false);
        }
        if (save) {
            save();
        }
    }

    /** restore, then, with deliver, hands the queue over at once. */
    public final void sync(boolean deliver) throws IabException {
        restore(true);
        if (deliver) {
            commit(false);
        }
    }

    /** Called after every server request: hands over what waits, while the store is connected. */
    public final void refresh() {
        if (setupDone && hasPendingTask()) {
            commit(false);
        }
    }

    private void takeOwned(BillingItem item, boolean bought) throws IabException {
        if (item.hasFlag(FLAG_CONSUMABLE)) {
            if (item.hasFlag(FLAG_DELIVERED)) {
                consumeNow(item);
            } else {
                addTask(new ApplyTask(item, 0, true));
            }
        } else if (item.getStatus() == 0) {
            addTask(bought ? new ApplyTask(item, 0, true) : new ApplyTask(item, 1, false));
        }
    }

    /**
     * Buys an item in the store and blocks until the store screen ends, then hands it over. If
     * something bought earlier still waits, or the store still holds this item, that is handed
     * over instead. A failed or cancelled purchase throws; wasCancelled tells the cancel apart.
     */
    public final void apply(BillingItem item) throws IabException {
        cancelled = false;
        if (item.getPurchase() == null && !hasPendingPurchase()) {
            start(true);
            item.setPurchase(purchase(item));
        }
        if (item.getPurchase() != null) {
            takeOwned(item, true);
        }
        commit(true);
    }

    private Purchase purchase(BillingItem item) throws IabException {
        final CountDownLatch done = new CountDownLatch(1);
        final IabResult[] result = new IabResult[1];
        final Purchase[] bought = new Purchase[1];
        String type = item.getCategory().equals("subscription")
                ? IabHelper.ITEM_TYPE_SUBS : IabHelper.ITEM_TYPE_INAPP;
        helper.launchPurchaseFlow(IApplication.getInstance(), item.getName(), type, REQUEST_CODE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult r, Purchase p) {
                        result[0] = r;
                        bought[0] = p;
                        done.countDown();
                    }
                }, "");
        await(done);
        if (result[0].isFailure() || bought[0] == null) {
            int response = result[0].getResponse();
            cancelled = (response == IabHelper.IABHELPER_USER_CANCELLED)
                    || (response == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
            throw new IabException(result[0]);
        }
        return bought[0];
    }

    /** True when the last purchase ended because the player cancelled it. */
    public final boolean wasCancelled() {
        return cancelled;
    }

    /** Passes the purchase screen's result on to the store helper; true when it was taken. */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        IabHelper current = helper;
        return (current != null) && current.handleActivityResult(requestCode, resultCode, data);
    }

    private void consumeNow(BillingItem item) throws IabException {
        helper.consume(item.getPurchase());
        consumed(item);
    }

    /** Consumes in the background; on failure the flag stays and the next restore consumes it. */
    private void consumeLater(final BillingItem item) {
        IabHelper current = helper;
        if (current == null || !setupDone) {
            return;
        }
        try {
            current.consumeAsync(item.getPurchase(), new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(IabResult result) {
                    if (result.isSuccess()) {
                        consumed(item);
                        save();
                    }
                }
            });
        } catch (IllegalStateException busy) {
            // Another store operation is running.
        }
    }

    private static void consumed(BillingItem item) {
        item.setPurchase(null);
        item.flags = new SecureInt(BitUtil.clearBits(item.flags.getInt(), FLAG_DELIVERED));
    }

    /** Ends the store connection; start connects again. */
    public final void release() {
        synchronized (this) {
            if (helper != null) {
                helper.dispose();
                helper = null;
            }
            setupDone = false;
        }
    }

    /** Clears the purchase history and the last outcome (the block serializeExtra saves). */
    public final void reset() {
        records.removeAllElements();
        cancelled = false;
    }

    /** Store purchases handed over so far (PurchaseRecord). */
    public final Vector<PurchaseRecord> getRecords() {
        return records;
    }

    private static void await(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    //==========================================================================
    // Save data

    /**
     * Reads what serialize wrote: int n, n x (int id, item state), int m, m x task. Empty data
     * leaves everything as it is.
     */
    public void load(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            int count = StreamUtil.readInt(in);
            for (int i = 0; i < count; i++) {
                int id = StreamUtil.readInt(in);
                BillingItem item = (id >= 0 && id < items.length) ? items[id] : null;
                if (item == null) {
                    // An item no longer in the catalogue: read past its state.
                    item = new BillingItem(id, 0, null, "", "", 0, "");
                }
                item.readFrom(in);
            }
            Vector<ApplyTask> loaded = new Vector<ApplyTask>();
            count = StreamUtil.readInt(in);
            for (int i = 0; i < count; i++) {
                ApplyTask task = new ApplyTask();
                task.readFrom(in);
                if (task.hasTarget()) {
                    loaded.addElement(task);
                }
            }
            synchronized (tasks) {
                tasks.removeAllElements();
                tasks.addAll(loaded);
            }
        } finally {
            in.close();
        }
    }

    /** Item states (BillingItem.writeTo, each after its id) and the queued tasks. */
    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            StreamUtil.writeInt(out, itemList.size());
            for (int i = 0; i < itemList.size(); i++) {
                BillingItem item = itemList.elementAt(i);
                StreamUtil.writeInt(out, item.getId());
                item.writeTo(out);
            }
            ApplyTask[] queued;
            synchronized (tasks) {
                queued = tasks.toArray(new ApplyTask[tasks.size()]);
            }
            StreamUtil.writeInt(out, queued.length);
            for (int i = 0; i < queued.length; i++) {
                queued[i].writeTo(out);
            }
            return out.toByteArray();
        } finally {
            out.close();
        }
    }

    /** The purchase history: int n, n x PurchaseRecord. */
    public final byte[] serializeExtra() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            PurchaseRecord[] list = records.toArray(new PurchaseRecord[records.size()]);
            StreamUtil.writeInt(out, list.length);
            for (int i = 0; i < list.length; i++) {
                list[i].writeTo(out);
            }
            return out.toByteArray();
        } finally {
            out.close();
        }
    }

    /** Reads what serializeExtra wrote; empty data leaves the history as it is. */
    public final void restoreState(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            int count = StreamUtil.readInt(in);
            Vector<PurchaseRecord> loaded = new Vector<PurchaseRecord>();
            for (int i = 0; i < count; i++) {
                PurchaseRecord record = new PurchaseRecord();
                record.readFrom(in);
                loaded.addElement(record);
            }
            records.removeAllElements();
            records.addAll(loaded);
        } finally {
            in.close();
        }
    }
}
