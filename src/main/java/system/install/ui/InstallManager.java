/*
 * Answers an install-bonus request that arrives as the launching intent. The request's packed data
 * is checked against a stored list of per-game records and a table of entries, and a packed reply
 * goes back through the application's setResult. readReceivedData unpacks the request, finds or
 * creates the record for its game id and key, decides rewardReady, and calls computeBonus, which
 * fills bonusTotal from club points (type 5) or from the bonus levels of matching entries.
 * applyInstall or setResultCode then reply through sendResult. toBytes and loadState share one
 * layout, and loadState fills entries that loadInstallDatas must have created first.
 */
package system.install.ui;

import android.content.Intent;

import ext.util.ExInt;
import ext.util.ExLong;
import ext.util.IntentUtil;
import ext.util.Lib;
import ext.util.StringArrayStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import ralrarex.android.form.FormManager;
import ralrarex.android.io.RecordStore;
import ralrarex.android.system.RalrarexClub;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Log;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import main.AppData;

public abstract class InstallManager
{
    protected static InstallManager instance;
    protected static IApplication application;
    protected static FormManager formManager;
    protected static AppData appData;

    protected static SecureString packageName = new SecureString("net.pelratra.android.kairobonus_ja");
    protected static SecureString mainActivityName = new SecureString(packageName.getPlainValue() + ".Main");

    /**
     * A request must carry this action; readReceivedData returns early and sendResult replies with
     * nothing when the intent has any other action.
     */
    public static final SecureString actionInstallBonus = new SecureString("net.pelratra.android.INSTALL_BONUS");
    protected static final SecureString responseExtraKey = new SecureString("net.pelratra.android.Response");
    /**
     * Extra key for the protocol version; readReceivedData takes 100 when the extra is absent.
     */
    protected static final SecureString dataVersionExtraKey = new SecureString("net.pelratra.android.InstallBonusDataVersion");
    /**
     * The same key carries the packed request data in and the packed reply (or an empty string)
     * out.
     */
    protected static final SecureString dataExtraKey = new SecureString("net.pelratra.android.InstallBonusData");

    public static final ExInt defaultScore = new ExInt(10);

    // Transient data
    protected GameAppInfo currentAppInfo;
    /**
     * Stays null until a request is decoded; while null, computeBonus sets bonusTotal to zero.
     */
    protected InstallBonusData receivedBonusData;

    /**
     * Indexed by bonus level from 0 to the highest level seen, and rebuilt by each computeBonus
     * that is not type 5; counts matched entries per level, while valuesByLevel sums their levels.
     */
    public ExInt[] countsByLevel;
    public ExInt[] valuesByLevel;
    /**
     * Starts empty; loadInstallDatas fills it from the first listed file, and loadState then
     * restores each entry's saved state into it.
     */
    public InstallData[] installDatas;

    // Persistent data
    protected Vector<GameAppInfo> appInfoList;

    /**
     * getBonusTotal hands out this same object, so callers see every later setIntValue made by
     * computeBonus.
     */
    public ExInt bonusTotal;

    /**
     * Cleared at the start of each readReceivedData and set only for a game that is already in
     * appInfoList.
     */
    private boolean rewardReady;

    /**
     * sendResult maps 0 to RESULT_OK with data, 1 and 3 to RESULT_CANCELED, and 2 or any other
     * value to a raw result of 2; it starts at 2.
     */
    protected int resultCode;
    /**
     * Row of the chosen entry; sendResult reads installDatas at this index, so it must be in range
     * whenever a reply is built.
     */
    public ExInt selectedIndex;
    public ExInt dayOfWeek;

    // RalrarexClub用
    public ExInt collectedPoints; // 収集ポイント
    public ExInt unitValue; // 1コインあたりのポイント数

    /**
     * Every construction overwrites the shared statics, so the latest instance decides which
     * application and data all instances use.
     */
    protected InstallManager()
    {
        application = IApplication.getInstance();
        formManager = application.getFormManager();
        appData = AppData.getInstance();

        installDatas = new InstallData[0];
        appInfoList = new Vector<>();
        resultCode = 2;

        bonusTotal = new ExInt();

        rewardReady = false;

        selectedIndex = new ExInt();
        dayOfWeek = new ExInt();
        collectedPoints = new ExInt();
        unitValue = new ExInt();
    }

