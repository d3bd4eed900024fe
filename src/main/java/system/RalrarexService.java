/*
 * Extends the base service with the app's billing, friend, lineup and install state. It saves and
 * loads their data in a fixed order inside the base's streams and forwards the billing activity
 * result. On start it either sends the user to the store to update or reads the received install
 * data. After start, each checkCheat call may launch a background store connection when the front
 * form's priority changes, showing a ConnectForm while it runs; checkBilling and finishConnect
 * close out such an attempt. The constructor captures the helper singletons in static fields that
 * the other methods use.
 */
package system;

import android.content.Intent;

import form.FormManager;
import form.SubForm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.form.FormBase;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.StreamUtil;

import main.AppData;

import system.billing.MyBilling;
import system.billing.ui.BillingManager;
import system.form.ConnectForm;
import system.friend.MyFriend;
import system.install.MyInstall;
import system.lineup.MyLineup;

/**
 * Singleton built on RalrarexBase that adds billing, friend, lineup and install data to the base
 * service.
 */
public class RalrarexService extends RalrarexBase {

    /**
     * These are static but are filled only by the constructor, so they are set once getInstance
     * has run.
     */
    private static AppData appData;
    private static MyBilling billing;
    private static MyFriend friend;
    private static MyLineup lineup;
    private static MyInstall install;

    /**
     * Non-null while a connection attempt runs; finishConnect clears it.
     */
    Thread connectThread;
    /**
     * checkBilling sets this to false when a failed attempt left nothing queued, which stops
     * further automatic attempts.
     */
    boolean autoConnect = true;

    private boolean pending;

    /**
     * Priority of the front form at the previous checkCheat call. It starts at -1, so the first
     * form with a nonzero priority can trigger an attempt.
     */
    private int lastState;

    private RalrarexService() {
        lastState = -1;

        appData = AppData.getInstance();
        billing = MyBilling.getInstance();
        friend = MyFriend.getInstance();
        lineup = MyLineup.getInstance();
        install = MyInstall.getInstance();
    }

    public static RalrarexService getInstance() {
        if (instance == null) {
            instance = new RalrarexService();
        }
        return (RalrarexService) instance;
    }

    /**
     * Reads four length-prefixed blocks in the same order writeExtra writes them. Changing one
     * order without the other misreads every later block.
     */
    @Override
    protected final void readExtra(InputStream inputStream) throws IOException {
        // billing
        billing.load(StreamUtil.readPrefixedBytes(inputStream));
        // friend
        friend.loadFromBytes(StreamUtil.readPrefixedBytes(inputStream));
        // lineup
        lineup.loadIndices(StreamUtil.readPrefixedBytes(inputStream));
        // install
        install.loadState(StreamUtil.readPrefixedBytes(inputStream));
    }

    /**
     * Each block gets a length prefix so readExtra can read it back as one byte array.
     */
    @Override
    protected final void writeExtra(OutputStream outputStream) throws IOException {
        StreamUtil.writeBytesPrefixed(
            outputStream,
            billing.serialize(),
            true
        );
        StreamUtil.writeBytesPrefixed(
            outputStream,
            friend.toBytes(),
            true
        );
        StreamUtil.writeBytesPrefixed(
            outputStream,
            lineup.saveIndices(),
            true
        );
        StreamUtil.writeBytesPrefixed(
            outputStream,
            install.toBytes(),
            true
        );
    }

