package system.billing.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import ralrarex.android.util.StreamUtil;

/**
 * One store purchase handed over to the player: product id, the store's order number and the
 * purchase time. The support text (SpForm) lists them one a line.
 */
public class PurchaseRecord {

    public String sku;
    public String orderId;
    public long time;

    public PurchaseRecord() {
        sku = "";
        orderId = "";
    }

    public PurchaseRecord(String sku, String orderId, long time) {
        this.sku = (sku != null) ? sku : "";
        this.orderId = (orderId != null) ? orderId : "";
        this.time = time;
    }

    public final void readFrom(InputStream in) {
        sku = StreamUtil.readString(in);
        orderId = StreamUtil.readString(in);
        time = StreamUtil.readLong(in);
    }

    public final void writeTo(OutputStream out) throws IOException {
        StreamUtil.writeString(out, sku);
        StreamUtil.writeString(out, orderId);
        StreamUtil.writeLong(out, time);
    }

    /** "sku,orderId,yyyy/MM/dd HH:mm:ss", e.g. "coin_10_case0,12999763169054705758.1371079406387615,2013/06/13 08:30:00". */
    @Override
    public String toString() {
        return sku + "," + orderId + "," + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time));
    }
}