    /**
     * Linear scan that returns the first record matching both game id and key content, or null
     * when none does.
     */
    private GameAppInfo findAppInfo(final int gameId, final String key)
    {
        for (Iterator<GameAppInfo> iterator = appInfoList.iterator(); iterator.hasNext();)
        {
            final GameAppInfo info = iterator.next();

            if (info.getGameId() == gameId && info.getKey().contentEquals(key))
            {
                return info;
            }
        }

        return null;
    }

    public static void onStart()
    {
    }

    public static void onStop()
    {
    }

    /**
     * Always yields a zero-length array; the stream is written to nothing before toByteArray.
     */
    public static byte[] emptyBytes() throws IOException
    {
        ByteArrayOutputStream bout = null;

        try
        {
            bout = new ByteArrayOutputStream();
            return bout.toByteArray();
        } finally
        {
            if (bout != null)
                bout.close();
        }
    }

    /**
     * The new code only takes effect through the sendResult called here, so it is sent back at
     * once.
     */
    public final void setResultCode(final int code)
    {
        this.resultCode = code;
        sendResult();
    }

    /**
     * Needs currentAppInfo from a successful readReceivedData. It copies bonusTotal into a new
     * ExInt so that later totals leave the stored last bonus unchanged, resets the record state to
     * 0, and replies with code 0.
     */
    public final void applyInstall(final InstallData installData, final ExLong receivedTime)
    {
        currentAppInfo.setLastReceivedTime(receivedTime.getLongValue());
        currentAppInfo.setLastBonusValue(new ExInt(bonusTotal.getIntValue()));
        currentAppInfo.state.setIntValue(0);

        selectedIndex.setIntValue(installData.rowIndex);
        resultCode = 0;
        sendResult();
    }

    /**
     * Reads the layout written by toBytes: a short count of app records, each record, then a short
     * count of entry states.
     */
    public final void loadState(final byte[] bytes) throws IOException
    {
        ByteArrayInputStream bin = null;

        try
        {
            bin = new ByteArrayInputStream(bytes);

            // アプリ情報
            appInfoList = new Vector<>();
            // The record list is replaced, not merged, so records held before the call are
            // dropped.
            int i, n = StreamUtil.readShort(bin);
            GameAppInfo info;

            for (i = 0; i < n; i++)
            {
                info = new GameAppInfo();
                info.load(bin);
                appInfoList.add(info);
            }

            // インストール情報
            n = StreamUtil.readShort(bin);
            for (i = 0; i < n; i++)
            {
                // Fills the existing entries by position instead of building new ones, so
                // loadInstallDatas must run first and supply at least n entries.
                installDatas[i].readFrom(bin);
            }
        } finally
        {
            if (bin != null)
                bin.close();
        }
    }

    /**
     * Opens record (1, 0) as an archive, lists paths from scr.inf, and builds one InstallData per
     * non-blank line of the first listed file only. Every exception is caught here, so callers get
     * no error.
     */
    public final void loadInstallDatas()
    {
        int i = -1, j = -1;
        String filepath;
        InstallData[] tmpDatas;
        String[] tmpLines;

        JarInflater jinf = null;
        try
        {
            byte[] bytes = RecordStore.readRecord(1, 0);
            jinf = new JarInflater(bytes);

            String[] paths = StringUtil.readLines(jinf, "scr.inf", true);
            tmpDatas = null;
            for (i = 0; i < paths.length; ++i)
            {
                filepath = paths[i];
                tmpLines = StringUtil.readLines(jinf, filepath, true);
                // 先頭のファイルだけがインストール情報になる
                if (i == 0)
                {
                    // Sized for every line, blanks included, and trimmed afterwards; n counts the
                    // slots actually filled.
                    this.installDatas = new InstallData[tmpLines.length];
                    tmpDatas = this.installDatas;
                } else
                {
                    // Files after the first are still read but produce no entries.
                    tmpDatas = null;
                }

                if (tmpDatas != null)
                {
                    int n = 0;
                    for (j = 0; j < tmpLines.length; ++j)
                    {
                        // a blank line, of spaces too, holds no entry: the table keeps the lines read
                        if (tmpLines[j].trim().length() <= 0)
                        {
                            continue;
                        }

                        tmpDatas[n] = new InstallData();
                        tmpDatas[n++].load(new StringArrayStream(tmpLines[j]));
                    }
                    // Drops the slots left by blank lines; for example, 6 lines with 2 blank give
                    // a table of 4.
                    this.installDatas = Arrays.copyOf(tmpDatas, n);
                }
            }
        } catch (Exception ex)
        {
            String str = "xls load err : errIndex = " + i + ", errDataIndex = " + j;
            Log.notifyListener();
        } finally
        {
            if (jinf != null)
                jinf.close();
        }
    }

