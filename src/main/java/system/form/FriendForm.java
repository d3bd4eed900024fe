/*
 * Runs the friend-feature screen as one form class whose integer state (0 to 15) picks both the
 * input branch in handleUpdate and the drawing branch in drawScreen. update prepares per-state
 * data and soft-key titles, isActive runs the input step and refreshes titles, and draw centres a
 * 240×240 area before calling drawScreen. Network steps run on a worker thread built from a task
 * object that receives this form; while worker is non-null, input is skipped and only the
 * connecting screen is drawn, until finishTask clears it. Follow-up screens are new FriendForm
 * instances with another state, passed to switchTo, often after targetFriend or coinCount is
 * copied into them first.
 */
package system.form;

import ext.util.Lib;

import form.FormManager;
import form.GameForm;
import form.MyFormBase;
import form.SubForm;

import ralrarex.android.form.FormBase;
import ralrarex.android.graph.Graph;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextFormat;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StringUtil;

import main.AppData;

import surface.GameView;

import system.RalrarexText;
import system.friend.MyFriend;
import system.friend.ui.Friend;
import system.friend.ui.FriendData;
import system.panel.InputPanel;

/**
 * フレンド機能の画面。
 *
 * <p>state ごとに描画と入力処理を切り替える。通信は別スレッド (worker) で行い、
 * 実行中は接続中の表示になる。</p>
 */
public class FriendForm extends MyFormBase{

	///外部化リソースへの参照
	protected static ResourceManager resources;

	/// state ごとのソフトキー表示 (AppData.softLabels の添字)
	private final static int[][] statemap = {
			{0, 0},
			{0, 3},
			{19, 3},
			{0, 3},
			{0, 3},
			{0, 3},
			{0, 3},
			{0, 0},
			{0, 3},
			{0, 3},
			{0, 3},
			{0, 3},
			{0, 0},
			{0, 0},
			{0, 0},
			{0, 0},
	};

	/// インスタンス共通 --------------------
	public final static int colorWhite = Graphics.argb(255, 255, 255);
	public final static int colorBlack = Graphics.argb(0, 0, 0);
	public final static int colorRed = Graphics.argb(255, 0, 0);
	public final static int colorGreen = Graphics.argb(0, 255, 0);
	public final static int colorBlue = Graphics.argb(0, 0, 255);
	public final static int colorLightBlue = Graphics.argb(0, 128, 255);

	private static int[] _parts0 = new int[4];

    /**
     * Draws a one-pixel rectangle outline in the given colour; the colour stays set on g
     * afterwards.
     */
    private static void drawOutlineRect(Graphics g, int x, int y, int width, int height, int color) {
 		g.setColor(color);
 		g.drawRectFrame(x,y,width,height);
 	}

 	/**
 	 * Draws an outline in color1 and fills the inside with color2. For 216×144 at (12,60), the
 	 * outline is 215×143 and the fill is 214×142 at (13,61), so the two never overlap.
 	 */
 	private static void drawFramedRect(Graphics g, int x, int y, int width, int height, int color1, int color2) {
        drawOutlineRect(g, x, y, width-1, height-1, color1);
        drawSolidRect(g, x+1, y+1, width-2, height-2, color2);
 	}

 	/**
 	 * Fills a vertical gradient in bands of 4 rows, from (r1,g1,b1) at the top toward (r2,g2,b2).
 	 * Zero or negative sizes draw nothing.
 	 */
 	private static void drawGradientRect(Graphics g, int x, int y, int width, int height, int r1, int g1, int b1, int r2, int g2, int b2) {
 		if (width <= 0 || height <= 0) return;

 		int ey = (int)(y + height);

 		// 4ピクセルごとに色を変える
 		int div = 4;
 		// The colour difference is split over height/4+1 steps. For height 140 and green 164→200,
 		// that gives 36 steps of exactly 1 per band.
 		double rr = (double)(r2 - r1) / (height / div + 1);
 		double rg = (double)(g2 - g1) / (height / div + 1);
 		double rb = (double)(b2 - b1) / (height / div + 1);
 		double r = r1 + rr * 0;
 		double gg = g1 + rg * 0;
 		double b = b1 + rb * 0;
 		// y is the loop variable and moves down by each band's height; the colour moves one step
 		// per band and is clamped to 0..255 before use.
 		for (; y < ey; r += rr, gg += rg, b += rb) {
 			if (r > 255) r = 255; if (r < 0) r = 0;
 			if (gg > 255) gg = 255; if (gg < 0) gg = 0;
 			if (b > 255) b = 255; if (b < 0) b = 0;
 			g.setColor(Graphics.argb((int)r, (int)gg, (int)b));
 			int h = div;
 			// The last band is cut short so nothing is drawn below y+height. For height 50 there
 			// are twelve 4-row bands and a final 2-row band.
 			if ((int)(y + div) > ey) h = ey - y;
 			g.fillRect((int)x, (int)y, (int)width, h);
 			y += h;
 		}
 	}

 	/**
 	 * Draws a signed integer centred on x with the digit frames of resources.sebs[17], using the
 	 * fifth value of frame 0 as the fixed width of one character.
 	 */
 	private static void drawNumber(Graphics g, long num, int x, int y) {
	  	ResourceManager r = resources;
		// resources must already be loaded by update; this method reads it without a null check.
		int charWidth = r.sebs[17].getFrame(0, 0)[4];
		int mar = 0;
		int minus = 0;
		minus = num < 0 ? 1 : 0;
		if (num < 0) num *= -1;
		long k2 = num;
		long k = 1;
		long ketas = 1;
		// Counts the digits and builds k as the highest power of ten. For 120 this leaves ketas 3
		// and k 100; for 0 the loop does not run, so a single 0 digit is drawn.
		while ((k2 / 10) > 0) {
			k2 /= 10;
			k *= 10;
			ketas++;
		}
		// Shifts left by half the total width, counting the minus sign as one more character. With
		// mar 0 and 3 digits, numx = x − 3·charWidth/2.
		int numx = (int)(x - (((minus != 0) ? (ketas + 1) : ketas) * (charWidth + mar) - mar) / 2);
		if (minus != 0) {
			// Uses frame 45 for the minus sign only when the sheet has more than 45 frames;
			// otherwise it draws a text "-" with a white copy one pixel down-right as a shadow.
			if (45 < r.sebs[17].getFrameCount())
				r.sebs[17].draw(g, numx, y, r.images, 45);
			else {
				g.setColor(Graphics.argb(255, 255, 255));
				g.drawString( "-", numx + 1, y + 1);
				g.setColor(Graphics.argb(0, 0, 0));
				g.drawString( "-", numx, y);
			}
			numx += charWidth + mar;
		}

		// Emits digits from the most significant one: num/k is the digit, num%=k drops it, and
		// k/=10 moves on. For 120 this gives 1, 2 and 0.
		for (int i = 0; i < ketas; i++) {
			int keta = (int)(num / k);
			r.sebs[17].draw(g, numx, y, r.images, keta);
			num %= k;

			k /= 10;

			numx += charWidth + mar;
		}
 	}

	/**
	 * Delegates to appData with this form and frameCounter. Callers use the first four entries of
	 * the returned array as the button's touch rectangle.
	 */
	private int[] drawButton(Graphics g, String text, int cx, int cY, boolean selected, int faint, boolean underLine) {
		return appData.drawButton(g, text, cx, cY, selected, faint, underLine, this, frameCounter);
	}

	private static void drawSolidRect(Graphics g, int x, int y, int width, int height, int color) {
 		g.setColor(color);
 		g.fillRect(x,y,width,height);
 	}

	/**
	 * Draws a horizontal bar from x=0 that is symmetric top to bottom: 5-row colorA edges, 1-row
	 * colorB lines and a colorC middle of height−12. Each piece is drawn only once height passes
	 * its threshold. At height 66 the middle is 54 rows; at height 6 only the two 5-row edges
	 * appear, and they overlap.
	 */
	private static void drawSegmentedBar(Graphics g, int y, int width, int height, int colorA, int colorB, int colorC) {
		if (height > 5)   drawSolidRect(g, 0, y, width, 5, colorA);
		if (height > 6)   drawSolidRect(g, 0, y + 5, width, 1, colorB);
		if (height > 12)  drawSolidRect(g, 0, y + 6, width, height - 12, colorC);
		if (height > 6)   drawSolidRect(g, 0, y + height - 6, width, 1, colorB);
		if (height > 5)   drawSolidRect(g, 0, y + height - 5, width, 5, colorA);
	}

	/**
	 * Draws a fixed 152×18 title plate with two nested outlines and a filled inside, positioned
	 * only by x and y.
	 */
	private static void drawTitleBar(Graphics g, int x, int y, int color1, int color2, int color3) {
		drawOutlineRect(g, x, y, 152, 18, color1);
		drawOutlineRect(g, x + 1, y + 1, 150, 16, color2);
		drawSolidRect(g, x + 2, y + 2, 149, 15, color3);
	}

	/// 前回の起動からの経過時間の表示
	private static String formatElapsed(long lastPlayTime) {
 		// lastPlayTime is compared with ClockTime.getTime() divided by 1000, and the difference is
 		// floored to whole minutes. A value later than now gives a negative count and lands in the
 		// first bucket.
 		long elapsedMinutes = ((ClockTime.getTime() / 1000) - lastPlayTime) / 60;
	    String prefix;
	    // Buckets: under 5, under 30 and under 60 minutes get fixed labels, then whole hours below
	    // one day, then whole days up to 10, then "10日以上". For example, 150 minutes gives "2時間前"
	    // and 3000 minutes gives "2日前".
	    if (elapsedMinutes < 5) prefix = "5分";
	    else if (elapsedMinutes < 30) prefix = "30分";
	    else if (elapsedMinutes < 60) prefix = "1時間";
	    else if (elapsedMinutes < 60 * 24) prefix = (elapsedMinutes / 60) + "時間";
	    else {
	        long days = elapsedMinutes / (60 * 24);
	        if (days <= 10) prefix = days + "日";
	        else prefix = "10日以上";
	    }
	    return prefix + "前";
 	}

	/**
	 * Friend that states 4 to 9 and 15 act on and show. Callers set it on the new form before
	 * switchTo, because these states read its nickname or status without a null check.
	 */
	public Friend targetFriend;

    /**
     * Current screen state. It must be 0 to 15, because it indexes statemap in update and
     * isActive.
     */
    public int state;
    /**
     * Selected bottom button (0 to 2) in the friend list. In state 3, any non-zero value makes the
     * next confirm press share the ID and reset it to 0.
     */
    private int subSelection;
    /**
     * Focused item in the current state. In the friend list, 0 to 4 are rows on the page and 5 is
     * the bottom button row.
     */
    private int cursor;
	/**
	 * Zero-based page of the friend list, five slots per page.
	 */
	private int pageIndex;

