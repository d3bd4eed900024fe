/*
 * Shows the install-bonus screens and draws their sprite-based numbers. The static `create` picks
 * a subclass by layout type, and `type` then selects the setup step in `initialize`, the per-frame
 * logic in `isActive` and the painting in `drawContent`. Types 3 and 4 are handled here in full:
 * type 3 is a wrapper that shows a bonus notice and then switches to a child form, and type 4
 * animates a pre-rendered reward card in, waits for a key, and animates it out. Types 0 to 2 call
 * protected hooks that are empty here, apart from page three's slide-in claim flow. The sprite
 * `resourceManager` is static, so all instances share it: it is loaded on `initialize` and
 * released once the form stack drops to one form.
 */
package system.form.install;

import android.graphics.Bitmap;
import ext.util.ExLong;
import ext.util.Lib;
import ext.util.ScrollList;

import form.MyFormBase;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import ralrarex.android.graph.Graph;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.ClockTime;

import main.AppData;

import surface.GameView;

import system.install.MyInstall;
import system.install.ui.GameAppInfo;
import system.install.ui.InstallBonusData;
import system.install.ui.InstallData;
import system.install.ui.InstallDataInfo;

/**
 * インストールボーナス関連のフォーム。
 */
public class InstallForm extends MyFormBase {
    /**
     * Rows are indexed by `type` and hold two indices into `AppData.labels` for the two titles.
     * Since there are five rows, `initialize` needs `type` in 0 to 4.
     */
    private final static int[][] indexPairs = {
			{ 0, 3 },
			{ 0, 3 },
			{ 0, 3 },
			{ 0, 3 },
			{ 0, 3 }
	};

	protected InstallForm() {
		this(0, 0);
	}

	/**
	 * Builds the type-3 wrapper used by `createWithChild`; the argument only selects this
	 * overload.
	 */
	private InstallForm(byte flag) {
		this(3, 0);
	}

	/**
	 * `subValue` starts at 0; every other field keeps its default until `initialize` or
	 * `setProperty`.
	 */
	protected InstallForm(int type, int index) {
		super(905);

		this.type = type;
		this.index = index;
		subValue = 0;
	}

	/**
	 * Draws the decimal digits of `value` right-aligned so that they end at `x`, and returns their
	 * width.
	 */
	protected static int drawNumber(Graphics g, long value, int x, int y) {
		String text = "" + value;

		return drawGlyphs(g, text, x, y);
	}

