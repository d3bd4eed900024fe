/*
 * Fits the shared billing manager to this game. It registers the product table, adds coins when a
 * coin task is granted, and handles the "ad" category by setting a rotation property on the
 * current form. It also keeps one time-ordered list of every item's consumption records. There is
 * a single instance, made by getInstance; its constructor fills the static application, form
 * manager and app data. load rebuilds the flat list from the items' own lists, and grant appends
 * to both, so the two views hold the same records. apply sends each task to a talk form, a billing
 * form, grant or applyAd.
 */
package system.billing;

import form.SubForm;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.form.FormBase;
import ralrarex.android.form.FormManager;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Language;
import ralrarex.android.util.Log;
import ralrarex.android.util.SecureString;

import main.AppData;

import system.billing.ui.ApplyTask;
import system.billing.ui.BillingItem;
import system.billing.ui.BillingManager;
import system.billing.ui.ConsumeInfo;
import system.billing.util.Purchase;
import system.form.BillingForm;

public class MyBilling extends BillingManager {

    protected static IApplication application;

    protected static FormManager formManager;

    protected static AppData appData;

    /**
     * These static references are set only once the singleton exists; apply, grant, applyAd and
     * isPurchaseAllowed all read them.
     */
    private MyBilling() {
    	application = IApplication.getInstance();
    	formManager =  application.getFormManager();
    	appData = AppData.getInstance();
    	publicKey = new SecureString("");
    	consumeInfos = new Vector<>();
    }

    public static MyBilling getInstance() {
    	if(instance == null) {
    		instance = new MyBilling();
    	}

    	return (MyBilling)instance;
    }

    /**
     * Holds every ConsumeInfo of every item in one list. load rebuilds it in ascending time order,
     * while grant appends new entries at the end without sorting again.
     */
    public Vector<ConsumeInfo> consumeInfos;

    /**
     * Bubble sort into ascending getTime order. Each inner pass walks from the end toward index i
     * and swaps a pair when the later entry is earlier in time, so the smallest remaining time
     * reaches position i. Negating both sides just flips the comparison, and equal times are never
     * swapped. Example: times 5, 3 become 3, 5.
     */
    private void sortConsumeInfos() {
        int i, j, size;
        Vector<ConsumeInfo> infos;
        ConsumeInfo tempInfo1, tempInfo2;
        infos = consumeInfos;
        size = infos.size();
        for (i = 0; i < size; i++) {
            for (j = size - 1; j > i; j--) {
                tempInfo1 = (ConsumeInfo) infos.elementAt(j);
                tempInfo2 = (ConsumeInfo) infos.elementAt(j - 1);
                if (tempInfo1.getTime() * -1 > tempInfo2.getTime() * -1) {
                    infos.setElementAt(tempInfo1, j - 1);
                    infos.setElementAt(tempInfo2, j);
                }
            }
        }
    }


    @Override
    public final void load(byte[] data) throws IOException {
    	// Runs before the flattening, so the flattening works on the item list as it stands after
    	// loading.
    	super.load(data);

        Vector<BillingItem> items;
        Vector<?> infos;
        BillingItem item;
        ConsumeInfo info;

        items = getItemList();
        // A new vector drops entries from earlier loads or grants before the items' lists are
        // copied in.
        consumeInfos = new Vector<>();
        for (int i = 0; i < items.size(); i++) {
            item = (BillingItem) items.elementAt(i);
            infos = item.consumptions;
            for (int j = 0; j < infos.size(); j++) {
                info = (ConsumeInfo) infos.elementAt(j);
                consumeInfos.addElement(info);
            }
        }
        sortConsumeInfos();
    }


    @Override
    public final boolean apply(ApplyTask task) {
        // Never set to false, so every path returns true, including a type other than 0 or 1,
        // which does nothing.
        boolean result = true;
        BillingForm form;
        // Only tab-separated raw data sets payload in ApplyTask.init, so comma-form raw data falls
        // through to the type checks below.
        if (task.hasRawData() && (null != task.payload)) {
            formManager.openForm(
            SubForm.createTalkForm(task.recordIndex,
            							SecureString.stringOf(task.payload), ""));
            // With the tab form the category stays empty, so this grant adds no coins and only the
            // inherited grant runs.
            grant(task);
        } else {
            if (task.type == 0) {
                if (task.hasItem()) {
                    task.category.contentEquals("coin");
                }
                // Type 0 either shows a BillingForm for the task or grants it at once.
                if (task.showForm) {
                    form = new BillingForm(task);
                    formManager.openForm((FormBase) form);
                } else {
                    grant(task);
                }
            } else if (task.type == 1) {
                applyAd(task);
            }
        }
        return result;
    }