    /**
     * After the base flush, billing is refreshed when logged in. A failure there is ignored, so
     * the flush still completes.
     */
    @Override
    protected final void flushCounters(String name, byte[] data, boolean flag) {
        super.flushCounters(name, data, flag);
        if (loggedIn) {
            try {
                BillingManager.getInstance().refresh();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 10001 goes to BillingManager; any other code is reported as not
        // handled.
        final int BILLING_REQUEST_CODE = 10001;
        if (requestCode == BILLING_REQUEST_CODE) {
            BillingManager billingManager = BillingManager.getInstance();
            return billingManager.onActivityResult(requestCode, resultCode, intent);
        }

        return false;
    }

    /**
     * Reads the three blocks that writeAux writes. Billing state is restored. The friend and
     * install blocks are read and discarded so the stream stays aligned; friend state is cleared
     * and MyInstall.onStop is called instead.
     */
    @Override
    protected final void readAux(InputStream inputStream) throws IOException {
        billing.restoreState(StreamUtil.readPrefixedBytes(inputStream));
        StreamUtil.readPrefixedBytes(inputStream);
        friend.clearState();
        StreamUtil.readPrefixedBytes(inputStream);
        MyInstall.onStop();
    }

    /**
     * Writes the billing extra data followed by placeholder friend and install blocks, which
     * readAux skips.
     */
    @Override
    protected final void writeAux(OutputStream outputStream) throws IOException {
        StreamUtil.writeBytesPrefixed(
            outputStream,
            billing.serializeExtra(),
            true
        );
        StreamUtil.writeBytesPrefixed(
            outputStream,
            MyFriend.createEmptyPayload(),
            true
        );
        StreamUtil.writeBytesPrefixed(
            outputStream,
            MyInstall.emptyBytes(),
            true
        );
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Newest app version the server knows of: the status line of the login reply (-1 before the
     * first login, so no update is asked for).
     */
    private int getLatestVersion() {
        return status;
    }

    /**
     * Runs after a store connection attempt that left tasks in the billing queue, or that failed:
     * hands the queue over; a failed attempt with nothing waiting stops connecting on every
     * screen change.
     */
    static void checkBilling(RalrarexService service) {
        BillingManager billingManager = BillingManager.getInstance();
        if (billingManager.hasPendingTask()) {
            billingManager.commit(true);
        } else {
            service.autoConnect = false;
        }
    }

    /** Ends a connection attempt, so the next screen change may start another. */
    static void finishConnect(RalrarexService service) {
        service.connectThread = null;
    }

    @Override
    protected final void onInit() {
        billing.initProducts();
        MyFriend.initialize();
        MyLineup.init();
        install.loadInstallDatas();
    }

    @Override
    public final void onStart() {
        FormManager formManager = FormManager.getInstance();
        // An update is due when baseId is below the server's version. Before login the version is
        // -1, so no update is asked for.
        if (baseId < getLatestVersion()) {
            SubForm subForm = SubForm.createPlainMessage(RalrarexText.localize("\uff71\uff8c\uff9f\uff98\u306e\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u3092\u884c\u3044\u307e\u3059"));
            formManager.openForm(subForm);

            // Blocks this thread, polling every 10 ms, until the user closes the message form; it
            // then opens the store page and clears all forms.
            do {
                if (!subForm.isAttached()) {
                    break;
                }

                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            } while (true);

            IApplication app = IApplication.getInstance();
            String packageName = app.getPackageName();
            // The store address is built from the app's package name, so it points to this app's
            // own listing.
            String launchUrl = "market://details?id=" + packageName + "&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3D" + packageName + "_lite%26utm_campaign%3Dbanner";

            Canvas.openUrl(launchUrl);
            formManager.clearForms();
        } else {
            install.readReceivedData();
        }
    }

    @Override
    protected final void onReset() {
        billing.reset();
        friend.resetState();
        MyInstall.onStart();
    }

    @Override
    public final void reset() {
        // Billing is released before the base reset runs.
        if (billing != null) {
            billing.release();
        }
        super.reset();
    }

    @Override
    public final void checkCheat() {
        super.checkCheat();
        // Nothing below runs until the base marks the service as started.
        if (!started) {
            return;
        }

        FormManager formManager = FormManager.getInstance();
        FormBase form = formManager.getForm(0);

        // An attempt starts only when automatic connection is still on, no attempt is running, and
        // the front form's priority changed to a nonzero value. Going from priority 3 to 5
        // triggers one; staying on 5 does not.
        if (autoConnect && connectThread == null && form.getPriority() != lastState && form.getPriority() != 0) {
            // If billing is not ready it is enabled instead, and since lastState still updates,
            // the next attempt waits for a later priority change.
            if (billing.isReady()) {
                // Cleared before the task starts, since the task may finish before ConnectForm opens.
                ConnectForm.waiting = false;
                connectThread = new Thread(new BillingStartTask(this));
                connectThread.start();

                // The 20 ms pause lets a quick attempt finish and clear connectThread, in which
                // case no ConnectForm opens.
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                }

                if (connectThread != null) {
                    formManager.openForm(new ConnectForm());
                }
            } else {
                billing.setEnabled(true);
            }
        }

        // Updated on every call after start, whether or not an attempt began.
        lastState = form.getPriority();
    }

    @Override
    public final void save() {
        appData.saveSystemData();
    }

    @Override
    public final void onUpdate() {
        // Properties are refreshed only when game properties exist; the system data is saved
        // either way.
        if (appData.gameProperty != null) {
            appData.refreshProperties();
            appData.refreshProperties();
        }

        appData.saveSystemData();
    }
}