    public final void readReceivedData()
    {
        // the running activity's launch, read anew: this manager outlives the activity it was made with
        application = IApplication.getInstance();
        rewardReady = false;
        final Intent intent = application.getIntent();

        // With no intent or a different action the method returns before decoding, so
        // currentAppInfo and receivedBonusData keep their earlier values.
        if (intent == null || !intent.getAction().equals(actionInstallBonus.getPlainValue()))
        {
            return;
        }

        // 通信プロトコルバージョンの取得
        final int version = intent.getIntExtra(dataVersionExtraKey.getPlainValue(), 100);

        // 通信データの取得
        final String secureString = intent.getStringExtra(dataExtraKey.getPlainValue());

        try
        {
            // Each stored record's last received time is clamped before the new request is
            // compared against it.
            for (final Iterator<GameAppInfo> iterator = appInfoList.iterator(); iterator.hasNext();)
            {
                final GameAppInfo info = iterator.next();
                if (info != null)
                {
                    info.clampLastReceivedTime();
                }
            }

            byte[] bytes = IntentUtil.unpackData(secureString);
            {
                String str = "[readReceivedData] Received data size = " + bytes.length + "bytes.";
            }

            // バイト配列→InstallBonusData
            final InstallBonusData data = new InstallBonusData();
            data.load(bytes);
            receivedBonusData = data;

            // 対象ゲームの情報を探す
            GameAppInfo info = findAppInfo(receivedBonusData.gameId.getIntValue(), receivedBonusData.key
                    .getPlainValue());

            // A first request only creates and registers the record; rewardReady stays false on
            // this path.
            if (info == null)
            {
                // 新規データの場合
                info = new GameAppInfo(receivedBonusData);
                currentAppInfo = info;
                appInfoList.add(currentAppInfo);

                final Vector<GameAppliState> states = receivedBonusData.states;
                // When the request carries states, they are also registered with RalrarexClub
                // under the same game id and key.
                if (states != null)
                {
                    final GameAppli gameAppli = new GameAppli(currentAppInfo.getGameId(), currentAppInfo.getKey()
                            .getPlainValue());
                    gameAppli.setStates(states);

                    final RalrarexClub ralrarexClub = RalrarexClub.getInstance();
                    ralrarexClub.putGameAppli(gameAppli);
                }
            } else
            {
                // 既存データの場合
                currentAppInfo = info;

                final String pkg = "[ゲームアプリ情報　発見] pkg = " + info.getKey();

                // Ready when the request state is -1, the stored state is 0, and a positive bonus
                // was given before.
                if (receivedBonusData.state.getIntValue() == -1 && currentAppInfo.state.getIntValue() == 0 && currentAppInfo.getLastBonusValue().getIntValue() > 0)
                {
                    rewardReady = true;
                }
                else if (receivedBonusData.state.getIntValue() == 0 && currentAppInfo.state.getIntValue() == 0 && currentAppInfo.getLastBonusValue().getIntValue() > 0)
                {
                    // With both states at 0, the request must be older than the stored receive
                    // time; for example, request 1000 and stored 2000 gives ready.
                    if (receivedBonusData.getLastReceivedTime().getLongValue() < currentAppInfo.getLastReceivedTime())
                    {
                        rewardReady = true;
                    }
                }
                // 通常ケース
                else
                {
                    // Otherwise, if either side is in state 0 and a bonus is due by needsBonus,
                    // the stored record is marked -1.
                    if (receivedBonusData.state.getIntValue() == 0 || currentAppInfo.state.getIntValue() == 0)
                    {
                        if (needsBonus() == true)
                        {
                            currentAppInfo.state.setIntValue(-1);
                        }
                    }
                }
            }

            dayOfWeek.setIntValue(AppData.getDayOfWeekNumber());

            // dayOfWeek must be set before this call, since entry matching reads it.
            computeBonus();
        } catch (final Exception e)
        {
            // Any failure while decoding or matching answers at once with the error code.
            resultCode = 2;
            sendResult();
        }
    }

    /**
     * Returns false when no record is current. It returns true when the record was never received
     * (time 0 or less), or when appData.getNextDayStart gives 0 or less for its last time.
     */
    public final boolean needsBonus()
    {
        boolean result = false;

        if (currentAppInfo != null)
        {
            final long lastTime = currentAppInfo.getLastReceivedTime();

            if (lastTime <= 0 || appData.getNextDayStart(lastTime) <= 0)
            {
                result = true;
            }
        }

        return result;
    }

