/*
 * Loads images, Seb objects and sounds listed in info files inside an archive held as bytes, keeps
 * them in arrays addressed by index, and draws Sebs using the shared image array. load reads the
 * info files, parses optional order numbers, builds each kind of resource, moves everything into
 * numbered slots and applies per-image option files; the draw methods then index sebs by those
 * slot numbers. The loaded flag splits behaviour: the first load builds from plain names, while
 * later loads fill only entries whose names contain a path separator, into the arrays already in
 * place. release frees everything and resets the manager for a fresh first load.
 */
package ralrarex.android.ui;

import android.content.res.Resources;

import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Log;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

/*
 *
 *
 * スプライトとリソースの統合管理を行う
 *
 */
public class ResourceManager {

	/**
	 * Info file names, one per row of resourceNames; static, so shared by every manager and reset
	 * to the defaults by each constructor. An empty entry makes load skip that row.
	 */
	protected static String[] infoFileNames;

	/**
	 * The position in this list is the sound type chosen in load by suffix match; only positions 5
	 * (jet) and 6 (ogg) create a sound, the rest leave the slot null.
	 */
	private static final String[] soundExtensions = { "mld", "mmf", "spf",
			"mid", "wav", "jet", "ogg" };
	/**
	 * The order fixes what each row means: row 0 images, row 1 Seb entries, row 2 sounds; rows 3
	 * to 6 are read and trimmed in load, but no objects are built from them here.
	 */
	private static final String[] defaultInfoFileNames = { "img.inf",
			"seb.inf", "snd.inf", "fig.inf", "act.inf", "tex.inf", "grp.inf" };
	/**
	 * After the first load these arrays use the same slot numbers as the matching rows of
	 * resourceNames, and any slot may be null.
	 */
	public Image[] images;
	public Seb[] sebs;
	public SoundBase[] sounds;

	/**
	 * One row per info file; after the first load each row is reordered so the name at index n
	 * belongs to the object at index n. Entries keep their comma options.
	 */
	public String[][] resourceNames;
	/**
	 * totalCount counts the entries of every info file, while loadedCount grows by one for each
	 * image, Seb or sound entry whatever its outcome.
	 */
	protected int totalCount;
	protected int loadedCount;
	/**
	 * Set at the end of a load that threw nothing; it switches isLoadable and load to the
	 * incremental mode.
	 */
	protected boolean loaded;
	/**
	 * Bit 0x1 keeps image names, 0x2 Seb names and 0x4 sound names; clearFlags zeroes all of them.
	 */
	protected int flags = 0xFF;

	/**
	 *
	 * リソースのIDを返す
	 *
	 * @param resourceName
	 * @return
	 */
	public static int getResourceId(final String resourceName) {
		// Maps a resource path to an Android resource id: the folder directly above the file
		// becomes the resource type (raw by default) and the file name without its extension
		// becomes the entry name. For "res/raw/se01.ogg" the type is raw and the name se01, and
		// "se01.ogg" gives the same result. getIdentifier returns 0 when no such resource exists,
		// which the sound loaders check.
		final IApplication app = IApplication.getInstance();
		final Resources resources = app.getResources();

		final String name = Config.toResourceName(resourceName);
		final int packageEndIdx = name.lastIndexOf('/'); // パッケージ部分を切り出す
		final String defPackage = "raw";
		String rawName = name;
		String rawPackage = defPackage;

		if (packageEndIdx != -1) {
			rawName = name.substring(packageEndIdx + 1);

			// With a single slash, lastIndexOf gives -1 and the type starts at the beginning of
			// the string, so "raw/se01" still yields raw.
			final int packageStartIdx = name.lastIndexOf('/', packageEndIdx - 1);
			rawPackage = name.substring(packageStartIdx + 1,
					name.indexOf('/', packageStartIdx + 1));
		}

		final int dotIdx = rawName.lastIndexOf('.');// 拡張子を切り出す
		if (dotIdx != -1) {
			rawName = rawName.substring(0, dotIdx);
		}

		return resources.getIdentifier(rawName, rawPackage, app.getPackageName());
	}