	/**
	 * Draws two one-pixel outlines, the second inset by one, and fills the inside with a gradient
	 * inset by two. A 190×24 box therefore has a gradient area of 186×20.
	 */
	protected static void drawFrame(
	Graphics g,
	int x, int y, int width, int height,
	int color1, int color2,
	int fill1, int fill2) {
		g.setColor(color1);
		g.drawRectFrame(x, y, width - 1, height - 1);
		g.setColor(color2);
		g.drawRectFrame(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
		Lib.fillGradient(g, x + 2, y + 2, width - 4, height - 4, fill1, fill2, 4);
	}

	/**
	 * Scales the 57×57 icon into the given box. When the data is flagged, `selected` draws it with
	 * a blend state, and `bonused` adds a centred sprite with the "+bonus" text on top.
	 */
	protected static void drawInstallIcon(Graphics g, InstallData data, int x, int y, int width, int height, boolean bonused, boolean selected) {

		if (data.isFlagged()) {
			if (selected) {
				g.setBlendState(0, 0x80, 0);
			}
			g.drawImageRect(data.image, x, y, width, height, 0, 0, 57, 57);
			if (selected) {
				g.resetBlend();
			}
			if (bonused) {
				resourceManager.drawSeb(g, x + width / 2, y + height / 2, 2);
				g.setColor(AppData.textColor);
                g.drawStringStyled("+" + data.getBonus(), x + width / 2, y + height / 2, Graphics.argb(71, 67, 11), 34);
			}
		}
		else {
			g.drawImageRect(data.image, x, y, width, height, 0, 0, 57, 57);
		}
	}

	protected static int drawText(Graphics g, String text, int x, int y) {
		return drawGlyphs(g, text, x, y);
	}
	/**
	 * Measures `value` the same way `measureText` does, so callers can centre a number before
	 * drawing it.
	 */
	protected static int measureNumber(long value) {
		return measureText("" + value);
	}

	/**
	 * Each character is counted at the digit sprite width taken from sprite set 5, except '.',
	 * which counts as 1. So "12.5" with a width of 8 gives 8+8+1+8 = 25.
	 */
	private static int measureText(String text) {
		// メッセージ1字分の幅を設定する。
		int charWidth = resourceManager.sebs[5].getFrame(0, 0)[4];
		int x = 0;

		int length = text.length();
		for (int index = 0; index < length; ++index) {
			char code = text.charAt(index);
            x += ((code == '.') ? 1 : charWidth);

			x += 0;
		}
		x += 0;

		return x;
	}

	// 数字用スプライトで文字列を x に右詰めで描画し、その幅を返す。
	private static int drawGlyphs(Graphics g, String text, int x, int y) {
		ResourceManager rcm = resourceManager;
		int charWidth = rcm.sebs[5].getFrame(0, 0)[4];
		boolean kanjiFlag = text.indexOf('万') != -1;
		int textWidth = 0;
		textWidth += 0;
		textWidth += text.length() * (charWidth + 0);
		if (kanjiFlag) {
			textWidth += 1;
		}

		if (text.indexOf('.') != -1) {
			textWidth -= 6;
		}

		x -= textWidth;

		for (int index = 0; index < text.length(); ++index) {
			char code = text.charAt(index);

			// Backslash and comma draw nothing and do not advance, but they were still counted in
			// `textWidth` above.
			if (code == '\\') {
				continue;
			}

			if (code == ',') {
				continue;
			}

			// The colon is drawn one pixel left of the adjusted cursor and advances by 6 in total,
			// not by a full character width.
			if (code == ':') {
				x = x - 2 + 1;
				rcm.drawFrame(g, x - 1, y, 5, 10);
				x += 6;
				continue;
			}
			else if (code == '/') {
				rcm.drawFrame(g, x, y, 5, 16);
				x += charWidth + 1;
				continue;
			}
			else if (code == '+') {
				// '+', '-', '点' and '倍' do not `continue`, so they share the common advance of
				// `charWidth` at the end of the loop.
				rcm.drawFrame(g, x - 1, y, 5, 14);
			}
			else if (code == '-') {
				rcm.drawFrame(g, x - 1, y, 5, 15);
			}
			else if (code == '位') {
				rcm.drawFrame(g, x + 0, y, 5, 22);
				x += charWidth + 2;
				continue;
			}
			else if (code == '億') {
				rcm.drawFrame(g, x + 0, y, 5, 25);
				x += charWidth + 1;
				continue;
			}
			else if (code == '万') {
				rcm.drawFrame(g, x + 0, y, 5, 12);
				x += charWidth + 1;
				continue;
			}
			else if (code == '人') {
				rcm.drawFrame(g, x + 0, y, 5, 20);
				x += charWidth + 1;
				continue;
			}
			else if (code == '%') {
				rcm.drawFrame(g, x - 1, y, 5, 23);
				x += charWidth + 2;
				continue;
			}
			else if (code == '×') {
				rcm.drawFrame(g, x, y, 5, 13);
				x += charWidth + 1 + 1;
				continue;
			}
			else if (code == '.') {
				// The dot is drawn 4 pixels left and 5 pixels lower, then advances by charWidth−9,
				// which pulls the next digit in close.
				rcm.drawFrame(g, x - 4, y + 5, 5, 25);
				x += charWidth - 9;
				continue;
			}
			else if (code == '点') {
				rcm.drawFrame(g, x - 1, y, 5, 24);
			}
			else if (code == '倍') {
				rcm.drawFrame(g, x - 1, y, 5, 26);
			}
			else {
				// Any other character is treated as a digit, and its frame number is its offset
				// from '0'.
				rcm.drawFrame(g, x - 1, y, 5, code - '0');
			}

			x += charWidth + 0;
		}

		x += 0;
		return textWidth;
	}

	/**
	 * Maps layout types to subclasses: 0 is the pirate form, 5 the point form, and 1 to 4 and 6
	 * the social form. Any other value throws. The arguments are passed on as (index, type).
	 */
	public static InstallForm create(int type, int index) {
		InstallForm form = null;

        if (type == 0) {
            form = new PirateTasteForm(index, type);
        } else if (type == 1) {
            form = new SocialTasteForm(index, type);
        } else if (type == 2) {
            form = new SocialTasteForm(index, type);
        } else if (type == 3) {
            form = new SocialTasteForm(index, type);
        } else if (type == 4) {
            form = new SocialTasteForm(index, type);
        } else if (type == 5) {
            form = new RalrarexPointTasteForm(index, type);
        } else if (type == 6) {
            form = new SocialTasteForm(index, type);
        } else {
            throw new IllegalArgumentException("未定義のレイアウトIDです。 id = "
                    + type);
        }

		return form;
	}

	/**
	 * Loads the sprite data lazily, only while it is null. On failure the field is set back to
	 * null, so a later call tries again and no half-loaded manager stays in place.
	 */
	public static void loadResources() {
		if (InstallForm.resourceManager == null) {
			try {
				InstallForm.resourceManager = new ResourceManager().clearFlags();
				InstallForm.resourceManager.load(
                    Storage.readRecord(false, "install.dat")
				);
			} catch (Exception err) {
				InstallForm.resourceManager = null;
			}
		}
	}

	/**
	 * Returns a type-3 wrapper whose `child` is the requested form. `isActive` switches to that
	 * child when the wrapper's confirm key is pressed.
	 */
	public static InstallForm createWithChild(int type, int index) {
		InstallForm form = new InstallForm((byte) 0);

		form.child = create(type, index);
		return form;
	}

	/**
	 * Only the upper 16 bits of `property` select the value. Unknown selectors go to the base
	 * class with the low bits cleared.
	 */
	@Override
	public int getProperty(int property, int index) {
		int result = 0;

		switch (property & 0xFFFF0000) {
			case 0x000C0000:
				result = pickedIndex; // この属性番号を要求する。
				break;
			case 0x00020000:
				result = subValue; // この属性番号を要求する。
				break;
			case 0x00120000:
				result = optionIndex; // この属性番号を要求する。
				break;
			case 0x000D0000:
				result = mode7; // この属性番号を要求する。
				break;
			case 0x000F0000:
				result = secondaryValue; // この属性番号を要求する。
				break;
			default:
				result = super.getProperty(property & 0xFFFF0000, index);
				break;
		}

		return result;
	}

    @Override
    public void draw(final Graphics g2d) {
        super.draw(g2d);

        int x = offsetX;
        int y = offsetY;

        g2d.setTranslate(x, y);

        g2d.resetBlend();
        try {
            drawContent(g2d);

            if (drawOverlay) {
                g2d.setTranslate(0, 0);

                g2d.resetBlend();
                {
                    Lib.drawPanelAlpha(g2d, Lib.colorBlack, 0, 0, gameView.getWidth(),
                            gameView.getHeight());
                }
            }
        }
        finally {
            g2d.setTranslate(0, 0);
        }
    }

    /**
     * Pulses the box every 6 ticks of `blinkTick2`. For ticks 0 to 5 it is 2 pixels larger and
     * shifted up-left by 1 with the blink colour inside, and for ticks 6 to 11 it is drawn at its
     * given size.
     */
    public final void drawBlinkBox(Graphics g2d, int x, int y, int width, int height) {
		int delta = blinkTick2 / 6 % 2 == 0 ? 2 : 0;

		width += delta;
		height += delta;

		x -= delta / 2;
		y -= delta / 2;

		g2d.setColor(AppData.frameColor);
		g2d.drawRectFrame(x, y, width, height);

		g2d.setColor(delta == 0 ? AppData.frameInnerColor : AppData.frameBlinkColor);
		g2d.drawRectFrame(x + 1, y + 1, width - 2, height - 2);
		g2d.setColor(AppData.frameColor);
		g2d.drawRectFrame(x + 2, y + 2, width - 4, height - 4);
	}

    @Override
    public boolean initialize() {
        super.initialize();

        InstallForm.loadResources();

        today = new Date();

        install = MyInstall.getInstance();

        setTitles(AppData.labels[indexPairs[type][0]],
                AppData.labels[indexPairs[type][1]]);

        if (type == 0) {
			setupFirst();
        } else if (type == 1) {
			setupPageTwo();
        } else if (type == 2) {
			setupPageThree();
        } else if (type == 3) {
			// If there is no bonus data, the fixed label "ボーナス" is used as the name that fills the
			// `<0>` markers in the text below.
			InstallBonusData bonusData = install.getBonusData();

			if (bonusData != null) {
				bonusName = bonusData.name;
			} else {
				bonusName = "ボーナス";
			}

			bonusText = new TextLayout();

            bonusText.setSize(202.0F, 202.0F);
            bonusText.setColor(AppData.textColor);
            bonusText.setLineSpacing(7);
            bonusText.setAlign(2);
            bonusText
                    .setText(translateReplace(
                                    "<co=acfaff>指定のゲーム</co>を<co=f7f780>インストールすると</co><br><co=ee8989><0>がゲット</co>できます!<br><co=d7f5ba>ミライアプリ</co>を<co=baf5c8>たくさん遊んで<br><co=fff8b0>ボーナスを受け取りましょう!</co><br><co=919191>インストールした後にまたゲームに<br>戻ると<0>が受取れます。</co>",
                                    bonusName));

            bonusText.finish();
		} else if (type == 4) {
            // `mode7` chooses the reward source: 0 takes the bonus percent of this install's data,
            // and 1 takes the default score. Any other value keeps `awardedPoints` unchanged.
            if (mode7 == 0) {
                awardedPoints = installData
                        .getBonusPercent(index);
            } else if (mode7 == 1) {
				awardedPoints = MyInstall.defaultScore.getIntValue();
			}

			rewardImage = Image.createImage(240, 98, true, Bitmap.Config.ARGB_8888);
	        rewardGraphics = rewardImage.getGraphics();

			Graphics c = rewardGraphics;
			c.setRgb(0x39, 0xBD, 0x78);

			c.drawLine(1.0F, 1.0F);

			c.setRgb(0x27, 0x88, 0x51);
			c.fillRect(0.0F, 2.0F, 240.0F, 94.0F);

			c.setRgb(0x39, 0xBD, 0x78);
			c.drawLine(97.0F, 97.0F);
			c.setRgb(255,255,255);
			// `messages` is indexed by `mode7`, so only 0 and 1 are valid here.
			c.drawString(messages[mode7], 120.0F, 7.0F, 2);

			drawInstallIcon(c, installData, 10, 27, 57, 57, false, false);

			Lib.fillRoundBox(c, 72, 38, 160, 17, Graphics.argb(0, 32, 148));
			c.setRgb(255,255,255);
			c.drawString(installData.isAvailable() ? "無料" : "有料", 76.0F, 41.0F);
			c.drawString(installData.getTitle(), 228.0F, 41.0F, 4);
            c.drawStringStyled(translateWithArg("+<0>KCP 獲得しました!",
                    awardedPoints), 149.0F, 60.0F,
                    Graphics.argb(0, 63, 30), 2);

            // Starts the animation that `isActive` advances.
            phase = 0;
		}

		return true;
	}

	protected int blinkTick2;

    @Override
    public boolean onTouch(final TouchEvent touch) {
        TouchComponent ent = touch.component;

        if (ent.type == 17) {
			if (scrollList != null) {
                scrollList.onTouchEvent(touch.action,
						touch);
			}
			return false;
		}
		
		if (ent.type == 10) {
			if (scrollList != null) {
                scrollList.trackPointer(touch.action,
						touch);

			}
		}
		
		return true;
	}

	@Override
	public void setProperty(int property, int index) {
		switch (property & 0xFFFF0000) {
			case 0x000C0000:
				pickedIndex = index; // この属性番号に対して設定を与える。
				subValue = 0;
				break;
			case 0x00020000:
				this.subValue = index; // この属性番号に対して設定を与える。

				if (type == 0) {
					mode7 = 0;

					if (scrollList != null) {
						scrollList.setSelectedIndex(index);
					}
				}		
				break;
			case 0x00120000:
				optionIndex = index; // この属性番号に対して設定を与える。
				break;
			case 0x000D0000:
				mode7 = index; // この属性番号に対して設定を与える。
				break;
			case 0x000F0000:
				mode7 = 1;
				break;
			default:
				super.setProperty(property & 0xFFFF0000, index);
				break;
		}
	}

	@Override
	public boolean isActive() {
		super.isActive();

		int touchCount = 0;

		// Counts how many of four key bits are held at once. If more than one is held, all keys
		// are cleared, so combined presses do nothing this frame.
		if (canvas.isPressed(131072)) {
			++touchCount;
		}

        if (canvas.isPressed(524288)) {
			++touchCount;
		}

		if (canvas.isPressed(65536)) {
			++touchCount;
		}

        if (canvas.isPressed(262144)) {
			++touchCount;
		}

		if (touchCount > 1) {
			canvas.clearKeys();
		}

		// The pre-increment and modulo wrap the counter to 0 when it reaches Integer.MAX_VALUE, so
		// it never goes negative. `tickCount` wraps the same way.
		this.blinkTick2 = ++this.blinkTick2 % Integer.MAX_VALUE;

		this.tickCount = (this.tickCount + 1) % Integer.MAX_VALUE;

		Lib.advanceFrame();

		// The overlay flag is cleared every frame, so a subclass update has to set it again each
		// frame to keep the dim panel.
		drawOverlay = false;
			
		screenWidth = gameView.getWidth();
		screenHeight = gameView.getHeight();

		resourceManager.sebs[9].update();

        if (type == 0) {
			updateIntro();
        } else if (type == 1) {
			updatePageTwo();
        } else if (type == 2) {
			updatePageThree();
        } else if (type == 3) {
            // The type-3 wrapper closes itself and hands control to `child` from
            // `createWithChild`; soft key 3 goes back instead.
            if (canvas.isKeyTriggered(1048576)) {
				close();
				switchTo(child);
			} else if (AppData
					.isSoftKeyPressed(3)) {
				formManager.back();
			}
        } else if (type == 4) {
            // Input is blocked while the card animates in (phase 0) and out (phase 2), so only
            // phase 1 accepts the key.
            if (phase == 0
                    || phase == 2) {
				formManager.blockInput();
			}

            if (phase == 0) {
				++stepCounter;

				// After 9 frames `stepCounter` is reset to 0, so phase 2 also counts from 0.
				if (stepCounter > 8) {
					stepCounter = 0;
                    phase = 1;
				}
            } else if (phase == 1) {
                if (AppData
						.isSoftKeyOrKeyPressed(
                                3,
								1048576
						)) {
                    phase = 2;
				}
            } else if (phase == 2) {
				++stepCounter;

				if (stepCounter > 5) {
					// Only the mode-1 card launches the install's package before the form closes.
					if (mode7 == 1) {
						Lib.launchApp(
                            installData.getPackageName()
						);
					}

					close();
				}
			}
		}

		return true;
	}

    protected void drawContent(final Graphics g2d) {
        if (type == 0) {
			// Exceptions from the type-0 intro are caught and dropped here, so a failing intro
			// draws nothing rather than breaking the frame.
			try {
				drawIntro(g2d);
			}
			catch (final Exception err) {
			}
        } else if (type == 1) {
			drawExtra(g2d);
        } else if (type == 2) {
			drawPreviousBonus(g2d);
        } else if (type == 3) {
			AppData.drawLayoutRect(g2d, 222, 250, 0, screenHeight);

			Lib.drawNestedRects(g2d, 0, 0, 222, 202,
					AppData.textColor, Graphics.argb(216, 216, 216),
                    Graphics.argb(33, 33, 33));

			g2d.setColor(AppData.textColor);

			String title = "インストールボーナスを受け取ろう";

			g2d.drawString(title, 111.0F, 10.0F, 2);

			bonusText.paint(g2d, 15.0F, 35.0F);

			g2d.setClip(0.0F, 0.0F, 222.0F, 200.0F);
            resourceManager.drawSeb(g2d, 183.0F, 198.0F, 12);
			g2d.resetClip();

			Lib.drawNestedRects(g2d, 22, 211, 179, 36,
					AppData.textColor, Graphics.argb(216, 216, 216),
					Graphics.argb(0x31, 0xA0, 0xFF));
			g2d.setColor(AppData.textColor);

			Lib.setFontSize(g2d, 20);

			g2d.drawStringStyled("OK", 111.0F, 229.0F, Graphics.argb(0x1A, 0x48, 0xCC), 34);

			Lib.restoreFont(g2d);
			GameView.addTouchArea(g2d, 4, 22, 211, 179, 36, 65556, null);
        } else if (type == 4) {
            AppData.drawDimBackground(g2d,
					78 + 20);

            if (phase == 0) {
				// The scale eases from 0 to 102 % over frames 0 to 4, back to 98 % over frames 5
				// and 6, and then settles at 100 % from frame 7. At 100 % the card is 240×98 at
				// (0,0). At 50 % it is 120×49 drawn at (60,24), so it stays centred in the 240×98
				// box.
				int percent = stepCounter < 5 ? Graph.easeInt(0, 102, 5,
						stepCounter, -80) : stepCounter >= 5 && stepCounter < 7 ? Graph
						.easeInt(102, 98, 2, stepCounter - 5, 80) : Graph.easeInt(98, 100,
						1, stepCounter - 7, 80);

				int imageWidth = percent * 240 / 100;
				int imageHeight = percent * 98 / 100;

				g2d.setBlend(1, Graph.easeInt(0, 255, 4, stepCounter,
                        -100));
				g2d
						.drawImageRect(rewardImage, (240 - imageWidth) / 2,
								(98 - imageHeight) / 2, imageWidth, imageHeight, 0,
                                0, 240, 98);
				g2d.resetBlend();
            } else if (phase == 1) {
				g2d.drawImage(rewardImage, 0.0F, 0.0F);
            } else if (phase == 2) {
				// The exit swells to 103 % over two frames and then shrinks to 0 over three, while
				// the alpha fades from 255 to 0 over five frames.
				int percent = stepCounter < 2 ? Graph.easeInt(100, 103, 2,
						stepCounter, 80) : Graph.easeInt(103, 0, 3, stepCounter - 2,
						-100);
				int imageWidth = percent * 240 / 100;
				int imageHeight = percent * 98 / 100;
				
				g2d.setBlend(1, Graph.easeInt(255, 0, 5, stepCounter,
                        -100));
				g2d
						.drawImageRect(rewardImage, (240 - imageWidth) / 2,
								(98 - imageHeight) / 2, imageWidth, imageHeight, 0, 0,
								240, 98);
				g2d.resetBlend();
			}
			
			GameView.setBackKey(
                    2);
		}
	}

    protected void drawIntro(final Graphics g2d) {
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    protected void drawExtra(final Graphics g2d) {
    }

    @Override
    public boolean isFinished() {
        super.isFinished();

        // 残りスタック数を確認し、1以下ならばリソースを解放する。
		if (formManager
				.getFormCount() <= 1) {
			if (InstallForm.resourceManager != null) {
				InstallForm.resourceManager.release();
				InstallForm.resourceManager = null;
			}
		}


		if (rewardGraphics != null) {
			rewardGraphics.clearCanvas();
			rewardGraphics = null;
		}
		
		if (rewardImage != null) {
			rewardImage.dispose();
			rewardImage = null;
		}
		
		if (backGraphics != null) {
			backGraphics.clearCanvas();
			backGraphics = null;
		}
		
		if (backImage != null) {
			backImage.dispose();
			backImage = null;
		}



		return true;
	}

	/**
	 * The tiled back buffer is drawn at the screen origin. The panel is then translated by
	 * `offsetX`, so the slide in `updatePageThree` moves only the panel.
	 */
	protected void drawPreviousBonus(final Graphics g2d) {
		g2d.setTranslate(0, 0);
		g2d.drawImage(backImage, 0.0F, 0.0F);

		int[] rect = AppData.drawLayoutRect(g2d, 190, 48, -24, screenHeight);
		g2d.setTranslate(rect[0] + offsetX, rect[1]);

		drawFrame(g2d, 0, 0, 190, 24,
				Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255),
				Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));

		GameAppInfo appInfo = install.getAppInfo();
		Calendar calendar = Calendar.getInstance();
		today.setTime(appInfo.getLastReceivedTime());
		calendar.setTime(today);
		// `Calendar.MONTH` counts from 0, so 1 is added for the displayed month.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		g2d.setRgb(255, 255, 255);
		g2d.drawString("前回 " + month + "月" + day + "日のボーナスです", 95.0F,
				12.0F, 34);

		drawFrame(g2d, 0, 29, 190, 48,
				Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255),
				Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));

		g2d.setColor(AppData.textColor);

		// 「合計」と合計値を中央揃えで描画する。
		int totalWidth = g2d.getFont().stringWidth("合計") + 8
				+ measureNumber(appInfo.getLastBonusValue().getLongValue());
		g2d.drawString("合計", 95 - totalWidth / 2, 39.0F);
		drawNumber(g2d, appInfo.getLastBonusValue().getLongValue(), totalWidth / 2 + 95, 40);

		// The button is the label's width plus 5 pixels of padding on each side. Its touch area
		// reports key bit 131072, one of the bits `isActive` counts.
		int buttonWidth = g2d.getFont().stringWidth("前回分をうけとる") + 10;
		int buttonX = 95 - buttonWidth / 2;

		g2d.setColor(AppData.buttonColor);
		g2d.fillRect(buttonX, 54.0F, buttonWidth, 18.0F);
		g2d.setColor(AppData.buttonTextColor);
		g2d.drawString("前回分をうけとる", buttonX + 5, 57.0F);
		resourceManager.drawSeb(g2d, buttonX + buttonWidth + 5, 64.0F, 9);

		GameView.addTouchArea(g2d, 10, buttonX, 54, buttonWidth, 18, 131072, TouchOption.create(16));
	}

	/**
	 * Shared by all instances and set only through `loadResources` and `isFinished`. It is null
	 * before loading and after the last form releases it.
	 */
	public static ResourceManager resourceManager;
	private Image rewardImage;
	private Graphics rewardGraphics;
    
    protected static final String[] messages = new String[] {
    	"インストールを確認！",
    	"遊んでくれてありがとう！"
    };
    
    private Image backImage;
    
    private Graphics backGraphics;
    
    /**
     * Horizontal slide offset applied in `draw`; `updatePageThree` eases it between the view width
     * and 0.
     */
    protected int offsetX;
    protected int offsetY;
    
    protected int tickCount;

    /**
     * Frame counter for the phased animations. It counts up in every phase except page three's
     * exit, where it counts back down.
     */
    protected int stepCounter;
    
	public int type;
	protected int index;
	protected int subValue;
	protected boolean drawOverlay;
	protected int screenWidth;
	protected int screenHeight;
    
	protected int pickedIndex;
	/**
	 * Reward mode: it picks the card message and score source in `initialize` and decides on app
	 * launch at the end of the type-4 exit.
	 */
	protected int mode7;


	protected int secondaryValue;
	
	/**
	 * Animation state for types 2 and 4: 0 is entering, 1 is waiting for the confirm key, and 2 is
	 * leaving.
	 */
	protected int phase;

	protected MyInstall install;
	protected InstallData installData;

	protected MyFormBase child;
	
	protected String bonusName;
	protected TextLayout bonusText;

    protected boolean updateIntro() {
        return true;
    }

    protected void setupFirst() {
	}
    
    protected boolean setupPageTwo() {
        return true;
    }
    
    protected boolean updatePageTwo() {
        return true;
    }
    
	/**
	 * Page three needs the tiled back buffer before its first draw, and it starts in phase 0 of
	 * the slide-in.
	 */
	protected void setupPageThree() {
        phase = 0;

		createBackBuffer();
	}
    
	protected boolean updatePageThree() {
		boolean flag = true;
	
		InstallForm.resourceManager.sebs[9].update();

        // The panel slides in from the right edge over frames 0 to 5. `stepCounter` ends at 6, and
        // phase 2 counts down from there to slide it back out.
        if (phase == 0) {
			offsetX = Graph.easeInt(gameView.getWidth(), 0, 5, stepCounter,
					80);
			++stepCounter;
		
			if (stepCounter > 5) {
                phase = 1;
			}
        } else if (phase == 1) {
            if (AppData
					.isSoftKeyOrKeyPressed(
                            3,
							1048576
					)) {
				// One timestamp is used both for the info's expiry and for `applyInstall`, so the
				// two always match.
				ExLong time = new ExLong(ClockTime.getTime());
				
				GameAppInfo appInfo = install.getAppInfo();
				
				// ボーナスを受け取る。
				final InstallData installData = install.installDatas[appInfo.getBonusCount()];

				// An install is tracked by its image index. A new info is added the first time;
				// after that only its expiry is updated.
				InstallDataInfo installInfo = appInfo.findInfo(installData.imageIndex);
		
				if (installInfo == null) {
					installInfo = new InstallDataInfo(installData.imageIndex, time.getLongValue());

					appInfo.addInfo(installInfo);
				} else {
					installInfo.expiry.setFrom(time);
				}
				
				install.bonusTotal.setIntValue(appInfo.getLastBonusValue().getIntValue());
				
				install.applyInstall(installData, time);
				
				// System data is saved right after the claim, before the exit animation starts.
				AppData.getInstance().saveSystemData();

                phase = 2;
            }
        } else if (phase == 2) {
			// `stepCounter` goes 6, 5, …, 0 while sliding out, and at −1 the form closes and
			// `close()`'s result is returned.
			if (stepCounter < 0) {
				flag = close();
			} else {
				offsetX = Graph.easeInt(gameView.getWidth(), 0, 5, stepCounter,
						80);
				--stepCounter;
			}
		}
		
		return flag;
	}

	@Override
	public String toString() {
		return "InstallBonusForm:" + type;
	}
	
	/**
	 * Tiles sprite image 0 across a bitmap the size of the view, which page three draws under its
	 * panel. `isFinished` disposes it.
	 */
	protected final void createBackBuffer() {
        backImage = Image.createImage(gameView.getWidth(),
                gameView.getHeight(), true, Bitmap.Config.ARGB_8888);
        backGraphics = backImage.getGraphics();

		Lib.tileImage(backGraphics, resourceManager.images[0], 0,
				backImage.getWidth(), backImage.getHeight());
	}
	
	protected final Image getBackBuffer() {
		return backImage;
	}

	protected ScrollList scrollList;

	protected int lastIndex = -1;
	protected int lastTime = -1;

	protected Vector<InstallData> pendingItems;

	protected Date today;
	protected int optionIndex;
	protected int awardedPoints;

}