    public final void computeBonus()
    {
        if (receivedBonusData == null)
        {
            bonusTotal.setIntValue(0);
        } else
        {
            final InstallData[] installDataList = this.installDatas;
            final int bonusValueType = receivedBonusData.type.getIntValue();
            final ExInt[][] bonusTable = receivedBonusData.bonusTable;

            // RalrarexClub
            if (bonusValueType == 5)
            {
                collectedPoints = new ExInt(0);

                final RalrarexClub ralrarexClub = RalrarexClub.getInstance();
                collectedPoints.addIntValue(ralrarexClub.getScore());

                final GameAppli gameAppli = ralrarexClub.searchGameAppli(currentAppInfo.getGameId(), currentAppInfo.getKey()
                        .getPlainValue());
                if (gameAppli != null)
                {
                    collectedPoints.addIntValue(gameAppli.getCount());
                }

                unitValue.setIntValue(bonusTable[0][0].getIntValue());
            } else
            {
                int maxBonusLevel = 0;
                int i;

                // Each entry first computes its own level from the table and type; the highest
                // level sizes the arrays. For example, levels 0, 2 and 3 give arrays of length 4.
                for (i = 0; i < installDataList.length; i++)
                {
                    final InstallData data = installDataList[i];
                    data.calculateBonus(bonusTable, receivedBonusData.type.getIntValue());

                    if (data.getBonus() > maxBonusLevel)
                    {
                        maxBonusLevel = data.getBonus();
                    }
                }

                countsByLevel = new ExInt[maxBonusLevel + 1];
                valuesByLevel = new ExInt[maxBonusLevel + 1];

                for (i = 0; i <= maxBonusLevel; i++)
                {
                    countsByLevel[i] = new ExInt();
                    valuesByLevel[i] = new ExInt();
                }
            }

            bonusTotal.setIntValue(0);
            // With no bonus due, the total stays 0, though the level arrays and points above are
            // still refreshed.
            if (needsBonus() == true)
            {
                // ポイント計算
                if (bonusValueType == 5)
                {
                    // Integer division keeps whole coins only; for example, 250 points at 100 per
                    // coin give 2.
                    bonusTotal.setIntValue(collectedPoints.getIntValue() / unitValue.getIntValue());
                } else
                {
                    // Ralrarex bonus マッチング計算
                    for (int i = 0; i < installDataList.length; i++)
                    {
                        final InstallData data = installDataList[i];

                        // An entry counts only if it has text, its package is installed, it
                        // matches the type, game and day, and its imageIndex differs from the
                        // requesting game's id.
                        boolean isMatching = false;
                        if (!data.hasText())
                        {
                            isMatching = false;
                        } else if (!Lib.isPackageInstalled(data.getPackageName()))
                        {
                            isMatching = false;
                        } else if (!data.isMatching(receivedBonusData.type.getIntValue(), receivedBonusData.gameId
                                .getIntValue(), dayOfWeek.getIntValue()))
                        {
                            isMatching = false;
                        } else if (data.imageIndex == currentAppInfo.getGameId())
                        {
                            isMatching = false;
                        } else
                        {
                            isMatching = true;
                        }

                        if (isMatching)
                        {
                            // Two matches at level 3 give countsByLevel[3] = 2, valuesByLevel[3] =
                            // 6, and add 6 to the total.
                            final ExInt bonusLevel = new ExInt(data.getBonus());
                            countsByLevel[bonusLevel.getIntValue()].addIntValue(1);
                            valuesByLevel[bonusLevel.getIntValue()].addIntValue(bonusLevel.getIntValue());

                            bonusTotal.addIntValue(bonusLevel.getIntValue());
                        }
                    }
                }

                // The cap comes from the request, not the stored record; for example, total 12
                // with limit 10 becomes 10.
                if (bonusTotal.getIntValue() > receivedBonusData.getLimit())
                {
                    bonusTotal.setIntValue(receivedBonusData.getLimit());
                }
            }
        }
    }

    /**
     * Rounds points down to a multiple of unitValue and caps it at unitValue times the stored
     * record's limit. For example, 250 points with unit 100 and limit 1 give 200, then 100.
     */
    public final ExInt calcReward()
    {
        final ExInt finalLimit = new ExInt(unitValue.getIntValue() * currentAppInfo.getLimit());
        final ExInt score = new ExInt(collectedPoints.getIntValue() / unitValue.getIntValue() * unitValue.getIntValue());
        if (score.getIntValue() > finalLimit.getIntValue())
        {
            score.setIntValue(finalLimit.getIntValue());
        }

        return score;
    }