    /**
     * Each row is ID, flags, name, title, description, priority and subtitle. The first three IDs
     * come from the counter i (0, 1, 2), and the coin rows use fixed IDs 20 to 25. Names are split
     * by BillingItem: "coin_10_case0" gives category coin and level 10, which grant later adds as
     * coins. "ad_off_case0" gives category ad, the branch applyAd handles.
     */
    public final void initProducts() {
        int i = 0;
        boolean isJapanese = Language.isJapanese();
        String[][] products;

        products = new String[][] {
                {
                    //ID
                    "" + (i++),
                    //flags
                    "0100",
                    //Name
                    "ad_off" + "_" + "case" + 0,
                    //Title
                    isJapanese ? "広告OFF+横回転" : "Remove ads",
                    //Desc
                    isJapanese ? "価格を見る" : "buy",
                    //priority
                    "" + 0,
                    //Subtitle
                    "なんと画面下部の広告が<br>消えちゃうよ"
                },
                {
                    //ID
                    "" + (i++),
                    //flags
                    "0100",
                    //Name
                    "subscription" + "_" + "case" + 0 + "_" + "0" + 0,
                    //Title
                    isJapanese ? "連日ﾎﾞｰﾅｽ2倍 他" : "subscription",
                    //Desc
                    isJapanese ? "120" : "buy",
                    //priority
                    "" + 1,
                    //Subtitle
                    "なにかサービスするよ"
                },
                {
                    //ID
                    "" + (i++),
                    //flags
                    "0100",
                    //Name
                    "subscription" + "_" + "case" + 0 + "_" + "0" + 1,
                    //Title
                    isJapanese ? "連日ﾎﾞｰﾅｽ2倍 他" : "subscription",
                    //Desc
                    isJapanese ? "525" : "buy",
                    //priority
                    "" + 1,
                    //Subtitle
                    "なにかサービスするよ"
                },

                //コイン 20~
                {
                    //ID
                    "20",
                    //flags
                    "1100",
                    //Name
                    "coin" + "_" + "3" + "_" + "case" + 0,
                    //Title
                    isJapanese ? "ｺｲﾝ|枚|枚ｾｯﾄ" : "Coins||Coins",
                    //Desc
                    isJapanese ? "価格を見る" : "buy",
                    //priority
                    "" + 0,
                    //Subtitle
                    ""
                },
                {
                    //ID
                    "21",
                    //flags
                    "1100",
                    //Name
                    "coin" + "_" + "10" + "_" + "case" + 0,
                    //Title
                    isJapanese ? "ｺｲﾝ|枚|枚ｾｯﾄ" : "Coins||Coins",
                    //Desc
                    isJapanese ? "価格を見る" : "buy",
                    //priority
                    "" + 0,
                    //Subtitle
                    ""
                },
                {
                    //ID
                    "22",
                    //flags
                    "1100",
                    //Name
                    "coin" + "_" + "30" + "_" + "case" + 0,
                    //Title
                    isJapanese ? "ｺｲﾝ|枚|枚ｾｯﾄ" : "Coins||Coins",
                    //Desc
                    isJapanese ? "価格を見る" : "buy",
                    //priority
                    "" + 0,
                    //Subtitle
                    ""
                },
                {
                    //ID
                    "23",
                    //flags
                    "1100",
                    //Name
                    "coin" + "_" + "60" + "_" + "case" + 0,
                    //Title
                    isJapanese ? "ｺｲﾝ|枚|枚ｾｯﾄ" : "Coins||Coins",
                    //Desc
                    isJapanese ? "価格を見る" : "buy",
                    //priority
                    "" + 0,
                    //Subtitle
                    ""
                },
                {
                    //ID
                    "24",
                    //flags
                    "1100",
                    //Name
                    "coin" + "_" + "150" + "_" + "case" + 0,
                    //Title
                    isJapanese ? "ｺｲﾝ|枚|枚ｾｯﾄ" : "Coins||Coins",
                    //Desc
                    isJapanese ? "価格を見る" : "buy",
                    //priority
                    "" + 0,
                    //Subtitle
                    ""
                },
                {
                    //ID
                    "25",
                    //flags
                    "1100",
                    //Name
                    "coin" + "_" + "300" + "_" + "case" + 0,
                    //Title
                    isJapanese ? "ｺｲﾝ|枚|枚ｾｯﾄ" : "Coins||Coins",
                    //Desc
                    isJapanese ? "価格を見る" : "buy",
                    //priority
                    "" + 0,
                    //Subtitle
                    ""
                }
        };

        setProducts(products);

    }


