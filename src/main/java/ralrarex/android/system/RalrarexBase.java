/*
 * Keeps a game client's identity, flags, launch count, cheat score, pending access counters and
 * retry queue, serializes them into a byte blob and restores them, and talks to the server through
 * encrypted URLs that carry digests. start must run first: it loads the saved blob, picks the
 * development or release host, counts the launch and saves; startService then logs in and calls
 * onStart. The static helpers getLines, fetchBytes, searchRecords, syncRecords and rankRecords all
 * go through sendRequest on the shared instance, which logs in on demand, builds the URL with
 * buildUrl, sends it via Http and then flushes pending counters and queued tasks. Column values
 * are quoted or compressed by transformValue on the way out and decoded by restoreValue on the way
 * back. Subclasses persist through save and extend the state via writeExtra/readExtra and
 * writeAux/readAux.
 */
package ralrarex.android.system;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ext.util.Lib;
import ext.util.NotificationManager;

import form.SubForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

import ralrarex.android.form.FormManager;
import ralrarex.android.io.Http;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Base64;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Compress;
import ralrarex.android.util.Encrypter;
import ralrarex.android.util.Language;
import ralrarex.android.util.MD5;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureNumber;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import lobi.LobiManager;

import system.RalrarexText;
import system.install.MyInstall;

public abstract class RalrarexBase
{
    /**
     * Hook run by start after the base fields get their defaults and before loadState, so any
     * field that loadState reads is overwritten by the saved value.
     */
    protected void onInit() {}
    /**
     * Abstract; this class declares it but never calls it.
     */
    public abstract void onUpdate();
    /**
     * Called by startService once login succeeds; after that started is true, so it runs again
     * only after reset clears started.
     */
    protected void onStart() {}
    /**
     * Abstract persistence hook; the class calls it after login, after each flushed counter batch,
     * at the end of start, and from checkCheat and incrementCounter, ignoring exceptions in the
     * last two.
     */
    public abstract void save();

    /** Shared instance used by the static request helpers. */
    protected static RalrarexBase instance;

    /**
     * No setup happens here; start initializes the fields and must run before any method that
     * touches the counter lists or the server host.
     */
    protected RalrarexBase() {}

    /**
     * The static helpers reach the object through this field via sendRequest, which dereferences
     * it without a null check, so it has to be assigned before any of them is called.
     */
    public static RalrarexBase getInstance() {
        return instance;
    }

    /**
     * Only stores the value; nothing else in this class reads enabled.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Raises accessLevel to 2 for beta or 1 otherwise and never lowers it: setLevel(true) then
     * setLevel(false) leaves 2, while setLevel(false) from 0 gives 1.
     */
    public final void setLevel(boolean beta) {
        int level = beta ? 2 : 1;
        if (this.accessLevel < level) {
            this.accessLevel = level;
        }
    }

    /**
     * Builds a request parameter in the format "&amp;key=value" with a URL-encoded value.
     * If <code>value</code> is <code>null</code> or empty, returns an empty string.
     */
    public static String buildParam(String key, String value) {
        // Keys are normalised so "mode", "&mode" and "mode=" all give "&mode=", and values are
        // UTF-8 URL-encoded, so buildParam("values", "boot+2,cheat+1") yields
        // "&values=boot%2B2%2Ccheat%2B1"; the empty result for a null value lets callers append
        // optional parameters unconditionally.
        String stripped;
        String result;
        if (value == null || value.length() == 0) {
            result = "";
        } else {
            stripped = StringUtil.replaceAll(value, "", "");
            try {
                stripped = URLEncoder.encode(stripped, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // Fallback when UTF-8 is reported unsupported: the one-argument overload encodes
                // with the platform default charset.
                stripped = URLEncoder.encode(stripped);
            }
            // Adding the leading & and trailing = only when missing makes keys given with or
            // without them produce the same text.
            if (!key.startsWith("&")) {
                key = "&" + key;
            }
            if (!key.endsWith("=")) {
                key = key + "=";
            }
            result = key + stripped;
        }
        return result;
    }

    /** Decodes an integer array into a runtime string via Encrypter and Base64. */
    private static String decodeInts(int[] array) {
        // Each int is narrowed to its low eight bits, the byte array goes through
        // Encrypter.decrypt, whose return value is not used, and the same array is then
        // Base64-decoded and turned into a String with the platform default charset.
        byte[] bytes = new byte[array.length];
        int i = 0;
        while (i < array.length) {
            bytes[i] = (byte) array[i];
            i++;
        }
        byte[] passwordData = {};
        Encrypter.decrypt(bytes, passwordData);
        byte[] decoded = Base64.decode(bytes);
        return new String(decoded);
    }

    /** Flags; the low 16 bits are saved with the state, the high bits by serializeFlags. */
    protected SecureInt flags = new SecureInt();
    /** User ID issued during login. */
    protected SecureString userId = new SecureString("");
    /** Session key issued during login. */
    protected SecureString sessionKey = new SecureString("");
    /** -1=unset, 0=development, 1=production. */
    protected int serverMode;
    /** Internal application ID. */
    protected int baseId;
    /** Login user ID (server-assigned). */
    protected int loginId;
    /**
     * Set to 0 by start; no other code in this class reads or changes it.
     */
    protected int retryCount;
    /** Number of application launches. */
    protected int bootCount;
    /** Status value returned by the login request. */
    protected int status = -1;
    /** Cheat detection value taken from SecureNumber. */
    protected long cheatScore;
    /** Pending access counters to send to the server. */
    protected Vector pendingCounters;
    /** Same as above, but for user-targeted counters. */
    protected Vector pendingUserCounters;

    /** Server base URL. */
    protected SecureString serverHost;
    /** Requests queued for retry. */
    protected Vector pendingTasks = new Vector();
    /**
     * Starts at 0 and is only raised, to 1 or 2, by setLevel.
     */
    public int accessLevel;
    /**
     * Written only by setEnabled.
     */
    public boolean enabled = true;

    /** True if rooting detection is enabled. */
    protected boolean allowRootCheck;
    /**
     * Becomes true at the end of a successful login and gates sendRequest's automatic login,
     * flushCounters and flushTasks.
     */
    protected boolean loggedIn;
    /**
     * Set once start finishes its first pass; it stops start from running twice, makes serialize
     * return an empty array before then, and makes startService throw.
     */
    protected boolean initialized;
    /**
     * Set by startService after onStart; reset clears it so the next startService call logs in
     * again.
     */
    protected boolean started;

    /**
     * Shows a localized message, then blocks the calling thread, polling every 10 ms, until that
     * form is detached; only then does it open the store listing for this package and clear all
     * forms, so the loop ends only when something else detaches the form.
     */
    private static void showMarketPrompt()
    {
        IApplication app = IApplication.getInstance();
        FormManager fm = app.getFormManager();
        SubForm messageForm = SubForm.createPlainMessage(RalrarexText.localize("\uff71\uff8c\uff9f\uff98\u306e\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u3092\u884c\u3044\u307e\u3059"));
        fm.openForm(messageForm);

        while (messageForm.isAttached()) {
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
            }
        }
        String packageName = IApplication.getInstance().getPackageName();
        // The referrer value is percent-encoded (%3D for '=', %26 for '&') so the whole campaign
        // string stays one referrer parameter; for package p the content field becomes p_lite.
        String marketUrl = "market://details?id=" + packageName + 
            "&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3D" + packageName + 
            "_lite%26utm_campaign%3Dbanner";
        Canvas.openUrl(marketUrl);

        fm.clearForms();
    }

