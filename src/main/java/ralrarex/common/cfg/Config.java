/*
 * Holds process-wide settings as static fields: defaults for screen size, language and flags, plus
 * service URLs that initUrls derives from the jar location. The class is never instantiated;
 * callers read and write the fields directly.
 */
package ralrarex.common.cfg;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

public class Config {
    public static boolean enabled = true;
    public static int selectedIndex = -1;
    public static String carrierId = "NULLGWDOCOMO";
    public static int language;
    public static boolean debug = false;
    public static boolean soundOn = false;
    public static boolean fullscreen = false;
    public static int screenWidth = 240;
    public static int screenHeight = 240;
    public static String registUrl;
    public static String rankingUrl;
    public static String registScoreUrl;
    public static String getScoreUrl;
    public static String resourceUrl;
    public static String portalUrl;
    public static String saveUrl;
    public static String jarUrl;
    public static String phpUrl;
    public static String howtoUrl;
    public static String supportUrl;
    public static final String MARKET_URL = "market://details?id=net.pelratra.android.kairoclub";
    public static int pageIndex = 0;
    public static final String[] stringArgs = {
        "", "", ""
    };
    public static int retryCount = 0;
    public static long startTime = 0;
    public static long lastTime = 0;
    private static String platform;

    private static boolean[] flags = null;

    /**
     * Private so the class is used only through its static members.
     */
    private Config() {
    }

    /**
     * Swaps file extensions for the formats used on this platform, e.g. "title.gif" becomes
     * "title.png" and "bgm.mld" becomes "bgm.ogg".
     */
    public static String toResourceName(String filename) {
        filename = StringUtil.replaceAll(filename, ".gif", ".png");
        filename = StringUtil.replaceAll(filename, ".mld", ".ogg");

        return filename;
    }

    /* Service URLs are derived from the location of the jar. */
    public static void initUrls() {
        String str = "kairoclub_android";
        int index = str.indexOf('_');
        if (index != -1) {
            str.substring(0, index);
        }

        jarUrl = "http://portal.example/j7hjT4ua/gm999/kairoclub_android.jar";
        // baseUrl keeps everything up to and including the last '/', so the page names below are
        // appended to the jar's directory.
        String baseUrl = jarUrl.substring(0, jarUrl.lastIndexOf('/') + 1);
        int hostEnd = baseUrl.indexOf("/", 7);
        String hostUrl = baseUrl.substring(0, hostEnd) + "/";
        registUrl = baseUrl + "regist.php" + "?uid=1&sid=PL91&pid=999";
        rankingUrl = baseUrl + "ranking.php" + "?uid=1&sid=PL91&pid=999";
        registScoreUrl = baseUrl + "regist_score.php" + "?uid=1&sid=PL91&pid=999";
        getScoreUrl = baseUrl + "get_score.php" + "?uid=1&sid=PL91&pid=999";
        resourceUrl = baseUrl + "903" + "/";
        portalUrl = hostUrl + "?uid=1&sid=PL91&from=gm999";
        saveUrl = baseUrl + "save.php" + "?uid=1&sid=PL91&pid=999";
        jarUrl = "http://portal.example/j7hjT4ua/gm999/kairoclub_android.jar";
        phpUrl = baseUrl + "php" + "/";
        howtoUrl = "http://portal.example/android/howto/howto_gm999.html";
        // The language-specific value replaces the host-based portalUrl assigned above.
        portalUrl = Language.isJapanese()? "http://portal.example/android/?pid=999&from=on50": "http://portal.example/android/en/?pid=999&from=on50";
        supportUrl = Language.isJapanese()? "http://support.example/android/faq.html": "http://support.example/android/en/faq.html";
    }

    /**
     * Reads the platform property once and caches it; a null result is not cached, so the lookup
     * is repeated on later calls.
     */
    public static String getPlatform() {
        if (platform == null) {
            IApplication.getInstance();
            platform = IApplication.getProperty("microedition.platform");
        }

        return platform;
    }
}
