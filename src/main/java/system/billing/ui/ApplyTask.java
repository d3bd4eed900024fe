/*
 * Describes one billing action to apply: either a catalogue item or a raw text string. From it,
 * the class derives the category, variant, quantity and price that MyBilling branches on. init
 * does all of this derivation and readFrom runs it again, so only the item index, raw text, type
 * and showForm are stored. matches compares two tasks by their target, and hasRawData, hasItem and
 * isPurchase classify a task.
 */
package system.billing.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public class ApplyTask {

    public BillingItem item;
    public SecureString rawData;
    public int type;
    public boolean showForm;
    public boolean pending;

    public SecureString itemName;
    public SecureString price;
    public SecureString category;
    public SecureString variant;
    public SecureInt quantity;
    public SecureString payload;
    public int  recordIndex;

    /**
     * Leaves item, rawData and the strings null, so hasItem and hasRawData are false until
     * readFrom fills the task.
     */
    public ApplyTask() {
    	quantity = new SecureInt();
    }

    public ApplyTask(String rawData) {
        init(null, rawData, 0, true);
    }

    public ApplyTask(BillingItem item, int type, boolean showForm) {
        String rawData = "";
        init(item, rawData, type, showForm);
    }

    private void init(BillingItem item, String rawData, int type, boolean showForm) {
        String[] values;
        String[] values2;
        int maxLevel;
        BillingItem[] temp;
        BillingItem targetItem1;
        BillingItem targetItem2;
        BillingItem targetItem3;

        this.item = item;
        this.rawData = new SecureString(rawData != null ? rawData : "");
        this.type = type;
        this.showForm = showForm;
        this.pending = false;

        price = new SecureString("");
        itemName = new SecureString("");
        category = new SecureString("");
        variant = new SecureString("");
        quantity = new SecureInt(0);
        // An item supplies everything directly: its title becomes price and its level becomes
        // quantity.
        if (this.item != null) {
            price = new SecureString(this.item.getTitle());
            itemName = new SecureString(this.item.getName());
            category = new SecureString(this.item.getCategory());
            variant = new SecureString(this.item.getVariant());
            quantity = new SecureInt(this.item.getLevel());
        } else if (this.rawData.length() > 0) {

            // Character 9 is a tab. The form "index<TAB>payload" sets only recordIndex and
            // payload, so category stays empty. The first field must be a decimal integer, and a
            // second field must follow.
            if(-1 != this.rawData.indexOf(9)) {   //タブ
	            values = StringUtil.splitTrimmed(this.rawData.toString(), "\t");
	            this.recordIndex = Integer.parseInt(values[0]);
	            this.payload = new SecureString(values[1]);
            } else {
	            // Otherwise the text is a name with an optional price after a comma, and the name
	            // splits on underscores. For example, "coin_10" gives category coin, variant 10
	            // and quantity 10, while "ad_off" gives quantity 0. A variant that is not on, off
	            // or a number leaves quantity at 0.
	            values = StringUtil.splitTrimmed(this.rawData.toString(), ",");
	            itemName = new SecureString(values[0]);
	            if (1 < values.length) {
	                price = new SecureString(values[1]);
	            }
	            values2 = StringUtil.splitTrimmed(itemName.getPlainValue(), "_");
	            if (0 < values2.length) {
	                category = new SecureString(values2[0]);
	            }
	            if (1 < values2.length) {
	                variant = new SecureString(values2[1]);
	            }
	            try {
	                if (variant.contentEquals("on")) {
	                    quantity = new SecureInt(1);
	                } else if (variant.contentEquals("off")) {
	                    quantity = new SecureInt(0);
	                } else {
	                    quantity = new SecureInt(Integer.parseInt(variant.getPlainValue()));
	                }
	            } catch (Exception e) {
	            }
	            // With no price, the title of a catalogue item in the same category is used. An
	            // exact variant match wins first, then an item with level above 1 when quantity is
	            // above 1, then any other; within each kind the last in the array wins. Example:
	            // "coin_5" has no exact match, so it takes the last coin item's title.
	            if (price.length() == 0) {
	                temp = BillingManager.getInstance().getItems();
	                targetItem1 = null;
	                targetItem2 = null;
	                targetItem3 = null;
	                for (maxLevel = 0; maxLevel < temp.length; maxLevel++) {
	                    if ((temp[maxLevel] == null)
	                     || !temp[maxLevel].getCategory().equals(SecureString.stringOf(category))) {
	                        continue;
	                    }
	                    if (temp[maxLevel].getVariant().equals(SecureString.stringOf(variant))) {
	                        targetItem3 = temp[maxLevel];
	                    } else if ((temp[maxLevel].getLevel() > 1)
	                            && (quantity.getInt() > 1)) {
	                        targetItem2 = temp[maxLevel];
	                    } else {
	                        targetItem1 = temp[maxLevel];
	                    }
	                }
	                if (targetItem3 != null) {
	                    price = new SecureString(targetItem3.getTitle());
	                } else if (targetItem2 != null) {
	                    price = new SecureString(targetItem2.getTitle());
	                } else if (targetItem1 != null) {
	                    price = new SecureString(targetItem1.getTitle());
	                }
	            }
            }
        }
    }

    /**
     * Reads in the order writeTo writes. The stored id serves as an index into getItems, so a
     * value out of range such as -1 leaves no item, and a round trip needs each item's id to equal
     * its position there.
     */
    public final void readFrom(InputStream in) {
        BillingItem[] items;
        int index;
        int type;
        boolean showForm;

        items = BillingManager.getInstance().getItems();
        item = null;
        index = StreamUtil.readInt(in);
        if ((index >= 0) && (index < items.length)) {
            item = items[index];
        }
        rawData = new SecureString(StreamUtil.readString(in));
        type = StreamUtil.readByte(in);
        showForm = StreamUtil.readBoolean(in);
        init(item, SecureString.stringOf(rawData), type, showForm);
    }


    public final void writeTo(OutputStream out) throws IOException {
        StreamUtil.writeInt(out, item != null ? item.id : -1);
        StreamUtil.writeString(out, rawData != null ? rawData.getPlainValue() : "");
        // Stored as one byte, so only type values that fit in a byte survive a round trip; 0 and 1
        // do.
        StreamUtil.writeByte(out, (byte)type);
        StreamUtil.writeBoolean(out, showForm);
    }

    public final boolean hasTarget() {
        return (hasItem() || hasRawData());
    }

    /**
     * Two item tasks match when they share the same item instance and type, and two raw-data tasks
     * match when their text is equal. A mixed pair, or one task with a target against one without,
     * never matches, while two tasks with neither target do match.
     */
    public final boolean matches(ApplyTask other) {
        boolean result;
        result = false;
        if (hasItem() && other.hasItem()) {
            result = (item == other.item) && (type == other.type);
        } else if (hasRawData() && other.hasRawData()) {
            result = rawData.contentEquals(other.rawData);
        } else if (hasRawData() || hasItem()
                || other.hasRawData() || other.hasItem()) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    public final boolean hasItem() {
        return (item != null);
    }

    public final boolean hasRawData() {
        return (rawData != null)
            && (rawData.length() > 0);
    }

    /**
     * Any raw-data task counts as a purchase; an item task counts only when its item has flag
     * 0x02.
     */
    public final boolean isPurchase() {
        boolean result;
        boolean hasRawData;
        boolean hasPurchaseItem;
        hasRawData = hasRawData();
        hasPurchaseItem = (hasItem() && item.hasFlag(0x02));
        result = (hasRawData || hasPurchaseItem);
        return result;
    }

}