	/**
	 *
	 * 新たに読みこむべきリソースかどうか
	 *
	 * @param resourcePath リソースパス
	 * @return
	 */
	private boolean isLoadable(final String resourcePath) {
		// On the first load only plain file names qualify; afterwards only names containing a
		// slash or backslash do, so a later load adds entries without rebuilding the first set.
		// Null or empty names never load.
		boolean ret = false;

		if ((resourcePath == null) || (resourcePath.length() == 0)) {
			;
		} else if ((resourcePath.indexOf("\\") != -1)
				|| (resourcePath.indexOf("/") != -1)) {
			ret = this.loaded;
		} else if (this.loaded == false) {
			ret = true;
		}
		return ret;
	}

	/**
	 *
	 * Windowsとunixのパス部分を取り除く
	 *
	 * @param resourcePath
	 * @return
	 */
	private static String stripPath(String resourcePath) {
		// Drops everything up to the last backslash, then up to the last slash, then trims:
		// "a\b/c.png " becomes "c.png".
		int fpos;
		if ((fpos = resourcePath.lastIndexOf('\\')) != -1) {
			resourcePath = resourcePath.substring(fpos + 1);
		}
		if ((fpos = resourcePath.lastIndexOf('/')) != -1) {
			resourcePath = resourcePath.substring(fpos + 1);
		}
		resourcePath = resourcePath.trim();
		return resourcePath;
	}

	/**
	 *
	 * 配列の初期化
	 *
	 */
	private void initArrays() {
		// Empty arrays rather than null, so release and the loops in load can walk them before
		// anything has loaded; resourceNames keeps one row per info file.
		this.images = new Image[0];
		this.sebs = new Seb[0];
		this.sounds = new SoundBase[0];
		this.resourceNames = new String[defaultInfoFileNames.length][0];
		this.loadedCount = this.totalCount = 0;
		this.loaded = false;
	}

	/**
	 *
	 * コンストラクタ
	 *
	 */
	public ResourceManager() {
		// Writing the static array here resets the names for every manager, including ones built
		// earlier.
		infoFileNames = new String[defaultInfoFileNames.length];
		System.arraycopy(defaultInfoFileNames, 0, infoFileNames, 0,
				defaultInfoFileNames.length);
		this.initArrays();
	}

	/**
	 *
	 * リソースの解放
	 *
	 */
	public final void release() {
		// 音
		for (int i = this.sounds.length - 1; i >= 0; i--) {
			// Each kind is freed from the last index down and its slots are nulled, with images
			// last; initArrays then clears loaded, so the next load starts over.
			if (this.sounds[i] != null)
				this.sounds[i].release();
			this.sounds[i] = null;
		}

		// セルベース
		for (int i = this.sebs.length - 1; i >= 0; i--) {
			if (this.sebs[i] != null)
				this.sebs[i].release();
			this.sebs[i] = null;
		}

		// 画像
		for (int i = this.images.length - 1; i >= 0; i--) {
			if (this.images[i] != null)
				this.images[i].dispose();
			this.images[i] = null;
		}

		this.initArrays();
	}

	/**
	 *
	 * SEBの表示
	 *
	 * @param g Graphics
	 * @param x X座標
	 * @param y Y座標
	 * @param idx SEBのインデックス
	 */
	public final void drawSeb(final Graphics g, final float x, final float y,
			final int idx) {
		// The Seb draws its current frame, taking its pixels from the manager's image array.
		this.sebs[idx].draw(g, x, y, this.images);
	}

	/**
	 *
	 * 配置を指定した描画
	 *
	 * @param g Graphics
	 * @param x
	 * @param y
	 * @param sebIdx
	 * @param alignType 配置指定
	 */
	public final void drawCentered(final Graphics g, final float x,
			final float y, final int sebIdx, final int alignType) {

		// 現在のフレームの矩形から描画位置を計算
		final int frnum = this.sebs[sebIdx].getFrame();
		// The frame rectangle's first two values are subtracted from the target point and its last
		// two are passed as the size to align, so the alignment applies to the frame itself; the
		// Seb is then drawn at the returned point.
		final short[] r = this.sebs[sebIdx].getFrameRect(frnum);
		final float[] result = Graphics.alignPosition(x - r[0], y - r[1], r[2],
				r[3], alignType);
		this.sebs[sebIdx].draw(g, result[0], result[1], this.images);
	}

