/*
 * Keeps one shared instance that holds the list of installed game apps and a score, backed by a
 * `SecureProperty`. `loadState` runs once: it rebuilds the app list from the saved bytes, merges
 * in packages from the install data, and marks the instance initialized. `serialize` returns an
 * empty array until then; after that it packs the app list into the property's first byte array
 * and returns the property bytes. `applyConsume` lowers the score kept in int slot 2.
 */
package ralrarex.android.system;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Language;
import ralrarex.android.util.Log;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureProperty;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

import lobi.LobiManager;

import lombok.SneakyThrows;

import main.AppData;

import system.install.MyInstall;
import system.install.ui.GameAppli;
import system.install.ui.InstallData;
import system.install.ui.InstallManager;

/**
 * カイロクラブの状態からアプリリストなど、必要な情報を集めるラッパークラス。
 * <p>
 * 唯一の静的なインスタンスを {@link #getInstance()} で取得して使う。
 */
public class RalrarexClub
{
	public static final SecureString packageName = new SecureString("net.pelratra.android.kairoclub");
	public static final SecureString mainActivityName = new SecureString(packageName.getPlainValue()+".Main");
	public static final SecureString lobiActivityName = new SecureString(packageName.getPlainValue()+".LobiMain");
	
	/**
	 * シングルトン用のコンストラクタ。
	 */
	private RalrarexClub() {
		app = IApplication.getInstance();
		this.appData = AppData.getInstance();
		this.appList = new Vector<GameAppli>();
		this.property = new SecureProperty(emptyProperties, defaultIntValues, emptyLongs, emptyStrings, emptyByteArrays);
	}
	protected static RalrarexClub instance;

	/**
	 * Created lazily on the first call, with no synchronization.
	 */
	public static RalrarexClub getInstance()
	{
		if (RalrarexClub.instance == null) RalrarexClub.instance = new RalrarexClub();
		return RalrarexClub.instance;
	}
	
	private void writeGameAppliList(OutputStream out) throws IOException
	{
		StreamUtil.writeInt( out, this.appList.size() );
		for (GameAppli elem : this.appList) {
			elem.save(out);
		}
	}
	