    /**
     * Returns the first signing certificate as a character string, or an empty string when there
     * is none or the package lookup fails; login sends its bytes as the request body, which
     * buildUrl also hashes into the _3 parameter.
     */
    private static String getSignature()
    {
        PackageManager pm = IApplication.getInstance().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(IApplication.getInstance().getPackageName(), PackageManager.GET_SIGNATURES);
            if (pi.signatures.length > 0) {
                return pi.signatures[0].toCharsString();
            } else {
                return "";
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Checks if root access exists, via a reflected lookup, known file paths
     * and Lib.isRooted().
     */
    public static boolean isRooted()
    {
        boolean result;
        boolean rooted;

        rooted = false;
        IApplication.getInstance();
        try {
            // A class and a single String-argument method are looked up by name at run time and
            // invoked with two different keys; a first answer equal to "0" or a second equal to
            // "1" counts as rooted, and any exception or null answer moves on to the path checks.
            String classNameStr = decodeInts(new int [] {});
            Class cls = Class.forName(classNameStr);

            String methodStr = decodeInts(new int [] {});
            Method m = cls.getMethod(methodStr, String.class);

            String propKey1 = decodeInts(new int [] {});
            Object res = m.invoke(cls, propKey1);

            result = false;
            if (res != null) {
                if (res.equals("0")) {
                    result = true;
                }
            }
            if (result) {
                return true;
            }
            String propKey2 = decodeInts(new int [] {});
            res = m.invoke(cls, propKey2);

            result = false;
            if (res != null) {
                if (res.equals("1")) {
                    result = true;
                }
            }
            if (result) {
                return true;
            }
        } catch (Exception ex) {
        }

        // Each entry decodes into a file path; the first one that exists marks the device as
        // rooted and ends the loop.
        int[][] paths = {};

        int i = 0;
        while (i < paths.length) {
            String path = decodeInts(paths[i]);
            File f = new File(path);
            if (f.exists()) {
                rooted = true;
                break;
            }
            i++;
        }

        // Only consulted when no known path was found.
        if (!rooted && Lib.isRooted()) {
            rooted = true;
        }
        return rooted;
    }

    /**
     * Records the cheat value from SecureNumber once, increments the cheat counters and saves state.
     */
    public void checkCheat() {
        // cheatScore is written by serialize, so a nonzero value means a detection was already
        // recorded and the counters are not bumped again.
        if (cheatScore != 0) {
            return;
        }
        // A count of zero or below means SecureNumber has reported nothing.
        if (SecureNumber.getCount() <= 0) {
            return;
        }
        cheatScore = SecureNumber.getCount();
        // Both the system and the user counter named "cheat" are bumped without saving, then one
        // save covers both; a failed save leaves the counts pending in memory until a later save
        // succeeds.
        incrementCounter(0, "cheat", false);
        incrementCounter(1, "cheat", false);
        try {
            save();
        } catch (Exception ex) {
        }
    }

    /**
     * sneakyThrow rethrows any Throwable unchecked because the cast to the type variable is
     * erased, and its RuntimeException return type lets callers write throw sneakyThrow(t);
     * serialize and loadState use it. ConnectTask, declared on the same line, is a request queued
     * for retry by flushTasks and saved inside the state blob.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)throws T { throw (T) t; } protected static class ConnectTask
    {
        /** Request URL. */
        public SecureString url;
        /**
         * Optional request body; null means none and is written as a false flag with no bytes.
         */
        public byte[] body;
        /**
         * Creation time on the ClockTime scale; flushTasks subtracts it from ClockTime.getTime()
         * and divides by 86400000 to get whole days.
         */
        public long createdAt;
        /**
         * Incremented before each send and decremented again when the failure has result code 2,
         * so only other failures count towards maxAttempts.
         */
        public int attempts;
        /**
         * Age limit in days; -1 turns the limit off.
         */
        public int maxAgeDays;
        /**
         * Attempt limit; -1 turns the limit off. Like attempts and maxAgeDays, writeTo stores it
         * as a single byte.
         */
        public int maxAttempts;

        /**
         * Deserializes from input stream. Format: string, flag, [bytes], long, byte, byte, byte.
         */
        public final void readFrom(InputStream in)
        {
            // Reads the fields in exactly the order writeTo writes them; the body is read only
            // when the preceding flag is true.
            this.url = SecureString.of(StreamUtil.readString(in));
            if (StreamUtil.readBoolean(in)) {
                this.body = StreamUtil.readPrefixedBytes(in);
            }
            this.createdAt = StreamUtil.readLong(in);
            this.attempts = StreamUtil.readByte(in);
            this.maxAgeDays = StreamUtil.readByte(in);
            this.maxAttempts = StreamUtil.readByte(in);
        }

        /**
         * Serializes to output stream. Format: string, flag, [bytes], long, byte, byte, byte.
         */
        public final void writeTo(OutputStream out)
            throws IOException
        {
            // The flag goes before the body so readFrom knows whether length-prefixed bytes
            // follow.
            StreamUtil.writeString(out, SecureString.stringOf(this.url));
            StreamUtil.writeBoolean(out, this.body != null);
            if (this.body != null) {
                StreamUtil.writeBytesPrefixed(out, this.body, true);
            }

            StreamUtil.writeLong(out, this.createdAt);
            StreamUtil.writeByte(out, (byte) this.attempts);
            StreamUtil.writeByte(out, (byte) this.maxAgeDays);
            StreamUtil.writeByte(out, (byte) this.maxAttempts);
        }
    }

    /** Increments the named counter of the given type (0=system, 1=user), saving if requested. */
    private void incrementCounter(int type, String name, boolean flushImmediately)
    {
        // Type 0 selects the system list and any other value the user list; both lists are created
        // by start, so this must not run before start.
        Vector counters;
        if (type == 0) {
            counters = this.pendingCounters;
        } else {
            counters = this.pendingUserCounters;
        }

        AccessCounter counter = null;
        // Linear search by name; the loop condition stops at the first match.
        for (int i = 0; i < counters.size() && counter == null; i++) {
            AccessCounter candidate = (AccessCounter) counters.elementAt(i);
            boolean matches = name.equals(candidate.name);
            if (!matches) {
                continue;
            }
            counter = candidate;
        }

        // A new name enters with 0 and is then incremented, so the first call yields 1; two calls
        // of countAccess("boot") leave an entry that prints as boot+2.
        if (counter == null) {
            counter = new AccessCounter(name, 0L);
            counters.addElement(counter);
        }
        counter.count += 1L;

        // Save failures are ignored; the incremented count stays in memory and is written by the
        // next successful save.
        if (flushImmediately) {
            try {
                save();
            } catch (Exception e) {
                // silently ignore
            }
        }
    }

    /** A single pending access counter. */
    protected static class AccessCounter
    {
        /**
         * Name sent to the server inside the comma-joined values parameter of the counter request.
         */
        public String name;
        /**
         * Increments accumulated since the last successful flush.
         */
        public long count;

        public AccessCounter() {}

        public AccessCounter(String name, long count)
        {
            this.name = name;
            this.count = count;
        }

        /**
         * Formats name and count as "boot+3"; a negative count prints as "boot-3" because only
         * non-negative values get an explicit plus sign.
         */
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(this.name);
            if (this.count >= 0L) {
                sb.append("+");
            }
            sb.append(this.count);
            return sb.toString();
        }
    }