    /**
     * Frame count kept below Integer.MAX_VALUE and passed to drawButton on each draw.
     */
    private int frameCounter;
    /**
     * While false, drawFriendList draws the chat recruit banner at the top of the screen.
     */
    public boolean recruitClosed;
    /**
     * Frames since an animated state (7, 12 to 15) began. Drawing and input both gate on
     * thresholds such as 24, 30 and 50.
     */
    private int animTick;
	/**
	 * Coin amount shown and credited by a state-13 form, copied in by the state-12 confirm before
	 * the bonus counter is reset.
	 */
	private int coinCount;
	/**
	 * Frames left to show the clipboard notice. It is set to 40 on copy, counts down once per list
	 * input step and never goes below 0.
	 */
	private int countdown;
    /**
     * In state 6, the reject-confirm form this form last opened. Its presence marks the next input
     * step as a return from that screen.
     */
    FriendForm nextForm;
    /**
     * Text-field contents for nickname or ID input. In state 10 it holds the grey second message
     * line instead.
     */
    String inputText;
    long lastUpdateTime;
    /**
     * Running task thread. While non-null, all input is skipped, the connecting screen is drawn
     * and both soft keys show label 0.
     */
    Thread worker;
	/**
	 * Searched ID with commas removed, set just before the search task starts.
	 */
	String friendId;
    /**
     * Prepared body text for the help screen (state 11) and the message screen (state 10). It must
     * be set before those states draw.
     */
    private TextLayout textLayout;
    /**
     * Refreshed from FriendData.currentInstance() on every update call. The input and draw code
     * read it without null checks.
     */
    FriendData friendData;

    /**
     * Creates a form with state 0 and all counters at their defaults.
     */
    public FriendForm() {
        super(901);
    }

	/**
	 * 指定された状態で新しいFriendFormを作成します。
	 *
     * @param state 表示すべき状態
	 */
    public FriendForm(int state) {
        // Only the state is chosen here; per-state setup runs later in update.
        super(901);
        this.state = state;
        cursor = 0;
        recruitClosed=false;
 	}

	/**
	 * Sets the two soft-key titles from AppData.labels indices; the input code passes the statemap
	 * pair to restore titles after a text panel closes.
	 */
	private void applyPalette(int first, int second) {
		setTitles(AppData.labels[first], AppData.labels[second]);
	}

	/**
	 * Dispatches on the key with its low 16 bits cleared, so 131073 reads the same value as
	 * 131072. The key passed to super is also masked.
	 */
	@Override
    public final int getProperty(int key, int value) {
 		int res = 0;
 		// 下位16ビットを除いたキーで判定
 		switch (key & ~0xffff) {
		case 131072:
			res = cursor;
			break;
		case 65536000:
			res = subSelection;
			break;
		default:
			res = super.getProperty(key & ~0xffff, value);
			break;
		}
 		return res;
 	}

	@Override
    public final void draw(Graphics g) {
		super.draw(g);

		int cx, cy;
		// Centres a 240×240 layout on the view; all coordinates in drawScreen are relative to this
		// origin.
		cx = (gameView.getWidth() - 240) / 2;
		cy = (gameView.getHeight() - 240) / 2;
		g.setTranslate(cx, cy);
		// Exceptions from drawScreen are swallowed so a bad frame cannot break the paint loop, and
		// finally always removes the translation.
		try {
			drawScreen(g);
		}
		catch (Exception e) {}
		finally {
			g.setTranslate(0, 0);
		}
	}

    /**
     * Per-update setup: it refreshes friendData, loads the shared resources once, runs
     * state-specific initialisation and sets the soft-key titles.
     */
    @Override
    public final boolean update() {
		super.update();

		friendData = FriendData.currentInstance();
		setTitles(AppData.labels[0], AppData.labels[0]);

		// resources is static, so the first form to load "friend.dat" serves every later instance.
		// On failure it is reset to null and the load is tried again on the next update.
		if (resources == null) {
            try {
            	resources = new ResourceManager().clearFlags();
                resources.load(Storage.readRecord(false, "friend.dat"));
            } catch (Exception e) {
                resources = null;
            }
		}

		// statemap has one row per state (0 to 15), holding the left and right label indices. For
		// example, state 2 maps to {19, 3}, matching the soft keys 19 and 3 that handleListInput
		// checks.
		int param1 = statemap[state][0];
		int param2 = statemap[state][1];

		/// 初期化
		if (state == 0) {
			// The registration screen starts with an empty name and the focus on the agree button
			// (cursor 2).
			inputText = "";
			cursor = 2;
		}
		else if (state == 1) {
			inputText = SecureString.stringOf(MyFriend.getInstance().properties.strings[0]);
		}
		else if (state == 2) {
			// Entering the list starts a sync task at once, so the first frames show the
			// connecting screen.
			worker = new Thread(new FriendSyncTask(this));
			worker.start();

			// 初回だけヘルプを表示する
	        if ( BitUtil.isSet(friendData.properties.ints[0].getInt(), 1)==false) {
	        		// Bit 1 of ints[0] records that help was shown. It is set before the help form
	        		// is pushed, so help appears only while the bit is still clear.
	        		friendData.properties.ints[0]=new SecureInt(BitUtil.setBit(friendData.properties.ints[0].getInt(),1));
	        		switchTo( new FriendForm(11));
	        }
		}
		else if (state == 3) {
			inputText = "";
		}
		// ヘルプ
		else if (state == 11) {
			String str;
			str = RalrarexText.localize("全国に散らばるユーザーを<br>フレンドとして最大<0>人まで<br>登録できます。<br>IDを聞いて友達に<br>申請してみましょう。");
			textLayout = new TextLayout();
			textLayout.setSize(204.0F, 108.0F);
			textLayout.setColor(colorBlack);
			textLayout.setAlign(34);
			textLayout.setLineSpacing(4);
			// The help text's <0> placeholder is filled with maxRequests, the friend capacity.
			textLayout.setText(StringUtil.localize(str, String.valueOf(friendData.maxRequests)));
			textLayout.finish();
		}

		// Both soft keys collapse to label 0 while a task is running.
		if (worker != null) {
			setTitles(AppData.labels[0], AppData.labels[0]);
		}
		else {
			setTitles(AppData.labels[param1], AppData.labels[param2]);
		}

		return true;
 	}

    @Override
    public final boolean onTouch(TouchEvent e) {
 		TouchComponent crs = e.component;
 		return true;
 	}

	/**
	 * Masks the low 16 bits of the key before dispatching, like getProperty, and passes the masked
	 * key to super.
	 */
	@Override
    public final void setProperty(int key, int value) {
		key &= ~0xffff;
		switch (key) {
		case 131072:
			cursor = value;
			// 友達リストでは 5 以降は下段ボタンの選択
			if (state == 2 && value >= 5) {
				// For example, value 6 in state 2 becomes cursor 5 with subSelection 1, the second
				// bottom button.
				subSelection = value - 5;
				cursor = 5;
			}
			break;
		case 65536000:
			subSelection = value;
			break;

		default:
			super.setProperty(key, value);
			break;
		}
	}