	/**
	 * Returns the position of the first app matching both id and package name, or -1.
	 */
	private int findIndex(int id, String name)
	{
		for (int i = 0; i < appList.size(); i++) {
			GameAppli app = appList.elementAt(i);
			if (app.getId() == id && app.getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns 1 for MAIN, 2 for the install-bonus action, 3 for either Lobi action, 4 for VIEW,
	 * and 0 for anything else.
	 */
	public static int detectLaunchType()
	{
		int type = 0;
		// the running activity's launch: this club outlives the activity it was made with
		final String act = (IApplication.getInstance().getIntent()).getAction();
		
		if (act.equals("android.intent.action.MAIN")) {
			type = 1;
		} else if (act.equals(InstallManager.actionInstallBonus.getPlainValue())) {
			type = 2;
		} else if (act.equals(LobiManager.chatAction.getPlainValue())
				|| act.equals(LobiManager.rankingAction.getPlainValue())) {
			type = 3;
		} else if (act.equals("android.intent.action.VIEW")) {
			type = 4;
		} else {
			type = 0;
		}
		return type;
	}
	
	private void addGameAppliList() {
		for (InstallData data : (MyInstall.getInstance()).installDatas) {
			// Each install entry has two package-name slots, and each non-empty one is added once
			// per (image index, package) pair.
			for (int j = 0; j < 2; j++) {
				String pkg = data.getPackageName(j);
				if (pkg != null && pkg.length() > 0 && pkg != "") {
					if (findIndex( data.imageIndex, pkg ) == -1) {
						this.appList.add( new GameAppli( data.imageIndex, pkg ) );
						String message = "[RalrarexClub.addGameAppli] GameAppli を追加しました。 GID = " + data.imageIndex;
						Log.notifyListener();
					}
				}
			}
		}
	}
	
	public final GameAppli searchGameAppli(int id, String name)
	{
		int pos = findIndex(id, name);
		if (pos != -1) {
			return this.appList.elementAt(pos);
		} else {
			String message = "[RalrarexClub.searchGameAppli] ゲームID: " + id + ", パッケージ名: " +
							name + " のアプリがアプリリスト内に見つかりませんでした。\n" +
							"カイロクラブのエクセルのインストールシートへアプリを追加してください。";
			Log.notifyListener();
			return null;
		}
	}
	
	public final void applyConsume(int id, String name, int score)
	{
		// The app must already be in the list, since the search result is used directly.
		int dif = this.searchGameAppli( id, name ).consume( score );
		// Subtracts a positive difference from the score and clamps it at zero; for example, a
		// score of 10 with a difference of 15 gives -5, which is then set to 0.
		if (dif > 0) {
			property.ints[2] = new SecureInt(property.ints[2].getInt() - dif);
			if (property.ints[2].getInt() <= 0) {
				Math.abs(property.ints[2].getInt());
				property.ints[2] = new SecureInt(0);
			}
		}
	}
	
	public final void writeAppli(int id, String name, OutputStream out) throws IOException
	{
		GameAppli app = searchGameAppli(id, name);
		app.writeStates(out);
	}
	
	public final void putGameAppli(GameAppli app)
	{
		// An app with the same id and name replaces the existing entry in place; otherwise it is
		// appended.
		int pos = findIndex( app.getId(), app.getName() );
		if (pos == -1) {
			this.appList.add(app);
		} else {
			this.appList.setElementAt(app, pos);
		}
	}
	
	/**
	 * Static, but assigned in the private constructor, so they are set once the first instance is
	 * created.
	 */
	protected static IApplication app;
	protected static AppData appData;
	protected boolean initialized;
	protected Vector<GameAppli> appList;

	@SneakyThrows
	public final void loadState(byte[] savedData)
	{
		// Later calls are ignored, so saved data passed after the first load is not applied.
		if ( this.initialized ) return;
		if (savedData != null && savedData.length != 0) {
			property = new SecureProperty(emptyProperties, defaultIntValues, emptyLongs, emptyStrings, emptyByteArrays);
			property.load(savedData);

			ByteArrayInputStream bin = null;
			try {
				// Slot 0 starts as an empty array from `emptyByteArrays`, so a save without an app
				// list keeps the current list.
				if ( property.byteArrays[0] .length > 0) {
					bin = new ByteArrayInputStream(property.byteArrays[0]);
					final int len = StreamUtil.readInt(bin);
					// アプリたちの情報を読み込む。
					this.appList = new Vector<GameAppli>();
					for (int i=0; i < len; i++) {
						final GameAppli ga = new GameAppli();
						ga.load(bin);
					  ga.refreshStates();
						this.appList.add(ga);
					}
					bin.close();
					bin = null;
				}
				
			} finally {
				if (bin != null) {
					bin.close();
				}
			}
		}
		// Runs even without saved data, so install entries missing from the restored list are
		// always added.
		this.addGameAppliList();
		Log.notifyListener();
		for (GameAppli elem : this.appList) {
			String message = "gid = " + elem.getId() + ", pkg = " + elem.getName();
			Log.notifyListener();
		}
		this.initialized = true;
	}
	
	
	public final boolean isInitialized() {
		return initialized;
	}
	
	@SneakyThrows
	public final byte[] serialize()
	{
		// Before `loadState` nothing has been restored, and returning an empty array keeps the
		// default state from being saved over real data.
		if ( !this.initialized) return new byte[0];
		
		ByteArrayOutputStream bout = null;
		try {
			property.ints[1] = new SecureInt(177);
			bout = new ByteArrayOutputStream();
			this.writeGameAppliList(bout);
			property.byteArrays[0] = bout.toByteArray();
		} finally {
			if (bout != null) {
				bout.close();
			}
		}
		return property.toBytes();
	}
	
	public final int getScore() {
		return property.ints[2].getInt();
	}

	public static final SecureProperty[] emptyProperties = new SecureProperty[0];
	public static final int[] defaultIntValues = {0, 0, 0};
	public static final long[] emptyLongs = new long[0];
	public static final String[] emptyStrings = new String[0];
	/**
	 * One empty slot, so `byteArrays[0]` exists with length 0 on a fresh property.
	 */
	public static final byte[][] emptyByteArrays = new byte[1][0];
	private SecureProperty property;
	
	/**
	 * Chosen once, when the class loads, from the device language.
	 */
	public static final String guideUrl = Language.isJapanese()
		? "http://games.example/android/help/guide.html"
		: "http://games.example/android/help/guide_en.html";
}
