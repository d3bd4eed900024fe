package system.billing.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.StreamUtil;

/**
 * One consumption of a store item (one coin pack bought), with the time of the purchase; coins
 * bought stay valid for six months from it. Saved with its item (BillingItem.writeTo) as the time
 * only.
 */
public class ConsumeInfo {

    /** The catalogue item this consumption belongs to. */
    public final BillingItem item;

    private long time;

    public ConsumeInfo(BillingItem item, long time) {
        this.item = item;
        this.time = time;
    }

    /** Purchase time in milliseconds since the epoch. */
    public final long getTime() {
        return time;
    }

    public final void readFrom(InputStream in) {
        time = StreamUtil.readLong(in);
    }

    public final void writeTo(OutputStream out) throws IOException {
        StreamUtil.writeLong(out, time);
    }
}