    public final int getCollectedPoints()
    {
        return collectedPoints.getIntValue();
    }

    public final int getUnitValue()
    {
        return unitValue.getIntValue();
    }

    /**
     * Reply layout: game id, bonus total, last received time, state, imageIndex of the selected
     * row, then the club's record for this game.
     */
    public final void sendResult()
    {
        if (!application.getIntent().getAction().equals(actionInstallBonus.getPlainValue()))
        {
            return;
        }

        final Intent result = new Intent();

        try
        {
            // The payload is built for every code, so currentAppInfo and selectedIndex must be
            // valid even for cancel or error replies; any exception drops to the catch below.
            final GameAppInfo info = currentAppInfo;
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // アプリID
            StreamUtil.writeInt(bout, currentAppInfo.getGameId());
            // ボーナス数値の合計
            StreamUtil.writeInt(bout, bonusTotal.getIntValue());
            StreamUtil.writeLong(bout, currentAppInfo.getLastReceivedTime());
            // 状態
            StreamUtil.writeInt(bout, currentAppInfo.state.getIntValue());
            StreamUtil.writeInt(bout, installDatas[selectedIndex.getIntValue()].imageIndex);
            // RalrarexClub用情報の追記
            final RalrarexClub ralrarexClub = RalrarexClub.getInstance();
            ralrarexClub.writeAppli(currentAppInfo.getGameId(), currentAppInfo.getKey().getPlainValue(), bout);

            final byte[] bytes = bout.toByteArray();
            {
                String str = "[InstallManager.writeSendData] Data size is " + bytes.length + "bytes.";
                Log.notifyListener();
            }

            final SecureString securedResponseData = IntentUtil.packData(bytes);

            // レスポンスの返送
            result.putExtra(responseExtraKey.getPlainValue(), resultCode);
            // Only code 0 sends the packed bytes; every other code sends an empty data string.
            switch (resultCode)
            {
                case 0: // 正常受領
                {
                    result.putExtra(dataExtraKey.getPlainValue(), securedResponseData.getPlainValue());
                    application.setResult(android.app.Activity.RESULT_OK, result);
                    break;
                }

                case 1:
                case 3:
                {
                    result.putExtra(dataExtraKey.getPlainValue(), "");
                    application.setResult(android.app.Activity.RESULT_CANCELED, result);
                    break;
                }

                default:
                case 2:
                {
                    result.putExtra(dataExtraKey.getPlainValue(), "");
                    application.setResult(2, result);
                    break;
                }
            }

        } catch (Exception e)
        {
            // Any failure while building the reply turns it into the error reply, whatever code
            // was set.
            resultCode = 2;

            final Intent failure = new Intent();
            failure.putExtra(responseExtraKey.getPlainValue(), resultCode);
            failure.putExtra(dataExtraKey.getPlainValue(), "");

            application.setResult(2, failure);
        }
    }

    /**
     * Counts are written as shorts, matching the reads in loadState.
     */
    public final byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bout = null;

        try
        {
            bout = new ByteArrayOutputStream();

            // アプリ情報
            StreamUtil.writeShort(bout, (short) appInfoList.size());
            for (int i = 0; i < appInfoList.size(); i++)
            {
                appInfoList.elementAt(i).save(bout);
            }

            // インストールデータ
            StreamUtil.writeShort(bout, (short) installDatas.length);
            for (int i = 0; i < installDatas.length; i++)
            {
                installDatas[i].save(bout);
            }

            return bout.toByteArray();
        } finally
        {
            if (bout != null)
                bout.close();
        }
    }

    public final InstallBonusData getBonusData()
    {
        return receivedBonusData;
    }

    public final GameAppInfo getAppInfo()
    {
        return currentAppInfo;
    }

    public final ExInt getBonusTotal()
    {
        return bonusTotal;
    }

    /**
     * The same stored limit that calcReward multiplies by unitValue.
     */
    public final int getAppFactor()
    {
        return currentAppInfo.getLimit();
    }

    public final boolean isRewardReady()
    {
        return rewardReady;
    }

    /**
     * Joins each record's toString with no separator; an empty list gives an empty string.
     */
    public final String describeAppList()
    {
        String s = "";

        for (int i = 0; i < appInfoList.size(); i++)
        {
            s += appInfoList.elementAt(i).toString();
        }

        return s;
    }
}