	/**
	 * state ごとの入力処理。
	 *
     * @return trueで継続、falseで終了
     */
    private boolean handleUpdate() {
        // Input step, called from isActive. It returns false once the form closes.
        boolean result = true;

        super.isActive();
		FormManager.getInstance();
		// Wraps before Integer.MAX_VALUE so the counter never turns negative.
		frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;

		// Advances the animations of the shared cursor and indicator sprites each step, even while
		// a task runs.
		appData.imageResources.sebs[9].update();
		appData.imageResources.sebs[10].update();

		// While a task thread is set, no key is read, so no second task can start until finishTask
		// clears worker.
		if (worker == null) {
    		// 名前登録
    		if (state == 0) {
	    		// Registration has three items (name field 0, terms 1, agree 2); the two repeat
	    		// keys move through them with wraparound.
	    		if (canvas.isKeyRepeated(131072)) cursor = (cursor - 1 + 3) % 3;
	    		if (canvas.isKeyRepeated(524288)) cursor = (cursor + 1) % 3;
				if (canvas.isPressed(1048576)) {
					if (cursor == 0) {
						setTitles("", "");
						canvas.clearKeys();

						// finally restores the soft-key titles, which were blanked for the panel,
						// and refreshes the form manager even if the panel throws.
						try {
							InputPanel input = new InputPanel(RalrarexText.localize("ﾆｯｸﾈｰﾑ") + RalrarexText.localizeWithNumber("(全角<0>文字)", 6), inputText);
							input.setTitle(RalrarexText.localize("ﾆｯｸﾈｰﾑ ").trim());
							String s = input.showAndWait(canvas);
							// A null or empty result keeps the previous text, so cancelling the
							// panel does not erase an entered name.
							if (s != null && s.length() > 0) {
								inputText = s;
							}
						}
						finally {
							applyPalette(statemap[state][0], statemap[state][1]);
							formManager.refresh();
						}
					}
					else {
						if (cursor == 1) {
							return switchTo(new BillingForm(0));
						}
						if (cursor == 2) {
							// Checks run in order: empty, only whitespace, then
							// FriendData.isValidName. Each failure pushes a message and returns
							// before any network work starts.
							if (inputText.length() == 0) {
								return switchTo(SubForm.createPlainMessage(RalrarexText.localize( "ﾆｯｸﾈｰﾑを入力してください")));
							}
							if (inputText.trim().length() == 0) {
								return switchTo(SubForm.createPlainMessage(RalrarexText.localize( "空白以外で入力してください")));
							}
							if (!FriendData.isValidName(inputText)) {
								return switchTo(SubForm.createPlainMessage(RalrarexText.localize( "利用できない文字があります")));
							}

							// Saving starts a thread; the form stays open and shows the connecting
							// screen until the task clears worker.
							worker = new Thread(new FriendSaveTask(this));
							worker.start();
							return result;
						}
					}
				}
				// Soft key 22 cancels registration.
				if (AppData.isSoftKeyPressed(22)) result = close();
			}

			// 名前変更
			else if (state == 1) {
	    		// Rename has two items: the name field (0) and OK (1).
	    		if (canvas.isKeyRepeated(131072)) cursor = (cursor - 1 + 2) % 2;
	    		if (canvas.isKeyRepeated(524288)) cursor = (cursor + 1) % 2;
				if (canvas.isPressed(1048576)) {
					if (cursor == 0) {
						setTitles("", "");
						canvas.clearKeys();

						try {
							InputPanel input = new InputPanel(RalrarexText.localize("ﾆｯｸﾈｰﾑ") + RalrarexText.localizeWithNumber("(全角<0>文字)", 6), inputText);
							input.setTitle(RalrarexText.localize("ﾆｯｸﾈｰﾑ ").trim());
							String s = input.showAndWait(canvas);
							if (s != null && s.length() > 0) {
								inputText = s;
							}
						}
						finally {
							applyPalette(statemap[state][0], statemap[state][1]);
							formManager.refresh();
						}
					}
					else if (cursor == 1) {
						if (inputText.length() == 0) {
							return switchTo(SubForm.createPlainMessage(RalrarexText.localize( "ﾆｯｸﾈｰﾑを入力してください")));
						}
						if (inputText.trim().length() == 0) {
							return switchTo(SubForm.createPlainMessage(RalrarexText.localize( "空白以外で入力してください")));
						}
						if (!FriendData.isValidName(inputText)) {
							return switchTo(SubForm.createPlainMessage(RalrarexText.localize( "利用できない文字があります")));
						}

						// 変更なし
    					if (inputText.equals(SecureString.stringOf(friendData.properties.strings[0]))) {
    						// An unchanged name closes without starting the rename task.
    						return close();
    					}

						// The rename starts only after the same three checks as registration and
						// after the unchanged-name test.
						worker = new Thread(new FriendRenameTask(this));
						worker.start();
						return result;
					}
				}
				// Soft key 3 closes most states in this method.
				if (AppData.isSoftKeyPressed(3)) result = close();
			}

			// 友達リスト
			else if (state == 2) {
				handleListInput();
			}

			// ID検索
			else if (state == 3) {
	    		// The search screen moves its cursor on plain presses rather than repeats.
	    		if (canvas.isPressed(131072)) cursor = (cursor - 1 + 2) % 2;
	    		if (canvas.isPressed(524288)) cursor = (cursor + 1) % 2;
				if (canvas.isPressed(1048576)) {
					// subSelection is non-zero here only when it was set through setProperty key
					// 65536000; the ID box's touch id 65536001 masks to that key.
					if (subSelection != 0) {
						/// ID共有
						subSelection = 0;
						try {
							// The shared text has the player's base ID filled into its <0>
							// placeholder. Any exception opens the default network-error form.
							String baseId = FriendData.getBaseId();
							FriendData.shareByMail(friendData.requestSubject, StringUtil.localize(friendData.inviteText, baseId));
						}
						catch (Exception e) {
							// createMessageForm(null, null) builds the default network-error
							// message.
							return switchTo(createMessageForm(null, null));
						}
					}
					else if (cursor == 0) {
						// ID入力
						setTitles("", "");
						canvas.clearKeys();

						try {
							// The ID panel is created with a third argument of 9, and its result
							// replaces inputText only when non-empty.
							String s = new InputPanel(RalrarexText.localize("フレンドのID"), inputText, 9, RalrarexText.localize("フレンドのID ").trim()).showAndWait(canvas);
							if (s != null && s.length() > 0) {
								inputText = s;
							}
						}
						finally {
							applyPalette(statemap[state][0], statemap[state][1]);
							formManager.refresh();
						}
					}
					else if (cursor == 1) {
						/// 申請
						friendId = inputText;
						// Commas are stripped because the own-ID display groups digits with
						// commas, so a typed or copied ID such as "123,456,789" searches as
						// "123456789".
						friendId = StringUtil.replaceAll(friendId, ",", "");
						if (friendId.length() == 0) {
							return switchTo(SubForm.createPlainMessage(RalrarexText.localize( "フレンドIDを入力してください")));
						}
						// friendId is set before the thread starts; the search task is built from
						// this form.
						worker = new Thread(new FriendSearchTask(this));
						worker.start();
						return result;
					}
				}
				if (AppData.isSoftKeyPressed(3)) result = close();
			}

			// 申請の確認
			else if (state == 4) {
    			// Confirmation screens use the other key pair (65536 and 262144) to toggle between
    			// the two side-by-side buttons.
    			if (canvas.isPressed(65536)) cursor = (cursor - 1 + 2) % 2;
	    		if (canvas.isPressed(262144)) cursor = (cursor + 1) % 2;
				if (canvas.isPressed(1048576)) {
					if (cursor == 0) {
						/// 申請実行
						worker = new Thread(new FriendApplyTask(this));
						worker.start();
					}
					else {
						/// やめる
						result = close();
					}
				}
				else {
					if (AppData.isSoftKeyPressed(3)) result = close();
				}
			}

			// 申請完了
			else if (state == 5) {
	    		if (canvas.isPressed(65536)) cursor = (cursor - 1 + 2) % 2;
	    		if (canvas.isPressed(262144)) cursor = (cursor + 1) % 2;
				if (canvas.isPressed(1048576)) {
					if (cursor != 0) {
						/// 閉じる
						return close();
					}
					// "Tell friends" shares by mail and leaves the screen open; only cursor 1 or
					// soft key 3 closes it.
					FriendData.shareByMail(friendData.requestTitle, friendData.requestBody);
				}
				if (AppData.isSoftKeyPressed(3)) result = close();
			}

			// 受信した申請の承認
			else if (state == 6) {
				// 拒否画面から戻ってきたとき
				if (nextForm != null) {
					// After the reject-confirm form: if no pending request is left, close.
					// Otherwise show the first remaining request in this same form.
					if (nextForm.state == 8) {
						if (friendData.pendingRequests.size() <= 0) {
							return close();
						}

						// The next pending request replaces targetFriend, so the approval screen
						// redraws for that requester.
						targetFriend = friendData.pendingRequests.firstElement();
					}
					else {
						worker = new Thread(new FriendLoadTask(this));

						/// 申請リストがなければ元画面に戻る
						if (friendData.pendingRequests.size() == 0) {
							return close();
						}
						// Started after the check: the task clears the list while it reloads it.
						worker.start();
					}
					// Clearing nextForm makes this return handling run only once.
					nextForm = null;
				}
				else {
		    		if (canvas.isPressed(65536)) cursor = (cursor - 1 + 2) % 2;
		    		if (canvas.isPressed(262144)) cursor = (cursor + 1) % 2;
					if (canvas.isPressed(1048576)) {
						if (cursor == 0) {
							/// 承認実行
							worker = new Thread(new FriendAddTask(this));
							worker.start();
						}
						else {
							/// 拒否の確認へ
							nextForm = new FriendForm(8);
							// The reject form gets the same friend so it can show the name and
							// choose between reject and delete.
							nextForm.targetFriend = targetFriend;
							result = switchTo(nextForm);
						}
					}
					else {
						if (AppData.isSoftKeyPressed(3)) result = close();
					}
				}
			}

			// 承認完了
			else if (state == 7) {
				// animTick wraps below Integer.MAX_VALUE like frameCounter.
				animTick = (animTick + 1) % Integer.MAX_VALUE;

				// Input and the confirm indicator start at tick 24, the same threshold at which
				// drawScreen draws that indicator for state 7.
				if (animTick >= 24) {
					appData.imageResources.sebs[11].update();

					boolean pressed = canvas.isPressed(1048576);
					if (AppData.isSoftKeyPressed(3) || pressed) result = close();
				}
			}

			// 拒否・削除の確認
			else if (state == 8) {
				if (canvas.isPressed(65536)) cursor = (cursor - 1 + 2) % 2;
	    		if (canvas.isPressed(262144)) cursor = (cursor + 1) % 2;
				if (canvas.isPressed(1048576)) {
					if(cursor==0){
						// A target with status 3 is an existing friend and goes on to the deletion
						// confirmation (state 9). Any other status is a received request, which is
						// rejected by the refuse task directly.
						if(targetFriend.status.getInt()!=3){
							worker = new Thread(new FriendRefuseTask(this));
							worker.start();
							return result;
						}
						FriendForm f=new FriendForm(9);
						f.targetFriend=targetFriend;
						// After queueing the state-9 form, the close() below still runs, so this
						// confirm screen leaves the stack and the delete confirmation remains.
						switchTo(f);
					}
					// Cursor 1 (もどる) and the status-3 path both reach this close.
					result = close();
				}
				else {
					if (AppData.isSoftKeyPressed(3)) result = close();
				}
			}

			// 友達削除
			else if (state == 9) {
	    		if (canvas.isPressed(65536)) cursor = (cursor - 1 + 2) % 2;
	    		if (canvas.isPressed(262144)) cursor = (cursor + 1) % 2;
				if (canvas.isPressed(1048576)) {
					if(cursor==0){
						worker = new Thread(new FriendDeleteTask(this));
						worker.start();
					}else{
						result=close();
					}
				}
				else {
					if (AppData.isSoftKeyPressed(3)) result = close();
				}
			}

			// メッセージ表示
			else if (state == 10) {
				// The message screen closes on confirm or soft key 3, with no delay.
				appData.imageResources.sebs[11].update();

				if (canvas.isPressed(1048576)) {
					result = close();
				}
				else {
					if (AppData.isSoftKeyPressed(3)) result = close();
				}
			}

			// ヘルプ
			else if (state == 11) {
				if (AppData.isSoftKeyOrKeyPressed(3, 1048576)) result = close();
			}

			// ﾌﾚﾝﾄﾞﾎﾞｰﾅｽ受け取り
			else if (state == 12) {
				// Bonus claim screen: from tick 24, matching when the buttons appear, input moves
				// between 受け取る (0) and また次回 (1).
				animTick = (animTick + 1) % Integer.MAX_VALUE;

				formManager.refresh();
				if (animTick >= 24) {
					boolean affirm;
					boolean predicate;
					// affirm records that 受け取る was confirmed; predicate records any confirm press.
					// Cursor moves set neither, so they never close the screen.
					if (canvas.isKeyRepeated(65536)) {
						cursor = (cursor - 1 + 2) % 2;
						affirm = false;
						predicate = false;
					}
					else if (canvas.isKeyRepeated(262144)) {
						// Adding 1+2 and taking mod 2 gives the same result as adding 1.
						cursor = (cursor + 1 + 2) % 2;
						affirm = false;
						predicate = false;
					}
					else if (canvas.isPressed(1048576)) {
						affirm = cursor == 0;
						predicate = true;
					}
					else {
						affirm = false;
						predicate = false;
					}

					// Confirming 受け取る opens the coin screen. Confirming また次回 or pressing soft key
					// 3 sets reminderShown instead. Both paths close this form.
					if (AppData.isSoftKeyPressed(3) || predicate) {
						if (affirm) {
							// coinCount must be read from getBonusCoins before intValues[3] is
							// reset to 0. The state-13 form shows and adds this captured
							// amount.
							FriendForm f=new FriendForm(13);
							f.coinCount=friendData.getBonusCoins();
							friendData.properties.ints[3]=new SecureInt(0);
							// Failures from onUpdate are ignored so the switch to the coin screen
							// still happens.
							try{RalrarexBase.getInstance().onUpdate();}catch(Exception e){}
							switchTo(f);
						}
						else {
							friendData.reminderShown=true;
						}
						result = close();
					}
				}
			}

			// コイン入手
			else if (state == 13) {
				animTick = (animTick + 1) % Integer.MAX_VALUE;
				// The form manager is refreshed only while AppData.isSaveAllowed() is true.
				if(AppData.isSaveAllowed()){
					formManager.refresh();
				}
				// Coins are credited only after tick 50. A confirm before then jumps animTick to
				// 50, so a second press is needed to credit and close.
				if (animTick >= 50) {
					appData.imageResources.sebs[11].update();

					boolean pressed = canvas.isPressed(1048576);
					if (AppData.isSoftKeyPressed(3) || pressed) {
						MyFriend.getInstance();
						// Adds the captured coinCount, not a fresh value from friendData, then
						// calls onUpdate without a try block.
						MyFriend.addCoins(coinCount);
						RalrarexBase.getInstance().onUpdate();
						result = close();
					}
				}
				else if(canvas.isPressed(1048576)){
					// 演出を飛ばす
					animTick=50;
				}
			}

			// フレンド増加ボーナス
			else if (state == 14) {
				animTick = (animTick + 1) % Integer.MAX_VALUE;
				formManager.refresh();

				if (animTick >= 24) {
					boolean affirm;
					boolean predicate;
					if (canvas.isPressed(1048576)) {
						affirm = true;
						predicate = true;
					}
					else {
						affirm = false;
						predicate = false;
					}

					if (AppData.isSoftKeyPressed(3) || predicate) {
						if (affirm) {
							// Confirming queues three talk forms and then one state-15 form per
							// entry of friendRecords, in that order.
							switchTo(SubForm.createTalkForm(0,
									RalrarexText.localize( "おめでとうございます!<br>新しい<co=60,100,200>フレンド</co>が登録されボーナスが入りました!"),
									""));
							switchTo(SubForm.createTalkForm(0,
									RalrarexText.localize("一緒にプレイしていれば…今後もいいことがたくさんある気がしますね!"),
									""));
							switchTo(SubForm.createTalkForm(0,
									RalrarexText.localize("ちなみに<co=255,0,0>アプリは削除しないで</co>下さいね。削除するとフレンドが全部消えて戻せなくなってしまいます。"),
									""));

							// Each state-15 form receives its friend now; when dismissed, it
							// removes that friend from friendRecords itself.
							for (int i = 0; i < friendData.friendRecords.size(); i++) {
								FriendForm f=new FriendForm(15);
								f.targetFriend=friendData.friendRecords.elementAt(i);
								switchTo(f);
							}
						}
						else {
							// Soft key 3 without confirming sets syncPending and closes without
							// queueing anything.
							friendData.syncPending=true;
						}
						result = close();
					}
				}
			}

			// フレンド成立ボーナス
			else if (state == 15) {
				animTick = (animTick + 1) % Integer.MAX_VALUE;
				AppData.isSaveAllowed();
				if (animTick >= 50) {
					appData.imageResources.sebs[11].update();

					boolean pressed = canvas.isPressed(1048576);
					if (AppData.isSoftKeyPressed(3) || pressed) {
						MyFriend.getInstance();
						// Each new friend adds newFriendCoins, removes its record and increments
						// ints[6], the counter of granted friend bonuses.
						MyFriend.addCoins(friendData.newFriendCoins);

						/// 該当アイテムを一覧から削除する
						friendData.friendRecords.removeElement(targetFriend);
						// ints[6] is rebuilt as a new SecureInt holding the old value plus one.
						friendData.properties.ints[6]=new SecureInt(friendData.properties.ints[6].getInt()+1);

						try{RalrarexBase.getInstance().onUpdate();}catch(Exception e){}
						result = close();
					}
				}
				else if(canvas.isPressed(1048576)){
					// 演出を飛ばす
					animTick=50;
				}
			}
		}

        return result;
    }

