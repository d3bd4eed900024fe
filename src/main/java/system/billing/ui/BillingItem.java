/*
 * Holds one catalogue product. The constructor fixes its data; status, availability, sold state,
 * one flag bit and the consumption records are what readFrom and writeTo move to and from a
 * stream. The constructor also splits the name on underscores into category, variant and level,
 * plus a group name and duration for names of more than three parts. isUsable combines
 * availability with the manager's purchase rule for items flagged 0x02.
 */
package system.billing.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import system.billing.util.Purchase;

public class BillingItem {

    public BillingItem(int id,
    		int flags,
    		String name,
    		String title,
    		String description,
    		int priority,
    		String subtitle) {
        this.id = id;
        this.flags = new SecureInt(flags);
        this.name = SecureString.of(name);
        this.title = title;
        this.priority = priority;
        this.description = null != description ? description : "";
        this.subtitle = null != subtitle ? subtitle : "";

        status = new SecureInt(0);
        available = false;
        sold = false;
        groupName = null;
        duration = new SecureInt(-1);
        consumptions = new Vector<ConsumeInfo>();
        if(name != null) {
        	// The loop stops at the first part starting with base or case, or runs to the part
        	// count if there is none; base is true only for a base part. Example: "coin_10_case0"
        	// stops at i = 2, giving variant "10" and level 10. "subscription_case0_00" stops at i
        	// = 1, so variant stays empty and level stays 0.
        	String[]   nameSplit = StringUtil.splitTrimmed(name, "_");

	        int i;
	        for(i = 0; i < nameSplit.length; i++) {
                if (nameSplit[i].startsWith("base")
                 || nameSplit[i].startsWith("case")) {
                    base = nameSplit[i].startsWith("base");
                    break;
                }
	        }
	       if(0 < nameSplit.length) {
	    	   category = SecureString.of(nameSplit[0]);
	       }
	       if(2 <= i) {
	    	   variant = SecureString.of(nameSplit[1]);
	       }
	       // on and off map to 1 and 0; any other variant that is not a number leaves level at 0.
	       if(variant != null) {
	    	   level = new SecureInt(0);
	           if (variant.contentEquals("on")) {
	               level = new SecureInt(1);
	           } else if (variant.contentEquals("off")) {
	               level = new SecureInt(0);
	           } else {
	        	   try {
		               level = new SecureInt(Integer.parseInt(SecureString.stringOf(variant)));
	        	   } catch (Exception e) {
	        	   }
	           }
	       }
	       // With more than three parts, the first three form the group name and the fourth
	       // becomes the duration. That fourth part must be an integer or the constructor throws;
	       // otherwise duration stays -1.
	       if(3 < nameSplit.length) {
	    	   StringBuilder strBuilder = new StringBuilder();
	    	   strBuilder.append(nameSplit[0]);
	    	   strBuilder.append("_");
	    	   strBuilder.append(nameSplit[1]);
	    	   strBuilder.append("_");
	    	   strBuilder.append(nameSplit[2]);
	    	   groupName = SecureString.of(strBuilder.toString());
	    	   strBuilder.setLength(0);
	    	   strBuilder = null;
	    	   duration = new SecureInt(Integer.parseInt(nameSplit[3]));
	       }
        }
    }

    public final int getId() {
    	return id;
    }

    protected final void setStatus(int status) {
        this.status = new SecureInt(status);
    }

	public final void readFrom(InputStream in) {
        int i, j;
        ConsumeInfo consumeInfo;
        byte tempFlags;

        // Reads in writeTo's order. Id, name, title and purchase are not stored; they come from
        // the item as constructed.
        status = new SecureInt(StreamUtil.readByte(in));
        tempFlags = StreamUtil.readByte(in);
        available = StreamUtil.readBoolean(in);
        sold = StreamUtil.readBoolean(in);
        i = StreamUtil.readInt(in);
        consumptions = new Vector<ConsumeInfo>();
        for (j = 0; j < i; j++) {
            consumeInfo = new ConsumeInfo(this, 0);
            consumeInfo.readFrom(in);
            consumptions.addElement(consumeInfo);
        }
        // Only the 0x08 bit is taken from the stored flags byte; the other bits come from the
        // flags given to the constructor. writeTo saves the full byte, but this read ignores the
        // rest.
        flags = new SecureInt((tempFlags & 0x08)
                | (BitUtil.clearBits(flags.getInt(), 0x08)));
    }


    public final void writeTo(OutputStream out) throws IOException {
        // status and flags are each cut to a single byte when written.
        StreamUtil.writeByte(out, (byte)status.getInt());
        StreamUtil.writeByte(out, (byte)flags.getInt());
        StreamUtil.writeBoolean(out, available);
        StreamUtil.writeBoolean(out, sold);
        StreamUtil.writeInt(out, consumptions.size());
        for (int j = 0; j < consumptions.size(); j++) {
            consumptions.elementAt(j).writeTo(out);
        }
    }


    public final void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public final void setAvailable(boolean available) {
    	this.available = available;
    }

    public final String getName() {
		return SecureString.stringOf(name);
	}

    public final boolean hasFlag(int flag) {
        return ((flags.getInt() & flag) != 0);
    }

    public final String getTitle() {
        return title;
    }

    public final String getDescription() {
        return description;
    }

    public final int getStatus() {
        return status.getInt();
    }

    public final String getCategory() {
        return SecureString.stringOf(category);
    }

    public final int getLevel() {
        return level.getInt();
    }

    public final String getVariant() {
        return SecureString.stringOf(variant);
    }

    public final String getGroupName() {
        return SecureString.stringOf(groupName);
    }

    public final int getDuration() {
        return duration.getInt();
    }

    public final boolean isBase() {
        return base;
    }

    /**
     * An item is usable only when available. An item flagged 0x02 also needs the manager's
     * isPurchaseAllowed to return true.
     */
    public final boolean isUsable() {
    	BillingManager manager;
    	manager = BillingManager.getInstance();
    	return (!hasFlag(0x02) || manager.isPurchaseAllowed())
                && available;
    }

    public final Purchase getPurchase() {
        return purchase;
    }


    /**
     * ApplyTask.writeTo saves this id, and ApplyTask.readFrom reads it back as an index into the
     * manager's item array.
     */
    protected int id;
    protected SecureString name;
    protected boolean base;
    protected String title;
    protected String description;
    protected String subtitle;
    protected int priority;
    protected SecureInt duration = new SecureInt();
    protected SecureInt flags = new SecureInt();
    protected SecureInt status = new SecureInt();
    protected SecureInt level = new SecureInt();
    protected Purchase purchase;
    protected SecureString groupName;
    protected SecureString category;
    protected SecureString variant = new SecureString(""); // empty for a name without one, e.g. "subscription_case0_00"
    public Vector<ConsumeInfo> consumptions;
    protected boolean available;
    protected boolean active;

    protected boolean sold;

}