    /**
     * Adds a counter increment (1) for the given name and saves the state.
     */
    public final void countAccess(String name)
    {
        this.incrementCounter(0, name, true);
    }

    /**
     * Runs its body only once per instance: fields get defaults, onInit runs, then loadState
     * overrides them from savedState, so a saved serverMode of 0 selects devHost and anything
     * else, including -1 when there is no saved state, selects releaseHost.
     */
    public final void start(String devHost, String releaseHost, byte[] savedState)
    {
        boolean cancelled = false;
        if (!this.initialized) {
            this.reset();
            this.baseId = 177;
            this.serverMode = -1;
            this.retryCount = 0;
            this.allowRootCheck = true;
            this.pendingCounters = new Vector();
            this.pendingUserCounters = new Vector();
            this.onInit();
            this.loadState(savedState);

            String server = releaseHost;

            if (this.serverMode == 0) {
                server = devHost;
            }

            if (this.serverMode != 0) {
                // Production server: connect without prompting.
            } else if (this.serverMode != 0) {
                int choice;

                for (boolean forever = true; forever; ) {
                    Dialog prompt = new Dialog(4, "");
                    String live = "本番サーバーのユーザーIDです。\n本番サーバーへ接続しますか？";
                    prompt.setMessage(live);
                    choice = prompt.show();

                    if (choice != Dialog.BUTTON_YES) {
                        if (choice == Dialog.BUTTON_NO) {
                            Dialog confirm = new Dialog(3, "");
                            String devMsg = "開発サーバーへ接続します。";
                            confirm.setMessage(devMsg);
                            choice = confirm.show();
                            if (choice == Dialog.BUTTON_YES) {
                                this.serverMode = 0;
                                server = devHost;
                                forever = false;
                            }
                        } else if (choice == Dialog.BUTTON_CANCEL) {
                            cancelled = true;
                            forever = false;
                        }
                    } else {
                        Dialog confirm = new Dialog(3, "");
                        String liveMsg = "本番サーバーへ接続します。";
                        confirm.setMessage(liveMsg);
                        choice = confirm.show();
                        if (choice == Dialog.BUTTON_YES) {
                            forever = false;
                        }
                    }
                }
            } else {
                // Development mode shows an informational dialog and continues with devHost once
                // show returns.
                Dialog warn = new Dialog(0, "");
                String warnMsg = "開発サーバーのユーザーIDです。\n開発サーバーへ接続します。";
                warn.setMessage(warnMsg);
                warn.show();
            }

            IApplication app = IApplication.getInstance();
            // A cancelled choice clears all forms and terminates the application without saving;
            // initialized is still set afterwards.
            if (cancelled) {
                FormManager fm = app.getFormManager();
                fm.clearForms();
                app.terminate();
            } else {
                this.serverHost = new SecureString("http://" + server);
                if (!this.serverHost.hasSuffix("/")) {
                    this.serverHost = new SecureString(this.serverHost + "/");
                }
                // An empty country code selects the plain counter names and any other country the
                // _en variants.
                Intent intent = app.getIntent();
                String action = intent.getAction();
                Locale locale = Locale.getDefault();
                String country = locale.getCountry();
                boolean isEmpty = country.equals("");

                // On a launcher start with notifications not reported enabled, first_boot is
                // counted only while bootCount is 0, boot is counted every time, and bootCount
                // grows by one but stops at Integer.MAX_VALUE; otherwise only notify is counted,
                // and only for an empty country.
                if (action.equals("android.intent.action.MAIN")) {
                    NotificationManager nm = NotificationManager.getInstance();
                    boolean hasNotification = nm.isEnabled();
                    if (!hasNotification) {
                        if (this.bootCount == 0) {
                            if (isEmpty) {
                                this.countAccess("first_boot");
                            } else {
                                this.countAccess("first_boot_en");
                            }
                        }
                        if (isEmpty) {
                            this.countAccess("boot");
                        } else {
                            this.countAccess("boot_en");
                        }

                        if (this.bootCount < Integer.MAX_VALUE) {
                            this.bootCount += 1;
                        }
                    } else if (isEmpty) {
                        this.countAccess("notify");
                    }
                } else if (action.equals(MyInstall.actionInstallBonus.getPlainValue())) {
                    if (isEmpty) {
                        this.countAccess("install_bonus");
                    } else {
                        this.countAccess("install_bonus_en");
                    }
                } else if (action.equals(LobiManager.chatAction.getPlainValue())) {
                    this.countAccess("chat");
                } else if (action.equals(LobiManager.rankingAction.getPlainValue())) {
                    if (isEmpty) {
                        this.countAccess("lobi");
                    } else {
                        this.countAccess("lobi_en");
                    }
                }

                // Each countAccess has already saved; this final save also persists the bootCount
                // change made after those calls.
                this.save();
            }

            this.initialized = true;
        }
    }

    /**
     * ORs the bits in and replaces the SecureInt with a new one; flags 0x1 plus setFlag(0x10000)
     * gives 0x10001.
     */
    public final void setFlag(int flag)
    {
        this.flags = new SecureInt(this.flags.getInt() | flag);
    }

    /**
     * True when any bit of the mask is set: with flags 0x5, hasFlag(0xC) is true and hasFlag(0x8)
     * is false.
     */
    public final boolean hasFlag(int flag)
    {
        return (this.flags.getInt() & flag) != 0;
    }

    /**
     * Keeps the low 16 bits, which serialize stores with the state, and clears the high 16, which
     * serializeFlags stores separately: 0x00030005 becomes 0x00000005; onReset runs afterwards.
     */
    public final void resetFlags()
    {
        this.flags = new SecureInt(this.flags.getInt() & '\uffff');
        this.onReset();
    }

    protected void onReset() {}

    /**
     * Default returns false; nothing in this class calls it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    /**
     * Passes no body, so the URL never carries the _3 body digest.
     */
    public final String getUrl(String path)
    {
        return this.buildUrl(path, null);
    }