    /**
     * 友達リスト状態での入力をハンドル。
     * @return trueで継続、falseで終了
     */
    private boolean handleListInput() {
		// Local targetFriend hides the field; it holds the friend chosen in this step, if any.
		Friend targetFriend = null;
		boolean predicate = false;

 		// The rows and the bottom button row form a cycle of six cursor positions (0 to 5).
 		if (canvas.isPressed(131072)) {
			cursor = (cursor - 1 + 6) % 6;
			if (cursor < 5) {
				/// アイテムがないところ
				if (pageIndex * 5 + cursor >= friendData.maxRequests) {
					cursor = (friendData.maxRequests - 1) % 5;
				}
			}
		}
 		if (canvas.isPressed(524288)) {
			cursor = (cursor + 1 + 6) % 6;
			if (cursor < 5) {
				/// アイテムがないところ
				if (pageIndex * 5 + cursor >= friendData.maxRequests) {
					cursor = 5;
				}
			}
		}

		/// 友達アイテム
		if (cursor < 5) {
			// maxPage is the number of five-slot pages, rounded up. For maxRequests 7 it is 2, and
			// the page keys wrap 0↔1.
			int maxPage = (friendData.maxRequests + 5 - 1) / 5;
			if (canvas.isPressed(65536)) {
				pageIndex = (pageIndex - 1 + maxPage) % maxPage;
			}
			if (canvas.isPressed(262144)) {
				pageIndex = (pageIndex + 1) % maxPage;
			}
			if (cursor < 5) {
				/// アイテムがないところ
				if (pageIndex * 5 + cursor >= friendData.maxRequests) {
					cursor = (friendData.maxRequests - 1) % 5;
				}
			}
		}
		/// 下段ボタン
		else {
			if (canvas.isPressed(65536)) {
				subSelection = (subSelection - 1 + 3) % 3;
			}

			if (canvas.isPressed(262144)) {
				subSelection = (subSelection + 1) % 3;
			}
		}

 		if (canvas.isPressed(1048576)) {
			/// 友達アイテム
			if (cursor < 5) {
				// id is the slot index across all pages.
				int id = cursor + pageIndex * 5;

				/// 申請があるときは申請カードを表示している
				if (friendData.pendingRequests.size() > 0
					&& friendData.approvedFriends.size() < friendData.maxRequests) {
					// The request card is shown only when requests are pending and capacity
					// remains. With at most 5 slots it is the last slot; otherwise it is slot 0
					// and friends shift down by one. This mapping must match drawFriendList.
					if (friendData.maxRequests <= 5) {
						if (id == friendData.maxRequests - 1) {
							/// 申請カードは一番下
							predicate = true;
						}
						else {
							/// 登録フレンドを選択
							if (id < friendData.approvedFriends.size()) {
								targetFriend = friendData.approvedFriends.elementAt(id);
							}
						}
					}
					else if (id == 0) {
						/// 一番上に申請カード
						predicate = true;
					}
					else {
						/// 登録フレンドを選択
						if (id - 1 < friendData.approvedFriends.size()) {
							targetFriend = friendData.approvedFriends.elementAt(id - 1);
						}
					}

				}
				else {
					/// 登録フレンドを選択
					if (id < friendData.approvedFriends.size()) {
						targetFriend = friendData.approvedFriends.elementAt(id);
					}
				}

				// A friend slot opens the state-8 confirm, which offers delete for status 3 and
				// reject otherwise.
				if (targetFriend != null) {
					FriendForm f=new FriendForm(8);
					f.targetFriend=targetFriend;
					return switchTo(f);
				}
				if (predicate) {
					FriendForm f=new FriendForm(6);
					f.targetFriend = friendData.pendingRequests.firstElement();
					return switchTo(f);
				}
				// A valid slot with neither a friend nor the card opens the ID search screen
				// (state 3).
				if (id < friendData.maxRequests) {
					/// 空の友達枠が選択された
					return switchTo(new FriendForm(3));
				}
			}
			/// 下段ボタン
			else {
				/// IDをコピー
				if (subSelection == 0) {
					// Copies the unformatted base ID and shows the notice for 40 steps. Returning
					// early skips this step's countdown decrement.
					canvas.copyText(FriendData.getBaseId());
					countdown = 40;
					return true;
				}
				/// 友達へID教える
				if (subSelection == 1) {
					try {
						String subject = friendData.requestSubject;
						String text = friendData.inviteText;
						FriendData.shareByMail(subject, StringUtil.localize(text, FriendData.getBaseId()));
					} catch (Exception e) {
						return switchTo(createMessageForm(null, null));
					}
				}
				else if (subSelection == 2) {
				}
			}
		}
		else {
			// Soft keys act only on steps without a confirm press; 19 opens the rename screen
			// (state 1).
			if (AppData.isSoftKeyPressed(3)) return close();
			if (AppData.isSoftKeyPressed(19)) return switchTo(new FriendForm(1));
		}

		// The clipboard notice counts down one per list step and never goes below 0.
		countdown--;
		if (countdown < 0) countdown = 0;

		return true;
	}

	/**
	 * 現在のstateに応じた描画。
     *
     * @param g 描画対象のグラフィックス
	 */
	private void drawScreen(Graphics g) {
        // blank is true when gameProperty.ints[3] is not 2. States 12 and 13 then dim the whole
        // screen first.
        boolean blank = false;
        if(appData.gameProperty!=null){
        	blank=(appData.gameProperty.ints[3]!=2);
        }

	  	ResourceManager r = resources;

		// A running task replaces every state's drawing with the shared connecting screen.
		if (worker != null) {
			ConnectForm.render(g);
		}
		// 名前登録
		else if (state == 0) {
            // Registration panel: framed box, orange gradient, prompt, name field, two buttons and
            // a sprite from resources.sebs[2].
            drawFramedRect(g, 12, 60, 216, 144, Graphics.argb(149, 149, 171), Graphics.argb(204, 206, 241));
            drawGradientRect(g, 14, 62, 212, 140, 255, 164, 37, 255, 200, 123);
            g.setColor(Graphics.argb(230,230,230));
			g.drawStringStyled(RalrarexText.localize("あなたのﾆｯｸﾈｰﾑを入力してね"), 120.0F, 70.0F, Graphics.argb(153, 0, 41), 2);
            g.setColor(Graphics.argb(154,154,154));
	        g.drawString( RalrarexText.localize("※あとで変更できます※"), 120.0F, 88.0F, 2);

			drawFramedRect(g, 36, 107, 171, 24, Graphics.argb(184, 184, 184), Graphics.argb(255, 255, 255));
			g.setRgb(166, 167, 179);
			String s = RalrarexText.localize("ここをタッチ");
			g.drawString( inputText != null && inputText.length() > 0 ? inputText : s, 120.0F, 113.0F, 2);
	    	// Touch ids are 131072 plus the cursor index of the item they cover (field 0, terms 1,
	    	// agree 2), and they mask to the cursor key in setProperty.
	    	GameView.addTouchArea(g, 3, 36, 107, 171, 24, 131072, TouchOption.create().margin(5,5, 10, 10));

	    	if(cursor==0){
	        	appData.imageResources.sebs[9].draw(g, 207.0F, 119.0F, appData.imageResources.images);
	    	}

	    	g.setColor(Graphics.argb(255, 255, 255));
	    	// The white colour set just before is the text colour for this button.
	    	int[] a = drawButton(g, RalrarexText.localize("利用規約を読む(必読)"), 120, 145, cursor == 1, 20, cursor == 1);
	    	GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131073, TouchOption.create().margin(40,40,10, 20));

	    	g.setColor(Graphics.argb(30, 30, 30));
	    	a = drawButton(g, RalrarexText.localize("規約に同意して進む"), 120, 171, cursor == 2, 20, cursor == 2);
	    	GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131074, TouchOption.create().margin(40,40,10, 20).setFlags(256));