	/**
	 *
	 * 連番用
	 *
	 * @param g Graphics
	 * @param x X座標
	 * @param y Y座標
	 * @param idx セルべのindex
	 * @param frame フレーム数
	 */
	public final void drawFrame(final Graphics g, final float x, final float y,
			final int idx, final int frame) {
		// Wraps the frame into range: frame 7 on a 3-frame Seb draws frame 1. A Seb with zero
		// frames throws ArithmeticException here.
		final int newFrame = frame % this.sebs[idx].getFrameCount();
		this.sebs[idx].draw(g, x, y, this.images, newFrame);
	}

	/**
	 *
	 * 連番用
	 *
	 * @param g Graphics
	 * @param x X座標
	 * @param y Y座標
	 * @param idx セルベのID
	 * @param frame フレーム数
	 */
	public final void drawTransformed(final Graphics g, final float x,
			final float y, final int idx, final int frame) {
		// Same frame wrap as drawFrame, then draws through the Seb's transformed path with 0 as
		// its last argument.
		final int newFrame = frame % this.sebs[idx].getFrameCount();
		this.sebs[idx].drawTransformed(g, x, y, this.images, newFrame, 0);
	}

	/**
	 *
	 * ResourceInformationリストから 素材を読みこむ
	 *
	 * リソース情報ファイルに書かれている素材のうち読みこみ可能なものを、
	 * それぞれにあった読みこみ関数を使って読みこむ
	 *
	 * @param inf 読みこみ対象のアーカイブデータ
	 */
	public final void load(byte[] inf) {

		// The archive is opened once and closed in the finally block even when parsing throws; a
		// bad order number makes parseInt throw out of load and leaves loaded false.
		JarInflater container = null;

		try {
			container = new JarInflater(inf);

			// infファイルを読みこんで*resourceNames*に格納する
			if (this.loaded == false) {
				this.release();
				this.totalCount = 0;

				String[] strArray;

				// Each info file fills its row; if readLines returns null the row stays the empty
				// array from initArrays.
				for (int i = 0; i < infoFileNames.length; i++) {
					if (infoFileNames[i].length() == 0) {
						continue;
					}
					strArray = StringUtil.readLines(container, infoFileNames[i]);

					if (strArray != null) {
						this.resourceNames[i] = strArray;
					}

					for (int j = 0; j < this.resourceNames[i].length; j++) {
						this.resourceNames[i][j] = this.resourceNames[i][j].trim();
					}

					this.totalCount += this.resourceNames[i].length;
				}
			}

			int[][] orderArray = null;// resourceNamesの順番を格納

			// *resourceNames*の整理、およびorderArrayへの格納
			if (this.loaded == false) {
				this.loadedCount = 0;
				// A line "3<TAB>bg.png" becomes order 3 and name bg.png; a line without a tab
				// keeps order -1 and is given a free slot later.
				orderArray = new int[this.resourceNames.length][];

				for (int i = 0; i < this.resourceNames.length; i++) {
					orderArray[i] = new int[this.resourceNames[i].length];
					for (int j = 0; j < this.resourceNames[i].length; j++) {
						orderArray[i][j] = -1;
						final String temp[] = StringUtil.splitTrimmed(
								this.resourceNames[i][j], "\t");
						if (temp.length >= 2) {
							orderArray[i][j] = Integer.parseInt(temp[0]);
							this.resourceNames[i][j] = temp[1];
						}
					}
				}
			}

			// *images*,*sebs*,*sounds*を作成

			if (this.loaded == false) {
				// Sized by entry count before reordering; the reorder step may lengthen them.
				this.images = new Image[this.resourceNames[0].length];
				this.sebs = new Seb[this.resourceNames[1].length];
				this.sounds = new SoundBase[this.resourceNames[2].length];
			}

			// 画像を読みこんで*images*に格納する
			for (int i = 0; i < this.resourceNames[0].length; i++) {
				if (isLoadable(this.resourceNames[0][i]) == false) {
					this.loadedCount++;
					continue;
				}

				String imgFileName;
				String palFileName = null;
				// Image entry format: file name, then comma options bin, res or a .pal palette
				// file; p and any other option are ignored. For "bg.png,bin,bg.pal" the image and
				// palette bytes are read and combined by applyPalette before the Image is built.
				String[] str = StringUtil.splitTrimmed(
						stripPath(this.resourceNames[0][i]), ",");
				boolean isBin = false, isRes = false;

				imgFileName = str[0];
				for (int j = 1; j < str.length; j++) {
					if (str[j].equalsIgnoreCase("p")) {
						continue;
					} else if (str[j].equalsIgnoreCase("bin")) {
						isBin = true;
					} else if (str[j].equalsIgnoreCase("res")) {
						isRes = true;
					} else {
						if (str[j].toLowerCase().endsWith(".pal")) {
							palFileName = str[j];
						}
					}
				}

				try {
					if (isBin) {
						// On later loads an image is replaced only when the archive contains it;
						// otherwise the slot keeps its earlier image.
						if ((this.loaded == false) || container.contains(imgFileName)) {
							final byte[] data = Image.applyPalette(
									container.read(imgFileName),
									palFileName != null ? container.read(palFileName) : null
									);
							
							this.images[i] = new Image(data);
						}
					} else if (isRes) {
						// res builds the image from the archive's base path plus the name, passing
						// the palette name rather than its bytes.
						this.images[i] = new Image(container.getBasePath() + imgFileName,
								palFileName);
					} else {
						if ((this.loaded == false) || container.contains(imgFileName)) {
							final byte[] data = Image.applyPalette(
									container.read(imgFileName),
									palFileName != null ? container.read(palFileName) : null
									);
							
							this.images[i] = Image.createImage(data);
						}
					}
					if (((this.flags & 0x1) != 0) && (this.images[i] != null)) {
						this.images[i].setName(imgFileName);
					}
				} catch (Exception e) {
					// A failed image is logged and its slot stays as it was; loading goes on and
					// the entry still counts.
					Log.logWithNotify("loadImageに失敗:" + imgFileName, e);
				}
				this.loadedCount++;
			}

			// sebを構築してsebsに格納する。
			// 同名のsebが既に読みこまれていればそれを複製する
			{
				// usedNames is indexed like resourceNames[1], so a later entry with the same file
				// name copies the earlier Seb through the copy constructor instead of reading the
				// archive again.
				String[] usedNames = new String[this.resourceNames[1].length];
				for (int i = 0; i < this.resourceNames[1].length; i++) {
					if (isLoadable(this.resourceNames[1][i]) == false) {
						this.loadedCount++;
						continue;
					}

					String[] str = StringUtil.splitTrimmed(
							stripPath(this.resourceNames[1][i]), ",");
					boolean bu = false;
					boolean bv = false;
					int calcFilesize = 0;

					// Options after the name: u and v set the flips, and cN sets the calc file
					// size N, applied only when above 0. Only the first character is checked, so
					// "up" counts as u.
					for (int j = 1; j < str.length; j++) {
						char flag = str[j].charAt(0);
						if (flag == 'u') {
							bu = true;
						} else if (flag == 'v') {
							bv = true;
						} else if (flag == 'c') {
							calcFilesize = Integer.parseInt(str[j].substring(1));
						}
					}

					String name = str[0];

					usedNames[i] = name;
					Seb source = null;

					try {
						for (int j = 0; j < i; j++) {
							if (name.equals(usedNames[j])) {
								source = this.sebs[j];
								break;
							}
						}

						if (source == null) {
							this.sebs[i] = new Seb(container.read(name));
						} else {
							this.sebs[i] = new Seb(source);
						}

						if ((this.flags & 0x2) != 0) {
							this.sebs[i].setName(name);
						}
						// Each Seb keeps a reference back to this manager.
						this.sebs[i].manager = this;
						this.sebs[i].setFlip(bu, bv);
						if (calcFilesize > 0) {
							this.sebs[i].setCalcFilesize(calcFilesize);
						}
					} catch (Exception e) {
						Log.logWithNotify("loadSebに失敗:" + name, e);
					}

					this.loadedCount++;
				}
			}

			// 音を読みこんで*sounds*に格納する
			for (int i = 0; i < this.resourceNames[2].length; i++) {

				if (isLoadable(this.resourceNames[2][i]) == false) {
					this.loadedCount++;
					continue;
				}

				// The type is chosen by suffix on the lower-cased name after toResourceName:
				// "BGM.OGG" ends with ogg, giving type 6. Names with no known suffix count as
				// loaded and are skipped.
				final String s = Config.toResourceName(this.resourceNames[2][i].toLowerCase());
				int soundType = -1;

				// 拡張子を見て分岐を行う
				for (int j = 0; j < soundExtensions.length; j++) {
					if (s.endsWith(soundExtensions[j])) {
						soundType = j;
						break;
					}
				}

				if (soundType == -1) {
					this.loadedCount++;
					continue;
				}

				// The path is stripped first, so getResourceId inside the loaders sees only the
				// file name.
				final String wavName = stripPath(this.resourceNames[2][i]);

				try {
					final String resName = Config.toResourceName(wavName);
					switch (soundType) {
						case 5://*.jet
							this.sounds[i] = SoundJET.load(resName);
							break;
						case 6://*.ogg
							this.sounds[i] = SoundOGG.load(resName);
							break;
						default:
							this.sounds[i] = null;
							break;
					}

					if ((this.flags & 0x4) != 0 && this.sounds[i] != null) {
						this.sounds[i].setName(wavName);
					}
				} catch (Exception e) {
					Log.logWithNotify("loadSoundに失敗:" + wavName, e);
				}
				this.loadedCount++;
			}

			// orderArrayの内容をもとに並べ替える
			if (this.loaded == false) {
				// The row length becomes the larger of the entry count and the highest order plus
				// one. Unnumbered entries take the smallest free index. For example, orders [-1,
				// 0, 3] become [1, 0, 3] with length 4, and index 2 stays null. Images, sebs and
				// sounds are permuted along with the names.
				for (int i = 0; i < orderArray.length; i++) {
					int orderArrayLength = orderArray[i].length;
					for (int j = 0; j < orderArray[i].length; j++) {
						if (orderArray[i][j] + 1 > orderArrayLength) {
							orderArrayLength = orderArray[i][j] + 1;
						}
					}
					for (int j = 0; j < orderArray[i].length; j++) {
						int newOrder = 0;
						// Tries 0, 1, 2 and so on and takes the first number no entry holds, so
						// unnumbered entries fill the gaps in the order they are listed.
						while (orderArray[i][j] == -1) {
							boolean assigned = false;
							for (int k = 0; k < orderArray[i].length; k++) {
								if (orderArray[i][k] == newOrder) {
									assigned = true;
								}
							}
							if (assigned == false) {
								orderArray[i][j] = newOrder;
							}
							newOrder++;
						}
					}

					final String[] temp = new String[orderArrayLength];

					for (int j = 0; j < this.resourceNames[i].length; j++) {
						// Two entries with the same order number go to the same slot, and the
						// later one overwrites the earlier.
						temp[orderArray[i][j]] = this.resourceNames[i][j];
					}

					this.resourceNames[i] = temp;

					if (i == 0) {
						final Image[] temp2 = new Image[orderArrayLength];

						// images still has its length from before sorting here, so it matches
						// orderArray[0] entry for entry.
						for (int j = 0; j < this.images.length; j++) {
							temp2[orderArray[i][j]] = this.images[j];
						}

						this.images = temp2;
					} else if (i == 1) {
						final Seb[] temp2 = new Seb[orderArrayLength];

						for (int j = 0; j < this.sebs.length; j++) {
							temp2[orderArray[i][j]] = this.sebs[j];
						}

						this.sebs = temp2;
					} else if (i == 2) {
						final SoundBase[] temp2 = new SoundBase[orderArrayLength];

						for (int j = 0; j < this.sounds.length; j++) {
							temp2[orderArray[i][j]] = this.sounds[j];
						}

						this.sounds = temp2;
					}
				}
			}

			// Each non-null image looks for an option file named like the image with its last
			// three characters replaced by opt, so "bg.png" looks for "bg.opt", and the options
			// get the whole image array. This runs on every load, after reordering, so index i of
			// images and of resourceNames[0] match.
			if (this.images != null) {
				for (int i = 0; i < this.images.length; i++) {
					if (this.images[i] == null) {
						continue;
					}
					String name = stripPath(this.resourceNames[0][i]);
					String[] str = StringUtil.splitTrimmed(name, ",");
					name = str[0];
					name = name.substring(0, name.length() - 3) + "opt";
					if (container.contains(name)) {
						this.images[i].applyOptions(container.read(name), this.images);
					}
				}
			}

			// Reached only when nothing above threw; from here isLoadable accepts only path
			// entries.
			this.loaded = true;
		} finally {
			if (container != null) {
				container.close();
			}
		}
	}

	/**
	 *
	 * 読みこみ時に画像/SEB/サウンドの名前を保持しないようにする
	 */
	public final ResourceManager clearFlags() {

		// Call before load, because names are set only while the matching bits are on. Returns
		// this so calls can be chained.
		this.flags = 0;
		return this;

	}

}