    /**
     * Counterpart of serializeFlags: the stored int is ORed onto the current low 16 bits,
     * discarding the current high bits, so current 0x00071234 and stored 0x00050000 give
     * 0x00051234; readAux then reads the subclass trailer. Null or empty data changes nothing.
     */
    public final void load(byte[] data)
        throws IOException
    {
        if (data == null || data.length == 0) {
            return;
        }

        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(data);
            int value = StreamUtil.readInt(in);
            this.flags = new SecureInt(this.flags.getInt() & '\uffff' | value);
            this.readAux(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * -65536 is 0xFFFF0000, so only the high 16 flag bits are written, followed by whatever
     * writeAux adds; load reads them back in the same order.
     */
    public final byte[] serializeFlags()
        throws IOException
    {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            int flags = this.flags.getInt() & -65536;
            StreamUtil.writeInt(out, flags);
            this.writeAux(out);
            return out.toByteArray();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Reads the subclass data that writeAux appended; the default reads nothing.
     */
    protected void readAux(InputStream in)
        throws IOException
    {
    }

    /**
     * Default writes nothing after the flag int.
     */
    protected void writeAux(OutputStream out)
        throws IOException
    {
    }

    /**
     * start must have run first. While started is false each call logs in; a failed login with
     * result code 4 shows the store prompt and leaves started false, otherwise onStart runs and
     * started becomes true so later calls do nothing.
     */
    public final void startService()
        throws Exception
    {
        if (!this.initialized) {
            throw new Exception("RalrarexServiceが初期化されていません");
        }
        if (!this.started) {
            if (!this.login() && Http.getResultCode() == 4) {
                RalrarexBase.showMarketPrompt();
            } else {
                this.onStart();
                this.started = true;
            }
        }
    }

    /**
     * Writes the state blob that loadState reads back field for field; any change to the order or
     * width of a field must be made in both methods.
     */
    public final byte[] serialize()
    {
        try {
            if (!this.initialized) {
                // Before start completes the result is empty, which loadState treats as no saved
                // state.
                return new byte[0];
            }
            ByteArrayOutputStream out = null;
            try {
                out = new ByteArrayOutputStream();
                // Version header.
                StreamUtil.writeByte(out, (byte) 0);

                // Identity fields
                StreamUtil.writeString(out, this.userId.toString());
                StreamUtil.writeString(out, this.sessionKey.toString());
                // serverMode is written as one byte, which holds the -1 marker as well as 0 and 1.
                StreamUtil.writeByte(out, (byte) this.serverMode);
                StreamUtil.writeInt(out, this.bootCount);
                StreamUtil.writeLong(out, this.cheatScore);
                // Flags: low 16 bits only; serializeFlags carries the high bits.
                StreamUtil.writeInt(out, this.flags.getInt() & '\uffff');

                // System counters
                StreamUtil.writeByte(out, (byte) this.pendingCounters.size());
                for (int i = 0; i < this.pendingCounters.size(); i++) {
                    AccessCounter counter = (AccessCounter) this.pendingCounters.elementAt(i);
                    StreamUtil.writeString(out, counter.name);
                    StreamUtil.writeLong(out, counter.count);
                }

                // User counters
                StreamUtil.writeByte(out, (byte) this.pendingUserCounters.size());
                for (int i = 0; i < this.pendingUserCounters.size(); i++) {
                    AccessCounter counter = (AccessCounter) this.pendingUserCounters.elementAt(i);
                    StreamUtil.writeString(out, counter.name);
                    StreamUtil.writeLong(out, counter.count);
                }

                // Pending connect tasks
                StreamUtil.writeInt(out, this.pendingTasks.size());
                for (int i = 0; i < this.pendingTasks.size(); i++) {
                    ConnectTask task = (ConnectTask) this.pendingTasks.elementAt(i);
                    task.writeTo(out);
                }

                // Subclass-specific trailer
                this.writeExtra(out);
                byte[] result = out.toByteArray();
                return result;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } catch (Throwable t) {
            // Any failure, including an IOException, leaves unchecked through sneakyThrow, so the
            // method declares no throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends the path as one URL-encoded parameter, decodes the first response part as UTF-8 and
     * splits it on newlines with StringUtil.splitNonEmpty; an empty reply gives an empty array.
     */
    public static String[] getLines(String path)
        throws UnsupportedEncodingException
    {
        String url = "";
        url = url + buildParam("", path);
        byte[] response = requestBytes(url, null);
        String text = new String(response, "UTF-8");
        if (text.length() == 0) {
            return new String[0];
        }
        return StringUtil.splitNonEmpty(text, "\n");
    }

    public final boolean isInitialized()
    {
        return this.initialized;
    }

    /**
     * Returns the first response part or null when there is none. With a null path sendRequest
     * sends nothing but still flushes pending counters and tasks, which is how login uses it.
     */
    public static byte[] fetchBytes(String path)
    {
        byte[][] responses = sendRequest(path, null, false);
        byte[] result;
        if (responses == null || responses.length == 0) {
            result = null;
        } else {
            result = responses[0];
        }
        return result;
    }

    public final boolean isLoggedIn()
    {
        return this.loggedIn;
    }

    /**
     * Returns the server-assigned login ID, or the base ID if none has been assigned.
     */
    public final int getId() {
        // loginId stays 0 until a login stores the server value, so before that the result is
        // baseId, which start sets to 177.
        if (loginId == 0) {
            return baseId;
        }
        return loginId;
    }

    public final long getCheatScore() {
        return cheatScore;
    }

    /**
     * Returns true if a valid user ID exists (non-empty after SecureString decoding).
     */
    public final boolean hasUserId() {
        String plain = SecureString.stringOf(userId);
        return (plain.length() > 0);
    }

    public final String getUserId()
    {
        return SecureString.stringOf(this.userId);
    }

    public final String getSessionKey()
    {
        return SecureString.stringOf(this.sessionKey);
    }

    /**
     * Only runs while logged in. Pending system counters are joined as "boot+2,cheat+1" and sent
     * to counter.php with the package name; the list is swapped for an empty one before sending,
     * so the save after success persists the cleared list, and on failure the old list is put back
     * and the error ends the counter step. User counters go the same way to user_counter.php
     * without the package name.
     */
    protected void flushCounters(String path, byte[] body, boolean sync)
{
    // Attempt to flush stored counters to the server.
    try {
        if (loggedIn) {
            if (pendingCounters.size() > 0) {
                String counterList = "";
                int i = 0;
                while (i < pendingCounters.size()) {
                    if (counterList.length() > 0) {
                        counterList = counterList + ",";
                    }
                    counterList = counterList + pendingCounters.elementAt(i);
                    i++;
                }
                String counterUrl = CounterName + buildParam("values", counterList) +
                                    buildParam("pkg", IApplication.getInstance().getPackageName());
                Vector old_counters = pendingCounters;
                pendingCounters = new Vector();
                try {
                    String full_url = getUrl(counterUrl);
                    Http.request(full_url, null, true);
                    save();
                } catch (Exception ex) {
                    pendingCounters = old_counters;
                    throw ex;
                }
            }

            if (pendingUserCounters.size() > 0) {
                String userCounterList = "";
                int j = 0;
                while (j < pendingUserCounters.size()) {
                    if (userCounterList.length() > 0) {
                        userCounterList = userCounterList + ",";
                    }
                    userCounterList = userCounterList + pendingUserCounters.elementAt(j);
                    j++;
                }
                String userCounterUrl = UserCounterName + buildParam("values", userCounterList);
                Vector old_user_counters = pendingUserCounters;
                pendingUserCounters = new Vector();
                try {
                    String full_user_url = getUrl(userCounterUrl);
                    Http.request(full_user_url, null, true);
                    save();
                } catch (Exception ex2) {
                    pendingUserCounters = old_user_counters;
                    throw ex2;
                }
            }
        }
    } catch (Exception ex) {
        // counter flush errors are swallowed
    }

    // Attempt to flush pending tasks. Failure to flush tasks is non-fatal.
    try {
        // Runs even when the counter step failed; flushTasks itself returns early when not logged
        // in.
        flushTasks();
    } catch (Exception ex) {
        // non-fatal: task flush errors are swallowed
    }
}

    /** Server-side counter endpoints. */
    private static final String CounterName = "counter.php";

    /**
     * Endpoint for the user counter list; CounterName receives the system list together with the
     * package name.
     */
    private static final String UserCounterName = "user_counter.php";

    /**
     * Only clears started; start calls it before loading state, and a later call lets startService
     * log in again.
     */
    public void reset()
    {
        this.started = false;
    }

    /**
     * Subclass trailer written last by serialize; readExtra must consume exactly the same bytes.
     */
    protected void writeExtra(OutputStream out)
        throws IOException {}

    /**
     * Sends login.php with the user id, country, package name, a root flag and baseId, using the
     * signature bytes as body. The root flag is 1 only when the country code is empty,
     * allowRootCheck is set and isRooted reports true. An exception with Http result code 4
     * returns false; other exceptions propagate.
     */
    public final boolean login()
    {
        boolean ok = true;
        Locale locale = Locale.getDefault();
        String[] lines;

        try {
            String userId = SecureString.stringOf(this.userId);
            String country = locale.getCountry();
            String packageName = IApplication.getInstance().getPackageName();
            String rooted = locale.getCountry().equals("") && this.allowRootCheck && RalrarexBase.isRooted() ? "1" : "0";

            byte[] vb = getSignature().getBytes();
            String info = String.valueOf(this.baseId);
            String loginUrl = "login.php" + buildParam("userid", userId) 
                    + buildParam("", country) + buildParam("pkg", packageName) 
                    + buildParam("", rooted) + buildParam("", info);

            String full_url = buildUrl(loginUrl, vb);
            byte[] response = Http.request(full_url, vb, true);

            lines = StringUtil.splitTrimmed(new String(response), "\n");
        } catch (Exception e) {
            if (Http.getResultCode() != 4) {
                throw e;
            }
            return false;
        }

        // The reply is read as trimmed lines: login id, server time, user id, session key and
        // status. Parsing happens outside the try, so a reply with fewer than five lines or
        // non-numeric values throws instead of returning false.
        this.loginId = Integer.parseInt(lines[0]);
        long serverTime = Long.parseLong(lines[1]);
        this.userId = new SecureString(lines[2]);
        this.sessionKey = new SecureString(lines[3]);
        this.status = Integer.parseInt(lines[4]);

        ClockTime.setServerTime(serverTime);
        // A first successful login without a saved server mode marks the session as production,
        // and start reads that value back from the saved state.
        if (this.serverMode == -1) {
            this.serverMode = 1;
        }

        this.save();
        // loggedIn is set before fetchBytes(null) so the counter and task flush it triggers passes
        // the logged-in checks.
        this.loggedIn = true;
        fetchBytes(null);
        return ok;
    }

    /**
     * Same as fetchBytes but with a body; returns the first response part or null.
     */
    private static byte[] requestBytes(String path, byte[] body)
    {
        byte[][] responses = sendRequest(path, body, false);
        return responses != null && responses.length != 0 ? responses[0] : null;
    }

    /**
     * Processes the queue from the head. Each task is removed before its send, and a task whose
     * URL lacks &userid= gets the current user id appended. Success moves on to the next task; the
     * first failure ends the call.
     */
    private void flushTasks()
    {
        if (!this.loggedIn) {
            return;
        }

        while (this.pendingTasks.size() > 0) {
            ConnectTask task = (ConnectTask) this.pendingTasks.firstElement();
            this.pendingTasks.removeElementAt(0);

            try {
                task.attempts++;
                String url = SecureString.stringOf(task.url);
                if (!url.contains("&userid=")) {
                    url = url + "&userid=" + SecureString.stringOf(this.userId);
                }
                Http.request(url, task.body, true);
            } catch (Throwable t) {
                // Result code 2 undoes the attempt count and puts the task back at the head,
                // keeping queue order for the next flush.
                if (Http.getResultCode() == 2) {
                    task.attempts--;
                    this.pendingTasks.insertElementAt(task, 0);
                    return;
                }
                // Age is counted in whole days, so 3 days and 5 hours gives 3; with maxAgeDays 3,
                // or with maxAttempts 3 on the third attempt, the task is dropped, otherwise it
                // moves to the tail.
                long elapsed = ClockTime.getTime() - task.createdAt;
                long days = elapsed / 86400000L;
                boolean expired = (task.maxAgeDays != -1) && (days >= task.maxAgeDays);
                boolean exceeded = (task.maxAttempts != -1) && (task.attempts >= task.maxAttempts);
                if (expired || exceeded) {
                    return;
                }
                this.pendingTasks.addElement(task);
                return;
            }
        }
    }

    /**
     * Every static helper ends here. A non-null request triggers login first when needed, is
     * turned into a URL by buildUrl and sent through Http with the separated flag; a null request
     * sends nothing. flushCounters runs in both cases, so each call also pushes pending counters
     * and queued tasks.
     */
    private static byte[][] sendRequest(String request, byte[] body, boolean separated)
    {
        RalrarexBase instance = RalrarexBase.instance;
        if (request != null && !instance.loggedIn) {
            instance.login();
        }
        byte[][] result = null;
        if (request != null) {
            String preparedUrl = instance.buildUrl(request, body);
            result = Http.sendRequest(preparedUrl, body, true, separated);
        }
        instance.flushCounters(request, body, separated);
        return result;
    }
    /**
     * An absolute http URL is cut to the part after its last slash, the query is split at the
     * first ? or else the first &, pid=999 and userid are added when absent, and the result is
     * placed under serverHost plus android/. The query is then encrypted and Base64-encoded into
     * _1 with its MD5 hex in _2, and a body adds its MD5 hex as _3.
     */
    public final String buildUrl(String path, byte[] body)
{
    String url = path, perm = "", env = "", ver = "";

    // 最後のスラッシュまでを取り除く
    if (url.startsWith("http://")) {
        // An absolute URL ending in /gamedata.php&mode=get is cut to gamedata.php&mode=get before
        // the query is split.
        int idx = url.lastIndexOf('/');
        if (idx != -1) {
            url = url.substring(idx + 1);
        }
    }

    // 引数部を取りだす
    int splitPos = url.indexOf("?");
    // Helpers build paths like gamedata.php&mode=search without a ?, so the first & also marks the
    // start of the query.
    if (splitPos == -1) {
        splitPos = url.indexOf("&");
    }
    if (splitPos != -1) {
        perm = url.substring(splitPos + 1);
        url = url.substring(0, splitPos);
        if (perm.length() > 0) {
            perm = "&" + perm;
        }
    }

    // 最初のパラメータ
    if (!perm.contains("&pid=")) {
        perm += buildParam("pid=", String.valueOf(999));
    }
    if (!perm.contains("")) {
        perm += buildParam("", String.valueOf(this.baseId));
    }
    // An empty user id makes buildParam return an empty string, so no userid parameter is added
    // before login.
    if (!perm.contains("&userid=")) {
        String uidStr = SecureString.stringOf(this.userId);
        perm += buildParam("userid=", uidStr);
    }

    // 二重のアンパサンドを削除
    perm = StringUtil.replaceAll(perm, "&&", "&");

    // URL作成第一段階
    String baseUrl;
    // perm starts with &, so substring(1) drops it: counter.php plus &values=boot%2B1&pid=999
    // becomes counter.php?values=boot%2B1&pid=999.
    if (perm.length() > 0) {
        baseUrl = url + "?" + perm.substring(1);
    } else {
        baseUrl = url;
    }

    baseUrl = this.serverHost.toString() + "android/"
            + baseUrl;

    // android_idの置き換え
    String eto = "NULLGWDOCOMO";
    int epos = baseUrl.indexOf(eto);
    while (epos != -1) {
        baseUrl = baseUrl.substring(0, epos) + "android_id"
                + baseUrl.substring(epos + eto.length());
        epos = baseUrl.indexOf(eto);
    }

    // Only a URL with a query gets _1 and _2; the part after ? is replaced entirely, so the plain
    // parameters do not appear in the final URL.
    int mPos = baseUrl.indexOf('?');
    if (mPos != -1) {
        perm = baseUrl.substring(mPos + 1);
        baseUrl = baseUrl.substring(0, mPos);

        // URLを一応暗号化
        byte[] permBytes = perm.getBytes();
        byte[] passwordData = {};
        // Encrypter.encrypt's return value is not used; the Base64 text is built from the same
        // array passed to it.
        Encrypter.encrypt(permBytes, passwordData);
        perm = Base64.encode(permBytes);

        // ダイジェストの付加
        String digest = "&_1=" + URLEncoder.encode(perm);
        // _1 carries the URL-encoded Base64 text and _2 the MD5 hex of that text before
        // URL-encoding.
        String digestId1 = digest + "&_2=" + MD5.hexDigest(perm.getBytes());

        perm = digestId1;
    } else {
        perm = "";
    }

    // A request body is hashed separately into _3, so login and gamedata writes carry a digest of
    // their payload.
    if (body != null) {
        String digestId2 = MD5.hexDigest(body);
        perm += "&_3=" + digestId2;
    }

    if (Language.isJapanese()) {
        perm += ver;
    }
    perm += env;

    // 最終的な合成
    String fullUrl = baseUrl;
    // perm begins with &_1=, so dropping its first character gives the final ?_1=...&_2=... form.
    if (perm.length() > 0) {
        fullUrl += "?" + perm.substring(1);
    }

    return fullUrl;
}

    /**
     * Wraps the record in a one-element array; the result is the same record when nothing was read
     * back, or a refreshed copy when syncRecords parsed a reply.
     */
    public static GameDataRecord syncRecord(GameDataRecord record)
        throws IOException
{
    GameDataRecord[] records = new GameDataRecord[1];
    records[0] = record;
    GameDataRecord[] result = syncRecords(records);
    return result[0];
}

    /**
     * Parses a serialized saved-state byte array. If valid, populates the RalrarexBase fields.
     * Subclass-specific fields are read via readExtra before the method returns.
     */
    private void loadState(byte[] savedState)
    {
        // Null or empty input leaves the defaults set by start, which is also what serialize
        // produces before start finishes.
        if (savedState == null || savedState.length == 0) {
            return;
        }

        try {
            ByteArrayInputStream in = null;
            try {
                in = new ByteArrayInputStream(savedState);

                // Version header (1 byte).
                StreamUtil.readByte(in);

                // Identity fields
                this.userId = new SecureString(StreamUtil.readString(in));
                this.sessionKey = new SecureString(StreamUtil.readString(in));
                // The restored serverMode decides in start whether devHost is used.
                this.serverMode = StreamUtil.readByte(in);
                this.bootCount = StreamUtil.readInt(in);
                this.cheatScore = StreamUtil.readLong(in);
                // All 32 bits are replaced, but serialize writes only the low 16, so high bits
                // come back only through load.
                this.flags = new SecureInt(StreamUtil.readInt(in));

                // System counters
                this.pendingCounters = new Vector();
                // List sizes are read as single bytes, matching serialize.
                int systemCount = StreamUtil.readByte(in);
                for (int i = 0; i < systemCount; i++) {
                    AccessCounter counter = new AccessCounter(StreamUtil.readString(in), StreamUtil.readLong(in));
                    this.pendingCounters.addElement(counter);
                }

                // User counters
                this.pendingUserCounters = new Vector();
                int userCount = StreamUtil.readByte(in);
                for (int i = 0; i < userCount; i++) {
                    AccessCounter counter = new AccessCounter(StreamUtil.readString(in), StreamUtil.readLong(in));
                    this.pendingUserCounters.addElement(counter);
                }

                // Pending connect tasks
                this.pendingTasks = new Vector();
                // Tasks are restored in queue order, so flushTasks resumes with the same head.
                int taskCount = StreamUtil.readInt(in);
                for (int i = 0; i < taskCount; i++) {
                    ConnectTask task = new ConnectTask();
                    task.readFrom(in);
                    this.pendingTasks.addElement(task);
                }

                // Subclass-specific trailer.
                this.readExtra(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Throwable t) {
            // Truncated or malformed data surfaces as an unchecked exception, which leaves start
            // before initialized is set.
            throw sneakyThrow(t);
        }
    }

    /** Returns 1 for quoted string columns, 2 for compressed columns, 0 otherwise and -1 for missing input. */
    private static int columnType(String table, String field)
    {
        // Only the t_gamedata table is classified; any other table behaves like missing input and
        // yields -1, which transformValue and restoreValue pass through unchanged. The field is
        // trimmed first, so " s3 " counts as a quoted string column like country, ins_date, login
        // or upload.
        int typeId = -1;
        if (table != null && field != null) {
            String name = field.trim();
            if (table.equals("t_gamedata")) {
                typeId = name.matches("^(s[0-9]+|country|ins_date|login|upload)$") ? 1 : name.matches("") ? 2 : 0;
            }
        }
        return typeId;
    }

    /**
     * Splits on commas with trimming and rejoins with single commas, so " friendid , number "
     * becomes "friendid,number"; null stays null.
     */
    private static String normalizeFields(String fields)
    {
        String result;
        if (fields == null) {
            result = null;
        } else {
            String[] parts = StringUtil.splitTrimmed(fields, ",");
            result = "";
            for (int i = 0; i < parts.length; i++) {
                if (result.length() > 0) {
                    result = result + ",";
                }
                result = result + parts[i].trim();
            }
        }
        return result;
    }

    /**
     * For each comma-separated condition the operators are tried longest first, so <=> is not
     * taken for =, and an operator at the first or last position is ignored. Conditions on string
     * columns get their value quoted through transformValue, so s1=it's becomes s1='it''s', while
     * pid=999 passes unchanged.
     */
    private static String normalizeWhere(String where)
        throws UnsupportedEncodingException
    {
        String result;
        if (where == null) {
            result = null;
        } else {
            String[] operators = {"<=>", "<>", "!=", "="};
            String[] conditions = StringUtil.splitTrimmed(where, ",");
            result = "";
            for (int i = 0; i < conditions.length; i++) {
                String condition = conditions[i];
                for (int j = 0; j < operators.length; j++) {
                    int pos = condition.indexOf(operators[j]);
                    if (pos != -1 && pos != 0 && pos != condition.length() - 1) {
                        String column = condition.substring(0, pos);
                        if (columnType("t_gamedata", column) == 1) {
                            // 文字列カラムの値をクォートする
                            String operator = condition.substring(pos, operators[j].length() + pos);
                            byte[] quoted = transformValue("t_gamedata", column,
                                    condition.substring(operators[j].length() + pos).getBytes());
                            condition = column + operator + new String(quoted, "UTF-8");
                            break;
                        }
                    }
                }
                if (result.length() > 0) {
                    result = result + ",";
                }
                result = result + condition;
            }
        }
        return result;
    }

    /**
     * String columns (type 1) are trimmed and wrapped in single quotes with inner quotes doubled,
     * so ab'c becomes 'ab''c', unless the trimmed text is exactly CURRENT_TIMESTAMP(), which is
     * left as written; the result is encoded as UTF-8. Type 2 values get a one-byte tag: 1 and the
     * compressed bytes when compression is strictly shorter, otherwise 0 and the raw bytes. Other
     * types and null values come back unchanged.
     */
    protected static byte[] transformValue(String table, String field, byte[] value)
    {
        byte[] loaded = null;
        byte[] encodingBytes = value;
        int typeId;

        if (encodingBytes != null) {
            typeId = columnType(table, field);
            // typeId=0: passthrough

            if (typeId == 1) {
                // string column
                String stringObj = new String(encodingBytes);
                String trimmed = stringObj.trim();

                String current_timestamp = "CURRENT_TIMESTAMP()";
                boolean isTimestamp = trimmed.equals(current_timestamp);

                if (!isTimestamp) {
                    StringBuilder sb = new StringBuilder();
                    char ch;
                    int i = 0;

                    while (i < trimmed.length()) {
                        ch = trimmed.charAt(i);
                        sb.append(ch);
                        if (ch == '\'') {
                            sb.append(ch);
                        }
                        i++;
                    }

                    String escaped = sb.toString();
                    stringObj = "'" + escaped + "'";
                }
                try {
                    encodingBytes = stringObj.getBytes("UTF-8");
                } catch (Exception ex) {
                    encodingBytes = stringObj.getBytes();
                }
            } else if (typeId == 2) {
                // compressed column
                byte[] containerBytes = null;
                try {
                    // A 10-byte value that compresses to 14 bytes is sent raw as 11 bytes with tag
                    // 0; any exception here also falls back to the raw form because loaded then
                    // ends up null.
                    containerBytes = Compress.compress(encodingBytes);
                    if (containerBytes.length < encodingBytes.length) {
                        loaded = containerBytes;
                    }
                } catch (Exception ex) {
                    loaded = containerBytes;
                }

                if (loaded == null) {
                    // uncompressed: format byte 0 followed by the data
                    byte[] containerData = new byte[encodingBytes.length + 1];
                    byte flag = 0;
                    containerData[0] = flag;
                    System.arraycopy(encodingBytes, 0, containerData, 1, encodingBytes.length);
                    encodingBytes = containerData;
                } else {
                    // compressed: format byte 1 followed by the compressed data
                    byte[] containerData = new byte[loaded.length + 1];
                    byte flag = 1;
                    containerData[0] = flag;
                    encodingBytes = containerData;
                    System.arraycopy(loaded, 0, containerData, 1, loaded.length);
                }
            }
        }

        return encodingBytes;
    }

    /**
     * Reverses transformValue's type 2 framing: a leading 1 means the rest is decompressed, any
     * other tag returns the rest as is, and an empty array is left alone. Type 1 bytes are decoded
     * as UTF-8 and re-encoded in the platform default charset, with no quotes removed.
     */
    private static byte[] restoreValue(String table, String field, byte[] value)
{
    byte[] dataBytes = value;
    int typeId;

    if (dataBytes != null) {
        typeId = columnType(table, field);
        // typeId=0: passthrough

        if (typeId == 1) {
            // string column
            try {
                dataBytes = new String(dataBytes, "UTF-8").getBytes();
            } catch (Exception ex) {
            }
        } else if (typeId == 2 && dataBytes.length > 0) {
            // compressed column: first byte is the format tag, the rest is the data
            byte formatByte = dataBytes[0];
            boolean is_compressed = (formatByte == 1);
            byte[] rawData = new byte[dataBytes.length - 1];
            System.arraycopy(dataBytes, 1, rawData, 0, rawData.length);
            if (is_compressed) {
                dataBytes = Compress.decompress(rawData);
            } else {
                dataBytes = rawData;
            }
        }
    }

    return dataBytes;
}
    /**
     * Null fields and where fall back to defaults. With an orderField and value left at
     * Long.MIN_VALUE, value becomes the midpoint of a positive range, so low 100 and high 300 give
     * 200, while an empty or inverted range keeps only the field name in the value parameter. Null
     * parameters such as order, and value when there is no orderField, are left out by buildParam.
     */
    public static GameDataRecord[] searchRecords(String fields, String where, String orderField, 
                                                  long value, long lowBound, long highBound, String limit)
        throws IOException
{
    // fields default string
    if (fields == null) {
        fields = "friendid,number,v0";
    }
    // where default string
    if (where == null) {
        where = "pid=999,ban=0,is_alive=1,reg_friend=1";
    }
    // normalize fields and where
    fields = normalizeFields(fields);
    // middle value if needed
    if (orderField != null && value == Long.MIN_VALUE) {
        long diff = highBound - lowBound;
        if (diff > 0) {
            value = lowBound + diff / 2;
        }
    }
    where = normalizeWhere(where);
    // Fields are split after normalisation, and each response row lists its field values in this
    // same order.
    String[] fieldsArr = StringUtil.splitTrimmed(fields, ",");
    // build parameters
    String params = "gamedata.php" + buildParam("mode", "search") + buildParam("get", fields) + buildParam("where", where) + buildParam("order", null) ;
    if (orderField != null) {
        String valStr = orderField;
        if (value != Long.MIN_VALUE) {
            valStr = orderField + "," + value;
        }
        params += buildParam("value", valStr) + buildParam("", String.valueOf(lowBound)) ;
        params += buildParam("high", String.valueOf(highBound)) ;
    } else {
        params += buildParam("value", null) + buildParam("", null) ;
    }
    params += buildParam("count", limit) + buildParam("logic", String.valueOf(2)) ;
    // Each response part holds one row: friendId, number, then for each requested field an int
    // length, -1 meaning null, followed by that many bytes.
    byte[][] result = sendRequest(params, null, true);
    // create records
    GameDataRecord[] recs = new GameDataRecord[result.length];
    // fill each record
    int i = 0;
    while (i < result.length) {
        GameDataRecord record = new GameDataRecord();
        recs[i] = record;
        ByteArrayInputStream bis = null;
        // read data
        try {
            bis = new ByteArrayInputStream(result[i]);
            record.friendId = new SecureInt(StreamUtil.readInt(bis));
            record.number = new SecureInt(StreamUtil.readInt(bis));
            // read fields
            int f = 0;
            while (f < fieldsArr.length) {
                String name = fieldsArr[f].trim();
                byte[] data = null;
                int len = StreamUtil.readInt(bis);
                if (len != -1) {
                    data = StreamUtil.readBytes(bis, len);
                }
                record.setBytes(name, data);
                f = f + 1;
            }
        } finally {
            if (bis != null) {
                bis.close();
            }
        }
        i = i + 1;
    }
    return recs;
}
    /**
     * Writes and reads records in one request. Indices are sorted by friendId*1000+number without
     * moving the records, so friend 1 number 999 (1999) comes before friend 2 number 5 (2005). The
     * set list takes copyFiltered(true) of each record and the get list copyFiltered(false);
     * records with no entries are skipped, and if both lists are empty the input comes back
     * unchanged without a request.
     */
    public static GameDataRecord[] syncRecords(GameDataRecord[] records)
        throws IOException
{
    if (records.length != 0) {

        Vector[] vArray = new Vector[2];

        // ソート前のインデックスを作成
        int[] order = new int[records.length];
        int x = 0;
        while (x < order.length) {
            order[x] = x;
            x++;
        }

        // 処理をソート
        for (int i = 0; i < order.length - 1; i++) {
            // Bubble passes from the end move the smaller key forward; equal keys are not swapped,
            // so they keep their input order.
            int j = order.length - 1;
            while (j > i) {

                GameDataRecord gdrPrev = records[order[j - 1]];
                GameDataRecord gdrCurr = records[order[j]];

                long lv = gdrPrev.friendId.getInt() * 1000L + gdrPrev.getNumber();
                long comparers = gdrCurr.friendId.getInt() * 1000L;

                if (lv > gdrCurr.getNumber() + comparers) {
                    int temp = order[j];
                    order[j] = order[j - 1];
                    order[j - 1] = temp;
                }

                j--;
            }
        }

        byte[] bytes;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();

            int k = 0;
            while (k < vArray.length) {

                Vector vec = new Vector();
                vArray[k] = vec;

                int i = 0;
                while (i < order.length) {

                    // 一行分の更新データを取り出す
                    GameDataRecord gdrSort1 = records[order[i]];
                    boolean isSet = (k == 0);

                    gdrSort1 = gdrSort1.copyFiltered(isSet);
                    if (gdrSort1.entries.size() > 0) {
                        vec.addElement(gdrSort1);
                    }
                    i++;
                }
                // バッファにベクタのサイズ(int)を追加
                if (vec.size() != 0) {
                    StreamUtil.writeInt(bos, vec.size());
                    for (i = 0; i < vec.size(); i++) {
                        // バッファに一行分の更新データを追加
                        GameDataRecord vecElm = (GameDataRecord) vec.elementAt(i);
                        vecElm.save(bos);
                    }
                }
                // データがなくても次に進む
                k++;
            }

            // バイト配列取得
            bytes = bos.toByteArray();
        } finally {
            if (bos != null) {
                bos.close();
            }
        }

        // 送信データなし
        if (vArray[0].size() == 0 && vArray[1].size() == 0) {
            return records;
        }

        String mode = "";

        // 書き込み要求モードの構築
        for (int i = 0; i < vArray.length; i++) {

            // mode becomes set, get or set,get depending on which lists have entries.
            if (vArray[i].size() != 0) {
                if (mode.length() > 0) {
                    mode = mode + ",";
                }
                if (i == 0) {
                    mode = mode + "set";
                } else if (i == 1) {
                    mode = mode + "get";
                }
            }
        }

        mode = "gamedata.php" + buildParam("mode", mode);
        byte[][] result;
        // Only a request with get entries parses a reply; a set-only request is sent through
        // requestBytes and the input array is returned as is.
        if (vArray[1].size() > 0) {
            result = sendRequest(mode, bytes, true);
        } else {
            requestBytes(mode, bytes);
            result = null;
        }

        // 取得した場合は取得したデータを復帰
        if (result != null) {

            // 配列コピー
            GameDataRecord[] copy = new GameDataRecord[records.length];

            // Results go into copies marked not ready; a copy becomes ready only when a reply part
            // matches it.
            for (int i = 0; i < records.length; i++) {
                // 元のレコードを丸ごとコピー
                copy[i] = records[i].copy();
                copy[i].ready = false;
            }

            // 取得に成功していれば入れる
            for (int i = 0; i < result.length; i++) {

                // 一行づつ処理
                if (result[i].length != 0) {

                    ByteArrayInputStream bis = null;
                    try {
                        bis = new ByteArrayInputStream(result[i]);

                        // IDを取り出す
                        int ownerId = StreamUtil.readInt(bis);
                        int friendId = StreamUtil.readInt(bis);
                        int number = StreamUtil.readInt(bis);

                        // 対応するIDを含むレコードを持ってくる
                        GameDataRecord rec = null;

                        int m = 0;
                        while (m < copy.length) {

                            GameDataRecord rec_curr = copy[m];

                            // An owner of -1 is one the client does not know.
                            if (!(rec_curr.userId.getInt() != ownerId && rec_curr.userId.getInt() != -1
                                    || rec_curr.friendId.getInt() != friendId || rec_curr.number.getInt() != number)) {
                                rec = rec_curr;
                                break;
                            }
                            m++;
                        }

                        rec.ready = true;
                        // 更新データの個数を取り出す
                        int count = StreamUtil.readInt(bis);

                        // Each entry is a key, an int length with -1 meaning null, and the bytes,
                        // decoded by restoreValue before loadBytes stores them.
                        for (int j = 0; j < count; j++) {

                            // 更新データ名を取り出す
                            String key = StreamUtil.readString(bis);

                            byte[] data = null;
                            int length = StreamUtil.readInt(bis);
                            if (length != -1) {
                                data = StreamUtil.readBytes(bis, length);
                            }

                            // 復旧
                            byte[] value = restoreValue("t_gamedata", key, data);

                            // レコードを設定
                            rec.loadBytes(key, value);
                        }
                    } finally {
                        if (bis != null) {
                            bis.close();
                        }
                    }       
                }
            }

            // The caller gets the copies, so the records passed in keep their old values.
            records = copy;
        }
    }

    return records;
}
    /**
     * Reads the trailer written by writeExtra; loadState calls it last.
     */
    protected void readExtra(InputStream in) throws IOException {}
    /**
     * Requests a ranking over column with order=DESC for the given friendid, with self=1 and top
     * set from count, or 0 when count is null. Null where and fields get defaults; the default
     * where has no reg_friend condition, unlike searchRecords. The result has two slots, one per
     * response part, and a slot with no part stays null.
     */
    public static GameDataRecord[][] rankRecords(String id, String fields, String where, String column, String count)
        throws IOException
{
     // 検索フィールドを調べる
    where = where != null ? where : "pid=999,ban=0,is_alive=1";
    String cnt = count != null ? count : "0";
    fields = fields != null ? fields : "friendid,number,v0";

    fields = normalizeFields(fields);
    where = normalizeWhere(where);
    String[] spfields = StringUtil.splitTrimmed(fields, ",");
   
    // ランキング取得リクエストを送信
    String body = "gamedata.php" + buildParam("mode", "rank") + buildParam("friendid", id);
    body += buildParam("get", fields) + buildParam("where", where) + buildParam("column", column);
    body += buildParam("top", cnt) + buildParam("self", "1");
    body += buildParam("order", "DESC");

    byte[][] result = sendRequest(body, null, true);

    GameDataRecord[][] records = new GameDataRecord[2][]; 

    int n = 0;
    while (n < result.length) {
        // 二次元目のサイズを取りだす
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(result[n]);
            // Each part starts with its row count; each row holds friendId, number, an int rank
            // stored under _rank, then the requested fields as length-prefixed bytes with -1 for
            // null.
            int size = StreamUtil.readInt(bis);
        
            records[n]  = new GameDataRecord[size];
        
            int p = 0;
            while (p < records[n].length) {
                GameDataRecord record = new GameDataRecord();
                records[n][p] = record;

                // フレンドIDを取り出す
                record.friendId = new SecureInt(StreamUtil.readInt(bis));
                record.number = new SecureInt(StreamUtil.readInt(bis));
                // ランクを取り出す
                record.setLong("_rank", StreamUtil.readInt(bis));

                // 値を取り出す
                int i = 0;
                while (i < spfields.length) {
                
                    String key = spfields[i].trim();
                    int len = StreamUtil.readInt(bis);
        
                    byte[] data = null;
                    if (len != -1) {
                        data = StreamUtil.readBytes(bis, len);
                    }
                    // レコードを設定
                    record.setBytes(key, data);
                    i++;
                }
                p++;
            }
        } finally {
            if (bis != null) {
                bis.close();
            }
        }
        n++;
    }
    return records;
}
}