			resources.sebs[2].draw(g, 154.0F, 185.0F, resources.images, 0);
		}
		// 名前変更
		else if (state == 1) {
            drawFramedRect(g, 12, 60, 216, 128, Graphics.argb(149, 149, 171), Graphics.argb(204, 206, 241));
            drawGradientRect(g, 14, 62, 212, 124, 1, 125, 255, 107, 220, 255);

			g.setColor(Graphics.argb(207,245,255));
			g.drawString( RalrarexText.localize("新しいﾆｯｸﾈｰﾑを入力してね"), 120.0F, 88.0F, 2);

			drawFramedRect(g, 36, 107, 171, 24, Graphics.argb(184, 184, 184), Graphics.argb(255, 255, 255));
			g.setRgb(166, 167, 179);
			String s = RalrarexText.localize("ここをタッチ");
			g.drawString(inputText != null && inputText.length() > 0 ? inputText : s, 120.0F, 113.0F, 2);
	    	GameView.addTouchArea(g, 3, 36, 107, 171, 24, 131072, TouchOption.create().margin(5,5, 10, 10));
	    	if(cursor==0) appData.imageResources.sebs[9].draw(g, 207.0F, 119.0F, appData.imageResources.images);
			g.setColor(Graphics.argb(207,245,255));
			g.drawString(RalrarexText.localize("※あとで変更できます※"), 120.0F, 137.0F, 2);

	    	g.setColor(Graphics.argb(70, 70, 70));
	    	int[] a = drawButton(g, RalrarexText.localize("OK"), 120, 163, cursor == 1, 20, cursor == 1);
	    	GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131073, TouchOption.create(256).margin(40,40,10, 20));

            resources.sebs[2].draw(g, 154.0F, 169.0F, resources.images, 0);
		}
		// 友達リスト
		else if (state == 2) {
            drawFriendList(g);
		}
		// ID検索
		else if (state == 3) {
        	drawFramedRect(g, 12, 60, 216, 128, Graphics.argb(149, 149, 171), Graphics.argb(204, 206, 241));
        	drawGradientRect(g, 14, 62, 212, 124, 1, 125, 255, 107, 220, 255);
			g.setColor(Graphics.argb(207,245,255));
			g.drawString(RalrarexText.localize("あなたのIDはこちら(ﾀｯﾁしてね)"), 120.0F, 70.0F, 2);
			drawFramedRect(g, 36, 85, 171, 24, Graphics.argb(106, 106, 106), Graphics.argb(152, 152, 152));
        	g.setColor(colorWhite);
        	// Builds the displayed ID with a comma before every third digit from the right. "1234"
        	// becomes "1,234" and "123456" becomes "123,456"; no leading comma appears, because xp
        	// 0 is skipped.
        	String str = FriendData.getBaseId();
        	String s;
        	try {
        		// 3桁ごとにカンマを入れる
        		s = "";
        		for (int xp = str.length() - 1; xp >= 0; xp--) {
        			s = str.substring(xp, xp + 1) + s;
        			int sta = str.length() - 1 - xp;
        			if (xp != 0 && sta % 3 == 2) {
        				s = "," + s;
        			}
        		}
    		}
    		catch (Exception e) {
    			// Any exception while formatting leaves the ID line empty.
    			s = "";
    		}
			g.drawString( s, 120.0F, 92.0F, 2);
			GameView.addTouchArea(g, 3, 36, 85, 171, 24, 65536001, TouchOption.create().margin(40,40,10,10));

			g.setColor(Graphics.argb(207,245,255));
			g.drawString(RalrarexText.localize("検索はこちら"), 120.0F, 116.0F, 2);

			drawFramedRect(g, 36, 131, 171, 24, Graphics.argb(184, 184, 184), Graphics.argb(255, 255, 255));
			g.setRgb(166, 167, 179);
			String hint = RalrarexText.localize("ここに入力");
			g.drawString( inputText != null && inputText.length() > 0 ? inputText : hint, 120.0F, 137.0F, 2);
	    	GameView.addTouchArea(g, 3, 36, 131, 171, 24, 131072, TouchOption.create().margin(5,5, 20, 5));

			// The field's cursor arrow is drawn only while this form is the current form, so it is
			// hidden under a pushed form.
			if (formManager.getCurrentForm() == this && cursor == 0) {
	        	appData.imageResources.sebs[9].draw(g, 207.0F, 143.0F, appData.imageResources.images);
			}

			g.setColor(Graphics.argb(70, 70, 70));
			// The search button is always drawn as selected; only its underline follows the
			// cursor.
			int[] a = drawButton(g, RalrarexText.localize("検索"), 120, 163, true, 10, cursor == 1);
        	GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131073, TouchOption.create().margin(40, 40, 10, 20));
		}
		// 申請の確認
		else if (state == 4) {
			// drawTextBox returns the array that positions everything below. Buttons sit at one
			// third and two thirds of frame[10] from frame[9], moved 16 pixels apart outward, and
			// frame[8] − 19 is their y.
			int[] frame = drawTextBox(g, 212, 118, RalrarexText.localize("確認"), 5, 6, 7, 4);
			int iconY = frame[6] + 13;
            r.sebs[3].draw(g, frame[9] + 13, iconY, r.images, 0);
            r.sebs[3].draw(g, frame[7] - 34, iconY, r.images, 0);

			g.setColor(colorBlack);
			g.drawString( StringUtil.localize(RalrarexText.localize("<0>さん"), SecureString.stringOf(targetFriend.nickname)), 120.0F, frame[6] + 19, 2);
			g.setColor(Graphics.argb(181,181,186));
			g.drawString( RalrarexText.localize("承認まで時間がかかります"), 120.0F, frame[6] + 46, 2);
			int xp = frame[9] + frame[10] * 1 / 3 - 16;
			int xp2 = frame[9] + frame[10] * 2 / 3 + 16;
			g.setColor(colorBlack);
			int yp = frame[8] - 19;
			int[] a = drawButton(g, RalrarexText.localize("申請する"), xp, yp, cursor == 0, 10, cursor == 0);
    		GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131072, TouchOption.create().margin(20, 20, 10, 10));
            a = drawButton(g, RalrarexText.localize("やめる"), xp2, yp, cursor == 1, 10, cursor == 1);
    		GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131073, TouchOption.create().margin(20, 20, 10, 10));
		}
		// 申請完了
		else if (state == 5) {
			int[] frame = drawTextBox(g, 232, 118, RalrarexText.localize("報告"), 4, 6, 7, 4);
			g.setColor(colorBlack);

			String s = RalrarexText.localizeWithArgument("<0>さん", SecureString.stringOf(targetFriend.nickname));
			g.drawFormattedText( textFormat(",,+16"), s, 120.0F, frame[6] + 11, 2);
			g.drawFormattedText( textFormat(",,-16"), RalrarexText.localize("に申請しました。"), 120.0F, frame[6] + 27, 2);
			g.setColor(Graphics.argb(181,181,186));
			g.drawString( RalrarexText.localize("許可されるまでお待ちください"), 120.0F, frame[6] + 46, 2);

			int xp = frame[9] + frame[10] * 1 / 3 - 8;
			int xp2 = frame[9] + frame[10] * 2 / 3 + 24;
			g.setColor(colorBlack);
			int yp = frame[8] - 19;
			int[] a = drawButton(g, RalrarexText.localize("友達に知らせよう"), xp, yp, cursor == 0, 10, cursor == 0);
    		GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131072, TouchOption.create().margin(20, 20, 10, 10));
            a = drawButton(g, RalrarexText.localize("閉じる"), xp2, yp, cursor == 1, 10, cursor == 1);
    		GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131073, TouchOption.create().margin(20, 20, 10, 10));
		}
		// 受信した申請の承認
		else if (state == 6) {
			int[] frame = drawTextBox(g, 212, 118, RalrarexText.localize("確認"), 5, 6, 7, 4);
			int iconY = frame[6] + 13;
            r.sebs[3].draw(g, frame[9] + 13, iconY, r.images, 0);
            r.sebs[3].draw(g, frame[7] - 34, iconY, r.images, 0);
			g.setColor(colorBlack);
			g.drawString( StringUtil.localize(RalrarexText.localize("<0>さん"), SecureString.stringOf(targetFriend.nickname)), 120.0F, frame[6] + 19, 2);
			g.setColor(Graphics.argb(181,181,186));
			g.drawString( RalrarexText.localize("反映まで時間がかかります"), 120.0F, frame[6] + 46, 2);
			int xp = frame[9] + frame[10] * 1 / 3 - 16;
			int xp2 = frame[9] + frame[10] * 2 / 3 + 16;
			g.setColor(colorBlack);
			int yp = frame[8] - 19;
			int[] a = drawButton(g, RalrarexText.localize("承認する"), xp, yp, cursor == 0, 10, cursor == 0);
    		GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131072, TouchOption.create().margin(20, 20, 10, 10));
            a = drawButton(g, RalrarexText.localize("拒否する"), xp2, yp, cursor == 1, 10, cursor == 1);
    		GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131073, TouchOption.create().margin(20, 20, 10, 10));
		}
		// 承認完了
		else if (state == 7) {
			int[] frame = drawTextBox(g, 212, 132, RalrarexText.localize("フレンドの承認"), 5, 6, 21, 4);
            r.sebs[5].draw(g, frame[9] + 4, frame[6] + 6, r.images, 0);

            // The sprite from resources.sebs[7] stays on frame 0 until tick 30, then cycles
            // through its frames.
            int tick = (animTick >= 30) ? animTick : 0;
            int frames = r.sebs[7].getFrameCount();
            r.sebs[7].draw(g, frame[9] + 46, frame[6] + 70, r.images, tick % frames);

			int x = frame[9] + 46, y = frame[6] + 15;
			// From tick 30 to 45, four frames of sebs[4] play, each for 4 ticks ((animTick−30)/4 =
			// 0..3), and sound 9 plays once, at tick 30.
			if (animTick >= 30 && animTick < 46) {
				int pattern = (animTick - 30) / 4;
	        	r.sebs[4].draw(g, x, y + 8, r.images, pattern);
				if (animTick == 30) {
					appData.playSound(9);
				}
			}

            r.sebs[3].draw(g, frame[9] + 94, frame[6] + 13, r.images, 0);
            g.setColor(Graphics.argb(0, 128, 255));
            g.drawString( RalrarexText.localize("フレンド増加"), frame[9] + 124, frame[6] + 19, 1);

	    	int yp = frame[6] + 41;
	    	// The clip height equals animTick and is capped at the screen bottom, so the message
	    	// is revealed one row per tick. For yp 100 the cap is 140 rows.
	    	g.setClip(0.0F, yp, 240.0F, (animTick > 240 - yp) ? (240-yp) : animTick);
			TextLayout.draw(g, StringUtil.localize(RalrarexText.localize("<co=0070FF><0>さん</co><br>を承認しました。"), SecureString.stringOf(targetFriend.nickname)), frame[9] + 102, yp, 100.0F, 30.0F, colorBlack, 4, isLocalized() ? 1 : 2);
	    	g.resetClip();

			// The confirm indicator appears at tick 24, when handleUpdate starts accepting input.
			if (animTick >= 24) appData.imageResources.sebs[11].draw(g, frame[1] - 8, frame[2] - 8, appData.imageResources.images);

			g.setColor(colorBlack);
			yp = withPadding(frame[8]);
			g.drawString( RalrarexText.localize("ｹﾞｰﾑを進めるとﾎﾞｰﾅｽがあるかも"), 120.0F, yp, 2);

			GameView.setBackKey(2);
		}
		// 拒否・削除の確認
		else if (state == 8) {
			int[] frame = drawTextBox(g, 212, 118, RalrarexText.localize("確認"), 5, 6, 7, 4);
			int iconY = frame[6] + 13;
            r.sebs[3].draw(g, frame[9] + 13, iconY, r.images, 0);
            r.sebs[3].draw(g, frame[7] - 34, iconY, r.images, 0);
			g.setColor(colorBlack);
			g.drawString( StringUtil.localize(RalrarexText.localize("<0>さん"), SecureString.stringOf(targetFriend.nickname)), 120.0F, frame[6] + 19, 2);
			g.setColor(Graphics.argb(181,181,186));
        	g.drawString( RalrarexText.localize("※相手には通知されません※"), 120.0F, frame[6] + 46, 2);
			int xp = frame[9] + frame[10] * 1 / 3 - 16;
			int xp2 = frame[9] + frame[10] * 2 / 3 + 16;
			g.setColor(colorBlack);
			int yp = frame[8] - 19;
			String s = RalrarexText.localize("拒否する");
			// The label follows the same status-3 test as handleUpdate: 削除する for a friend, 拒否する
			// for a request.
			int[] a = drawButton(g, targetFriend.status.getInt() == 3 ? RalrarexText.localize( "削除する") : s, xp, yp, cursor == 0, 10, cursor == 0);
    		GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131072, TouchOption.create().margin(20, 20, 10, 10));
            a = drawButton(g, RalrarexText.localize( "もどる"), xp2, yp, cursor == 1, 10, cursor == 1);
    		GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131073, TouchOption.create().margin(20, 20, 10, 10));
		}
		// 友達削除
		else if (state == 9) {
			int[] frame = drawTextBox(g, 212, 118, RalrarexText.localize("確認"), 5, 6, 7, 4);
			int iconY = frame[6] + 13;
            r.sebs[3].draw(g, frame[9] + 13, iconY, r.images, 0);
            r.sebs[3].draw(g, frame[7] - 34, iconY, r.images, 0);
			g.setColor(colorBlack);

			TextLayout.draw(g, StringUtil.localize(RalrarexText.localize("<0>さん\nを削除しますか?"), SecureString.stringOf(targetFriend.nickname)), 30.0F, frame[6] + 11, 180.0F, 28.0F, Graphics.argb(55, 55, 55), 4, 34);

			g.setColor(Graphics.argb(181,181,186));
	        g.drawString( RalrarexText.localize("※相手には通知されません※"), 120.0F, frame[6] + 46, 2);

			int xp = frame[9] + frame[10] * 1 / 3 - 16;
			int xp2 = frame[9] + frame[10] * 2 / 3 + 16;
			g.setColor(colorBlack);
			int yp = frame[8] - 19;
			int[] a = drawButton(g, RalrarexText.localize("削除する"), xp, yp, cursor == 0, 10, cursor == 0);
    		GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131072, TouchOption.create().margin(20, 20, 10, 10));
            a = drawButton(g, RalrarexText.localize("もどる"), xp2, yp, cursor == 1, 10, cursor == 1);
    		GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131073, TouchOption.create().margin(20, 20, 10, 10));
		}
		// メッセージ表示
		else if (state == 10) {
			int[] frame = drawTextBox(g, 212, 118, RalrarexText.localize("報告"), 5, 6, 7, 4);
			int iconY = frame[6] + 13;
            r.sebs[3].draw(g, frame[9] + 13, iconY, r.images, 0);
            r.sebs[3].draw(g, frame[7] - 34, iconY, r.images, 0);
			g.setColor(colorBlack);
			// textLayout must have been prepared by createMessageForm; inputText supplies the grey
			// second line.
			textLayout.paint(g, frame[9] + 34, frame[6] + 8);
			g.setColor(Graphics.argb(181,181,186));
			g.drawFormattedText( textFormat("10,,+1"), inputText, 120.0F, frame[6] + 61, 2);
			appData.imageResources.sebs[11].draw(g, frame[1] - 11, frame[2] - 11, appData.imageResources.images);

    		GameView.setBackKey(2);
		}
		// ヘルプ
		else if (state == 11) {
			int[] frame = drawTextBox(g, 224, 153, RalrarexText.localize("フレンドについて"), 10, 5, 25, 4);
			textLayout.paint(g, frame[9], frame[6]);
			int yp = withPadding(frame[8]);
			drawButton(g, RalrarexText.localize("閉じる"), 120, yp, true, 10, true);
			GameView.setBackKey(2);
		}
		// ﾌﾚﾝﾄﾞﾎﾞｰﾅｽ受け取り
		else if (state == 12) {
            // The dim layer covers the full screen: the translation is set to 0 for the fill and
            // restored afterwards.
            if(blank){
    			g.setBlendState(1, 48, 207);
    			g.setColor(Graphics.argb(0, 0, 0));

    			int stx=g.getTranslateX();
    			int sty=g.getTranslateY();
    			g.setTranslate(0,0);

    			g.fillRect(0.0F, 0.0F, GameForm.screenWidth, GameForm.screenHeight);

    			g.setTranslate(stx,sty );
    			g.setBlendState(0, 255, 0);
    		}
			g.getTranslateX();
			// The horizontal translation is dropped, keeping only the vertical one, so the bar
			// spans the whole screen width from x=0.
			g.setTranslate(0, g.getTranslateY());
	     	int baseY = (240 - g.getTranslateY()) / 2;

	    	// 帯が伸びる
			int span = GameForm.screenWidth;
			// The bar grows by (screenWidth−60)/4 per tick and its height by 13 per tick, up to
			// 66. On a 240-wide screen the width is 225 at tick 5 and full at tick 6.
			int off = animTick * ((span - 60) / 4);
			if (off <= span) span = off;
			int sz = animTick * 13;
			if (sz > 66) sz = 66;
			int pos = baseY - sz / 2;

			g.setBlendState(1, 192, 63);
			drawSegmentedBar(g, pos, span, sz, Graphics.argb(241, 178, 50), Graphics.argb(234, 215, 12), Graphics.argb(246, 222, 12));
			g.setBlendState(0, 255, 0);

			// タイトル
			if (animTick >= 8) {
				// The title slides in from x −153 to centre from tick 8, the board from x −204
				// from tick 16, and the buttons appear at tick 24.
				off = Graph.easeInt(-153, (GameForm.screenWidth - 153) / 2, 8, animTick - 8, 80);
				pos = baseY - 39;
	    		drawTitleBar(g, off, pos, Graphics.argb(255, 210, 25), Graphics.argb(255, 224, 72), Graphics.argb(255, 250, 226));
	     		g.setColor(colorBlack);
	     		String s = RalrarexText.localizeWithArgument( "ﾌﾚﾝﾄﾞﾎﾞｰﾅｽ(<0>分毎)", String.valueOf(friendData.timeDivisor));
		    	g.drawFormattedText( textFormat("10,,+1"), s, off + 76, pos + 3, 2);
			}
			else {
				off = 0;
			}
			// ボード
			if (animTick >= 16) {
				off = Graph.easeInt(-204, (GameForm.screenWidth - 204) / 2, 8, animTick - 16, 80);
				pos = baseY - 16;
	    		drawFramedRect(g, off, pos, 204, 54, Graphics.argb(7, 56, 158), Graphics.argb(206, 217, 152));
	    		drawGradientRect(g, off + 2, pos + 2, 200, 50, 114, 142, 176, 80, 86, 155);

	    		g.setClip(off + 2, pos + 2, 200.0F, 50.0F);
				// Before tick 24 the board animates with sebs 11 and 8; after that it uses sebs 15
				// and 12, with frames counted from tick 24.
				if (animTick < 24) {
					int frames = r.sebs[9].getFrameCount();
	    			r.sebs[11].draw(g, off + 16, pos + 57, r.images, animTick % frames);
	    			r.sebs[8].draw(g, off + 190, pos + 57, r.images, animTick % frames);
	    		}
	    		else {
					int frames = r.sebs[13].getFrameCount();
	    			r.sebs[15].draw(g, off + 16, pos + 57, r.images, (animTick - 24) % frames);
	    			r.sebs[12].draw(g, off + 190, pos + 57, r.images, (animTick - 24) % frames);
	    		}
	    		g.resetClip();

	     		g.setColor(colorWhite);
	     		// ints[3] is split into hours (/60) and minutes (%60), passed in one string
	     		// separated by a tab. For example, 135 gives 2 and 15.
	     		String s = RalrarexText.localizeWithArgument( "ﾌﾚﾝﾄﾞから <co=254,233,1><0></co>時間<co=254,233,1><1></co>分 取得",
	     				friendData.properties.ints[3].getInt() / 60 + "\t" + friendData.properties.ints[3].getInt() % 60);
	        	TextLayout.drawWithFormat(textFormat("10,,+1"), g, s, off + 102, pos + 5, colorWhite);

				r.drawSeb(g, off + 59, pos + 9 + 9, 16);
				// The bonus amount comes from getBonusCoins, the same value the claim copies into
				// the state-13 form.
				drawNumber(g, friendData.getBonusCoins(), off + 80 + 7, pos + 12 + 9);
	            r.sebs[18].draw(g, off + 98, pos + 11 + 9, r.images, 0);

				g.setColor(colorWhite);
				// Shows "(最大)" once the available amount reaches maxBonusCoins.
				if (friendData.getBonusCoins() >= friendData.maxBonusCoins) {
	                g.drawFormattedText(textFormat("10,,+1"), RalrarexText.localize("(最大)"), off + 133, pos + 12 + 9, 1);
				}
			}
			// ボタン
			if (animTick >= 24) {
				g.setColor(colorWhite);
				// The buttons sit relative to off, which by tick 24 holds the board's x, so they
				// slide with the board.
				int[] a = drawButton(g, RalrarexText.localize("受け取る"), off + 67, pos + 37, cursor == 0, 10, cursor == 0);
    			GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131072, TouchOption.create().margin(20,10, 15, 15));

				a = drawButton(g, RalrarexText.localize("また次回"), off + 139, pos + 37, cursor == 1, 10, cursor == 1);
    			GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131073, TouchOption.create().margin(10,20, 15, 15));
			}
		}
		// コイン入手
		else if (state == 13) {
            if(blank){
    			g.setBlendState(1, 48, 207);
    			g.setColor(Graphics.argb(0, 0, 0));

    			int stx=g.getTranslateX();
    			int sty=g.getTranslateY();
    			g.setTranslate(0,0);

    			g.fillRect(0.0F, 0.0F, GameForm.screenWidth, GameForm.screenHeight);

    			g.setTranslate(stx,sty );
    			g.setBlendState(0, 255, 0);
    		}
			// Same layout and tick schedule as state 7, but showing the captured coinCount.
			int[] frame = drawTextBox(g, 214, 118, RalrarexText.localize("報告"), 6, 4, 7, 4);
            r.sebs[5].draw(g, frame[9] + 4, frame[6] + 6, r.images, 0);

            int tick = (animTick >= 30) ? animTick : 0;
            int frames = r.sebs[7].getFrameCount();
            r.sebs[7].draw(g, frame[9] + 46, frame[6] + 70, r.images, tick % frames);

			int xp = frame[9] + 14;
			int yp = frame[6] + 15;
			r.drawSeb(g, xp, yp, 16);
			drawNumber(g, coinCount, xp + 21 + 7, yp + 3);
			r.sebs[18].draw(g, xp + 39, yp + 3, r.images, 0);
			// The sparkle and the sound at tick 30 match state 7, placed over the coin icon.
			if (animTick >= 30 && animTick < 46) {
				int pattern = (animTick - 30) / 4;
	        	r.sebs[4].draw(g, xp + 8, yp + 8, r.images, pattern);
				if (animTick == 30) {
					appData.playSound(9);
				}
			}

            r.sebs[3].draw(g, frame[9] + 94, frame[6] + 13, r.images, 0);
            g.setColor(colorLightBlue);
            g.drawFormattedText(textFormat("10,,+1"), RalrarexText.localize("ﾌﾚﾝﾄﾞﾎﾞｰﾅｽGET"), frame[9] + 120, frame[6] + 19, 1);

	    	int baseY = frame[6] + 41;
	    	// The reveal clip grows one row per tick. Input starts at tick 50 in handleUpdate,
	    	// when the indicator below appears.
	    	g.setClip(0.0F, baseY, 240.0F, (animTick > 240 - baseY) ? (240-baseY) : animTick);
	    	String str = RalrarexText.localize("<co=0070FF>コイン<0>枚</co><br>入手できました。");
			TextLayout.draw(g, StringUtil.localize(str, String.valueOf(coinCount)), frame[9] + 88, baseY, 120.0F, 30.0F, colorBlack, 4, 2);
	    	g.resetClip();

			if (animTick >= 50) {
				appData.imageResources.sebs[11].draw(g, frame[1] - 17, frame[2] - 14, appData.imageResources.images);
			}

			GameView.setBackKey(2);
		}
		// フレンド増加ボーナス
		else if (state == 14) {
			g.getTranslateX();
			g.setTranslate(0, g.getTranslateY());
			int baseY = (240 - g.getTranslateY()) / 2;

	    	// 帯が伸びる
			int span = GameForm.screenWidth;
			// Same growing bar and sliding title and board as state 12, without the dim layer.
			int off = animTick * ((span - 60) / 4);
			if (off <= span) span = off;
			int sz = animTick * 13;
			if (sz > 66) sz = 66;
			int pos = baseY - sz / 2;

			g.setBlendState(1, 192, 63);
			drawSegmentedBar(g, pos, span, sz, Graphics.argb(241, 178, 50), Graphics.argb(234, 215, 12), Graphics.argb(246, 222, 12));
			g.setBlendState(0, 255, 0);

			// タイトル
			if (animTick >= 8) {
				off = Graph.easeInt(-153, (GameForm.screenWidth - 153) / 2, 8, animTick - 8, 80);
				pos = baseY - 39;
	    		drawTitleBar(g, off, pos, Graphics.argb(255, 210, 25), Graphics.argb(255, 224, 72), Graphics.argb(255, 250, 226));
	     		g.setColor(colorBlack);
		    	g.drawString( RalrarexText.localize( "ﾌﾚﾝﾄﾞﾎﾞｰﾅｽ"), off + 76, pos + 3, 2);
				// span is reused as the width of the last drawn element (153, then 204), so the
				// single button below is centred on the board at off + 102.
				span = 153;
			}
			else {
				off = 0;
			}
			// ボード
			if (animTick >= 16) {
				off = Graph.easeInt(-204, (GameForm.screenWidth - 204) / 2, 8, animTick - 16, 80);
				pos = baseY - 16;
	    		drawFramedRect(g, off, pos, 204, 54, Graphics.argb(7, 56, 158), Graphics.argb(206, 217, 152));
	    		drawGradientRect(g, off + 2, pos + 2, 200, 50, 114, 142, 176, 80, 86, 155);

	    		g.setClip(off + 2, pos + 2, 200.0F, 50.0F);
				if (animTick < 24) {
					int frames = r.sebs[9].getFrameCount();
	    			r.sebs[11].draw(g, off + 16, pos + 57, r.images, animTick % frames);
	    			r.sebs[8].draw(g, off + 190, pos + 57, r.images, animTick % frames);
	    		}
	    		else {
					int frames = r.sebs[13].getFrameCount();
	    			r.sebs[15].draw(g, off + 16, pos + 57, r.images, (animTick - 24) % frames);
	    			r.sebs[12].draw(g, off + 190, pos + 57, r.images, (animTick - 24) % frames);
	    		}
	    		g.resetClip();

	     		g.setColor(colorWhite);
	     		String s = RalrarexText.localizeWithArgument( "フレンドが<co=254,233,1><0>人</co>増えました!", String.valueOf(friendData.friendRecords.size()));
	        	TextLayout.draw(g, s, off + 102, pos + 5, colorWhite, 2);

				r.drawSeb(g, off + 59, pos + 9 + 9, 16);
				// The total shown is newFriendCoins times the number of queued records; the
				// state-15 forms later credit newFriendCoins once per friend.
				drawNumber(g, friendData.newFriendCoins * friendData.friendRecords.size(), off + 80 + 7, pos + 12 + 9);
	            r.sebs[18].draw(g, off + 98, pos + 11 + 9, r.images, 0);
				span = 204;
			}
			// ボタン
			if (animTick >= 24) {
				g.setColor(colorWhite);
				int[] a = drawButton(g, RalrarexText.localize("受け取る"), off + span / 2, pos + 37, cursor == 0, 10, cursor == 0);
    			GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131072, TouchOption.create().margin(20, 10, 15, 15));
			}
		}
		// フレンド成立ボーナス
		else if (state == 15) {
			int[] frame = drawTextBox(g, 214, 118, RalrarexText.localize("報告"), 6, 4, 7, 4);
            r.sebs[5].draw(g, frame[9] + 4, frame[6] + 6, r.images, 0);

            int tick = (animTick >= 30) ? animTick : 0;
            int frames = r.sebs[7].getFrameCount();
            r.sebs[7].draw(g, frame[9] + 46, frame[6] + 70, r.images, tick % frames);

			int xp = frame[9] + 14;
			int yp = frame[6] + 15;
			r.drawSeb(g, xp, yp, 16);
			// Same as state 13, but the amount is newFriendCoins and the message names
			// targetFriend.
			drawNumber(g, friendData.newFriendCoins, xp + 21 + 7, yp + 3);
			r.sebs[18].draw(g, xp + 39, yp + 3, r.images, 0);
			if (animTick >= 30 && animTick < 46) {
				int pattern = (animTick - 30) / 4;
	        	r.sebs[4].draw(g, xp + 8, yp + 8, r.images, pattern);
				if (animTick == 30) {
					appData.playSound(9);
				}
			}

            r.sebs[3].draw(g, frame[9] + 94, frame[6] + 13, r.images, 0);
            g.setColor(colorLightBlue);
            g.drawFormattedText(textFormat("10,,+1"), RalrarexText.localize("ﾌﾚﾝﾄﾞﾎﾞｰﾅｽGET"), frame[9] + 120, frame[6] + 19, 1);

	    	int baseY = frame[6] + 41;
	    	g.setClip(0.0F, baseY, 240.0F, (animTick > 240 - baseY) ? (240-baseY) : animTick);
			TextLayout.draw(g, StringUtil.localize(RalrarexText.localize("<co=0,128,255><0></co>さんが<br>ﾌﾚﾝﾄﾞになりました!"), SecureString.stringOf(targetFriend.nickname)), frame[9] + 88, baseY, 120.0F, 30.0F, colorBlack, 4, isLocalized() ? 1 : 2);
	    	g.resetClip();

			if (animTick >= 50) {
				appData.imageResources.sebs[11].draw(g, frame[1] - 17, frame[2] - 14, appData.imageResources.images);
			}

			GameView.setBackKey(2);
		}
	}

	/**
	 * 友達リストの描画。
	 */
	private void drawFriendList(Graphics g) {
		// With more than 5 slots, the paged box variant shows pageIndex out of pageCount.
		// Otherwise a fixed 224×224 box is used.
		int pageCount = (friendData.maxRequests + 5 - 1) / 5;
		String title = friendData.properties.strings[0].getPlainValue();
		int[] frame;
		if (pageCount > 1) {
			frame = drawTextBox(g, title, pageIndex, pageCount);
		}
		else {
			frame = drawTextBox(g, 224, 224, title, 11, 2, 21, 4);
		}

		int yp = frame[6] + 5;
		int xp = frame[9] + 6;
		String str = FriendData.getBaseId();
		String s = "";
		// Same comma grouping as the state-3 ID display.
		try {
			// 3桁ごとにカンマを入れる
			for (int i = str.length() - 1; i >= 0; i--) {
				s = str.substring(i, i + 1) + s;
				int sta = str.length() - 1 - i;
				if (i != 0 && sta % 3 == 2) {
					s = "," + s;
				}
			}
		}
		catch (Exception e) {
			s = "";
		}
		g.setRgb(255, 255, 255);
		g.drawStringOutlined(translateReplace("ID:<0>", s), xp, yp, Graphics.argb(39, 39, 39));
		g.setColor(colorBlue);
		// The column header is right-aligned at frame[7] − 5, above the elapsed-time column drawn
		// at right.
		g.drawString("前回の起動", frame[7] - 5, yp, 4);

		int left = frame[9] + 10;
		int right = frame[7] - 10;
		int rowY = frame[6] + 20;
		// Five 32-row slots per page. Slots past maxRequests are skipped, but rowY still advances
		// so the layout stays fixed.
		for (int row = 0; row < 5; row++) {
			int id = pageIndex * 5 + row;
			if (id < friendData.maxRequests) {
				// Slot-to-content mapping must stay the same as in handleListInput, or taps and
				// confirms hit a different friend than the one drawn.
				boolean requestCard = false;
				Friend friend;
				/// 申請があるときは申請カードを表示する
				if (friendData.pendingRequests.size() > 0 && friendData.approvedFriends.size() < friendData.maxRequests) {
					if (friendData.maxRequests <= 5) {
						if (id == friendData.maxRequests - 1) {
							requestCard = true;
							friend = null;
						}
						else if (id < friendData.approvedFriends.size()) {
							friend = friendData.approvedFriends.elementAt(id);
						}
						else {
							friend = null;
						}
					}
					else if (id == 0) {
						requestCard = true;
						friend = null;
					}
					else if (id - 1 < friendData.approvedFriends.size()) {
						friend = friendData.approvedFriends.elementAt(id - 1);
					}
					else {
						friend = null;
					}
				}
				else if (id < friendData.approvedFriends.size()) {
					friend = friendData.approvedFriends.elementAt(id);
				}
				else {
					friend = null;
				}

				int topY = rowY + 2;
				int bottomY = rowY + 18;
				int midY = rowY + 10;
				if (friend != null) {
					drawFramedRect(g, frame[9] + 3, rowY, 196, 32, Graphics.argb(31, 80, 75), Graphics.argb(255, 255, 255));
					g.setColor(colorBlack);
					g.drawFormattedText(TextFormat.parse("10,,+1"), RalrarexText.localizeWithArgument("<0>さん", SecureString.stringOf(friend.nickname)), left + 30, midY, 1);
					g.setColor(colorRed);
					// lastSeen is passed to formatElapsed as seconds, and the result is drawn in
					// red.
					g.drawString(formatElapsed(friend.lastSeen.getInt()), right, midY, 4);
				}
				else if (requestCard) {
					drawFramedRect(g, frame[9] + 3, rowY, 196, 32, Graphics.argb(31, 80, 75), Graphics.argb(255, 255, 255));
					Friend requester = friendData.pendingRequests.firstElement();
					g.setColor(colorBlack);
					g.drawFormattedText(TextFormat.parse("10,,+1"), RalrarexText.localizeWithArgument("<0>さん", SecureString.stringOf(requester.nickname)), left, topY, 1);
					g.drawString(formatElapsed(requester.lastSeen.getInt()), right, topY, 4);
					g.drawFormattedText(TextFormat.parse("10,,+1"), RalrarexText.localize("から申請があります。"), left, bottomY, 1);
					// The card shows the first requester and counts the rest; 3 pending requests
					// show "他2件".
					if (friendData.pendingRequests.size() - 1 > 0) {
						g.drawFormattedText(TextFormat.parse("10,,+1"), RalrarexText.localizeWithNumber("他<0>件", friendData.pendingRequests.size() - 1), right, bottomY, 4);
					}
				}
				else {
					/// 空の友達枠
					drawFramedRect(g, frame[9] + 3, rowY, 196, 32, Graphics.argb(31, 80, 75), Graphics.argb(89, 167, 153));
					g.setColor(colorWhite);
					g.drawFormattedText(TextFormat.parse("10,,+1"), RalrarexText.localize("フレンドを探す"), 120.0F, midY, 2);
				}
				// The row arrow follows cursor only while this form is current. Cursor 5 matches
				// no row and draws none.
				if (isCurrentForm() && row == cursor) {
					appData.imageResources.sebs[9].draw(g, frame[9] + 3 + 196, rowY + 14, appData.imageResources.images);
				}
				// 0x20000 | row equals 131072 + row, the cursor key with the row index in its low
				// bits.
				GameView.addTouchArea(g, 3, frame[9] + 3, rowY, 196, 32, 0x20000 | row, TouchOption.create().margin(5, 5, 0, 0));
			}
			rowY += 32;
		}

		int xp1 = frame[9] + frame[10] * 1 / 3 - 16;
		int xp2 = frame[9] + frame[10] * 2 / 3 + 16;
		g.setColor(colorBlack);
		int buttonY = frame[8] + 4;
		int[] a = drawButton(g, RalrarexText.localize("IDをｺﾋﾟｰ"), xp1, buttonY, cursor == 5 && subSelection == 0, 10, cursor == 5 && subSelection == 0);
		// 131077 and 131078 are 131072 plus 5 and 6; setProperty maps cursor values 5 and 6 to the
		// bottom row with subSelection 0 and 1.
		GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131077, TouchOption.create().margin(20, 20, 10, 10));
		a = drawButton(g, RalrarexText.localize("IDを教える"), xp2, buttonY, cursor == 5 && subSelection == 1, 10, cursor == 5 && subSelection == 1);
		GameView.addTouchArea(g, 3, a[0], a[1], a[2], a[3], 131078, TouchOption.create().margin(20, 20, 10, 10));

		int bonusY = frame[8] + 21;
		int bonusX = frame[3] + 5;
		Lib.drawIcon(g, AppData.getInstance().imageResources, bonusX, bonusY);
		g.setColor(AppData.textColor);
		// Remaining friend bonuses are 10 minus the granted count, floored at 0; a count of 12
		// shows 0.
		int remaining = 10 - MyFriend.getInstance().properties.ints[6].getInt();
		String bonusText = StringUtil.localize("ﾌﾚﾝﾄﾞ成立ﾎﾞｰﾅｽ\u3000残り<0>回", "" + (remaining < 0 ? 0 : remaining));
		float textX = frame[3] + 112;
		bonusY += 3;
		g.drawString(bonusText, textX, bonusY, 2);

		// コピー完了の表示
		if (countdown > 0) {
			// The clipboard notice is a 218×46 box centred on the frame while countdown is above
			// 0, which is 40 list steps after a copy.
			int boxX = frame[3] + 112 - 109 - 1;
			int boxY = frame[6] + frame[11] / 2 - 23;
			Lib.drawNestedRects(g, boxX, boxY, 218, 46, AppData.highlightColor, Graphics.argb(0, 80, 153));
			g.setColor(AppData.highlightColor);
			g.drawString("ｸﾘｯﾌﾟﾎﾞｰﾄﾞにｺﾋﾟｰしました。", boxX + 109, boxY + 23, 34);
		}
		// The recruit banner is drawn after dropping the translation, so it sits at fixed screen
		// coordinates at the top.
		if (!recruitClosed) {
			g.setTranslate(0, 0);
			Lib.drawNestedRects(g, 62, 3, 116, 26, AppData.highlightColor, Graphics.argb(32, 125, 206));
			g.setColor(AppData.highlightColor);
			g.drawStringStyled("ﾁｬｯﾄでﾌﾚﾝﾄﾞ募集", 120.0F, 16.0F, Graphics.argb(0, 37, 70), 34);
			GameView.addTouchArea(g, 3, 62, 3, 116, 26, 131079, TouchOption.create(4).margin(0, 0, 0, 0));
		}
	}

	/**
	 * Runs the input step. finally then resets the soft-key titles, so a task started or finished
	 * during the step shows at once.
	 */
	@Override
    public final boolean isActive() {
		try {
			return handleUpdate();
		}
		finally {
			if (worker != null) setTitles(AppData.labels[0], AppData.labels[0]);
			else {
				setTitles(AppData.labels[statemap[state][0]], AppData.labels[statemap[state][1]]);
			}
		}
	}

	/** Ends the running task: input and drawing return from the connecting state. */
	void finishTask() {
		// Once worker is null, the next isActive call restores the statemap titles and input
		// resumes for the current state.
		worker = null;
	}

	/**
	 * Returns the default network-error message form.
	 */
	public final FormBase createForm() {
		return createMessageForm(null, null);
	}

	/**
	 * メッセージ画面を作る。"&" があれば2行目付きの報告画面、なければ通常のメッセージ。
	 */
	public final FormBase createMessageForm(String message1, String message2) {
		// Builds either a plain message form or a state-10 report form, depending on whether the
		// text contains "&" after substitutions.
		MyFormBase form;

		// Null or empty input falls back to the network-error text, which contains a second part
		// after "&".
		if (message1 == null || message1.length() == 0) {
			message1 = RalrarexText.localize("通信できませんでした。|設定を確認し時間を|おいて挑戦して下さい。&ﾌﾚﾝﾄﾞは<friend_max>人まで登録できます");
		}

		// "<friend_max>" becomes maxRequests, for example "ﾌﾚﾝﾄﾞは10人まで登録できます" when it is 10.
		message1 = StringUtil.replaceAll(message1, "<friend_max>", String.valueOf(friendData.maxRequests));

		// When present, message2 fills the <0> placeholder of message1.
		if (message2 != null) {
			message1 = StringUtil.localize(message1, message2);
		}

		// "|" markers are removed before the split on "&". A single part gives a plain message;
		// otherwise only the first two parts are used.
		String[] s = StringUtil.splitTrimmed(StringUtil.replaceAll(message1, "|", ""), "&");
		if (s.length == 1) {
			form = SubForm.createPlainMessage(s[0]);
		}
		else {
			// The state-10 form gets the first part laid out in a 140×44 text box and the second
			// part as its grey line in inputText.
			FriendForm f=new FriendForm(10);

			f.textLayout = new TextLayout();
			f.textLayout.setSize(140.0F, 44.0F);
			f.textLayout.setColor(colorBlack);
			f.textLayout.setAlign(34);
			f.textLayout.setLineSpacing(4);
			f.textLayout.setText(s[0]);
			f.textLayout.finish();
			f.inputText = s[1];
			form=f;
		}

		return form;
	}

	@Override
    public final boolean isVisible() {
		return super.isVisible();
	}

	/**
	 * Calls super but always reports true, whatever super returns.
	 */
	@Override
	public final boolean isFinished() {
		super.isFinished();
		return true;
	}

	@Override
	public String toString() {
		return "FriendForm:" + state;
	}
}