    @Override
    public final void grant(ApplyTask task) {
        String category;
        int level;
        BillingItem item;
        Purchase purchase;
        ConsumeInfo consumeInfo;
        long   purchaseTime;
        String log;
        category = SecureString.stringOf(task.category);
    	level = task.quantity.getInt();
        // Only the coin category changes money here; every category still reaches super.grant at
        // the end.
        if(category.equals("coin")) {
	        // A raw-data task carries no item, so the amount is the quantity parsed from its text,
	        // for example 10 from "coin_10".
	        if (task.hasRawData()) {
	            //Talkからのデータ受け取り処理
	        	appData.addMoney(level);
	        } else {
                item = task.item;
                // With neither an item nor raw data, nothing is added or recorded.
                if (item != null) {
                    purchase = item.getPurchase();
                    // Time source order: the clock time unless it reports -1, then the store
                    // purchase's own time, and the device clock only when neither is available.
                    purchaseTime = (System.currentTimeMillis());
                    if (ClockTime.getTime() != -1L) {
                        purchaseTime = ClockTime.getTime();
                    } else if (purchase != null) {
                        purchaseTime = purchase.getPurchaseTime();
                    }
                    log = "purchaseTime = " + purchaseTime;
                    Log.notifyListener();

                    // The record goes into the item's list, which BillingItem.writeTo saves, and
                    // also into the flat list, so it shows up without a reload.
                    consumeInfo = new ConsumeInfo(item, purchaseTime);
                    item.consumptions.addElement(consumeInfo);
                    consumeInfos.addElement(consumeInfo);
                    // Coins bought in the store count into the game as a code's coins do.
                    appData.addMoney(level);
                }
	        }
        }
        super.grant(task);
    }

    @Override
    public final void applyAd(ApplyTask task) {
        String category;
        int level, rotation;
        category = SecureString.stringOf(task.category);
        level = task.quantity.getInt();
        if (category.equals("ad")) {
	        // When the display is wider than tall, the orientation value steps up by one and wraps
	        // at 4, so 1 becomes 2 and 3 becomes 0. The result is stored as a property of the
	        // current form.
	        rotation = application.getOrientation();
	        if (application.getDisplayWidth() > application.getDisplayHeight()) {
	            rotation = (rotation + 1) % 4;
	        }
	        formManager.getCurrentForm().setProperty(0x0B << 16, rotation);
	        // A failed save is swallowed, so super.applyAd below still runs.
	        try {
					appData.saveSystemData();
			} catch (Exception e) {
			}
        } else if(category.equals("coin")) {

        }
        super.applyAd(task);
    }

    /**
     * Adds a fallback to the inherited rule. When that rule refuses, purchases are still allowed
     * if form 0 exists, is running, and has a priority other than 0 or 1. Example: with the
     * inherited rule false, a running form 0 with priority 2 gives true, and priority 1 gives
     * false.
     */
    @Override
    public final boolean isPurchaseAllowed() {
        boolean result;
        FormBase form;
        result = true;
        if (!super.isPurchaseAllowed()) {
            form = formManager.getForm(0);
            if ((form == null) || !form.isRunning()
             || (form.getPriority() == 0)
             || (form.getPriority() == 1)) {
                result = false;
            }
        }
        return result;
    }


}
