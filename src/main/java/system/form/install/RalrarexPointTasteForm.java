/*
 * Runs a daily install-bonus screen. It lists partner games for a chosen weekday, credits points
 * for games found installed or played, and lets the user exchange collected points for a bonus
 * item. loadInstallables builds pendingItems and the scroll list, which drawIntro renders and
 * updateIntro navigates; weekday, subValue and secondaryValue carry the cursor between them. The
 * intro, page two and page three each run a phase machine: phase 0 slides the panel in, phase 1
 * handles input, and phase 2 slides it out and closes, driven by stepCounter and offsetX. Result
 * and exchange screens are opened as further instances of this class.
 */
package system.form.install;

import ext.util.ExLong;
import ext.util.Lib;
import ext.util.ScrollList;

import form.SubForm;

import java.util.Calendar;
import java.util.Vector;

import ralrarex.android.graph.Graph;
import ralrarex.android.io.RecordStore;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.system.RalrarexClub;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Language;
import ralrarex.android.util.Log;
import ralrarex.android.util.StringUtil;

import main.AppData;

import surface.GameView;

import system.RalrarexService;
import system.install.MyInstall;
import system.install.ui.GameAppInfo;
import system.install.ui.GameAppli;
import system.install.ui.InstallBonusData;
import system.install.ui.InstallData;

public class RalrarexPointTasteForm extends InstallForm {

	/**
	 * Fixes the base index at 5; createForm and the exchange child in updateIntro both build
	 * instances through this constructor, passing only a type.
	 */
	private RalrarexPointTasteForm(int type) {
		super(type, 5);
	}
	
	public RalrarexPointTasteForm(int type, int index) {
		super(type, index);
	}

	/**
	 * Builds a type-4 result form around one item, storing the mode in mode7; updateIntro opens
	 * mode 0 after an install credit in phase 0 and mode 1 after a play credit in phase 1.
	 */
	private static InstallForm createForm(int mode, InstallData partner) {
		InstallForm f = new RalrarexPointTasteForm(4);
		f.mode7 = mode;
		f.installData = partner;
		return f;
	}

	/**
	 * Draws two nested one-pixel outlines, outer in color2 and inner in color1, then fills the
	 * area inset by two pixels with a gradient from bgTop to bgBottom; for w = 240 the outer frame
	 * is 239 wide, the inner one 237 from x+1, and the gradient 236 from x+2.
	 */
	private static void drawPanelFrame(Graphics gfx, int x, int y, int w, int h, int color2, int color1, int bgTop, int bgBottom) {
		gfx.setColor(color2);
		gfx.drawRectFrame(x, y, w-1, h-1);
		gfx.setColor(color1);
		gfx.drawRectFrame(x+1, y+1, w-2-1, h-2-1);
		Lib.fillGradient(gfx, x+2, y+2, w-4, h-4, bgTop, bgBottom, 4);
	}	
	
	
	/**
	 * Weekday being browsed, kept within 1 to 7; when it differs from install.dayOfWeek, rows are
	 * dimmed and the weekday button is drawn without highlight.
	 */
	private int weekday;
	/**
	 * Rebuilds pendingItems for the browsed weekday and resets the cursor and scroll list, so it
	 * must run again after every weekday change; drawIntro and updateIntro both read what it
	 * produces.
	 */
	private void loadInstallables() {
		
		// アイコン用データのロード
		Lib.collectMemory();
		JarInflater i = null;
		// The icon archive comes from record 3 of store 1; if reading it runs out of memory,
		// safemode.dat is used instead and the shared default icon is created from it when absent,
		// so icon drawing still has an image.
		try {
			RecordStore f = RecordStore.open(1);
			byte[] b = f.read(3);
			RecordStore.closeAll();
			i = new JarInflater(b);
		} catch (OutOfMemoryError e) {
			Log.notifyListener();
			Lib.collectMemory();
			i = new JarInflater(Storage.readRecord(false, "safemode.dat"));
			if (InstallData.defaultImage == null) InstallData.defaultImage = Image.createImage(i.read("icon.png"));
		}
		
		InstallBonusData b = install.getBonusData();
		// -1 stands for no bonus item, letting isMatching still run when getBonusData returns
		// null.
		int bonusId = -1;
		if (b != null) {
			bonusName = b.name;
			bonusId = b.gameId.getIntValue();
		} else {
			bonusName = "";
		}

		
		// GameAppの設定
		pendingItems = new Vector<InstallData>();
		GameAppInfo gaInfo = install.getAppInfo();
		// Every item's image is released first, so icons of entries that no longer match stay
		// unloaded; only the kept items reload theirs from the archive chosen above.
		for (int j = 0 ; j < install.installDatas.length ; j++ ) {
			InstallData dat = install.installDatas[j];
			dat.releaseImage();
			
			// Kept items have text, match the index, bonus id and browsed weekday, are not the
			// host game itself, and do not carry imageIndex 999; each is then flagged by whether
			// its package is installed on the device right now.
			if (dat.hasText()
					&& dat.isMatching(index, bonusId, weekday)
					&& dat.imageIndex != gaInfo.getGameId()
					&& dat.imageIndex != 999
			) {
				//  画像データのロード
				dat.setFlagged(Lib.isPackageInstalled(dat.getPackageName()));
				dat.loadImage(i);
				pendingItems.add(dat);
			}
		}
		// Sorting happens before the cursor reset so index 0 is the first row drawn.
		InstallData.sortByOrder(pendingItems);
		
		// The cursor returns to the top because an old index may lie past the end of the new list.
		subValue = 0;
		secondaryValue = 0;
		
		// A fresh scroll list sized to the item count replaces the old one, discarding any earlier
		// scroll position.
		scrollList = new ScrollList(1, 4, pendingItems.size(), pendingItems.size(), 30, 5);

	}
	

	@Override
	protected final void drawContent(Graphics gfx) {
		super.drawContent(gfx);
	}

	@Override
	public final boolean isFinished() {
		// The base result is ignored and this form always reports finished; only a type-0 form
		// disposes the shared default icon.
		super.isFinished();

		if (type == 0) {
			if (InstallData.defaultImage != null) {
				InstallData.defaultImage.dispose();
				InstallData.defaultImage = null;
			}
		}
		
		return true;
	}

	// 1ページ目
	@Override
	protected final void setupFirst() {
		// Browsing starts on the current dayOfWeek value. The arrow keys later move it within
		// 1..7, wrapping 7 to 1 and 0 to 7.
		weekday = install.dayOfWeek.getIntValue();
		loadInstallables();
		createBackBuffer();
		subValue = 0;
		secondaryValue = 0;
	}

	@Override
	protected final void drawIntro(Graphics gfx) {
		
		// Nothing is drawn until the clock is known; updateIntro replaces the form with an error
		// message in that case.
		if (ClockTime.getTime() == -1) {
			return;
		}
		
		// 描画
		int tx = gfx.getTranslateX();
		// The back buffer is drawn at the screen origin whatever the current translation, which is
		// restored afterwards.
		int ty = gfx.getTranslateY();
		gfx.setTranslate(0, 0);
		gfx.drawImage(getBackBuffer(), 0, 0);
		gfx.setTranslate(tx, ty);

		// Copying the cursor each frame keeps secondaryValue, which updateIntro uses to pick the
		// confirmed item, equal to the row shown highlighted.
		secondaryValue = subValue;
		
		// 受取り可能か
		boolean clearable = install.needsBonus();
		
		
		// バナー
		int barW = 199;
		drawPanelFrame(gfx, screenWidth / 2 - barW / 2, 1, barW, 22
				, Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255)
				, Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
		
		// Tab-separated arguments fill <0>, <1> and <2> in order: the unit value, the bonus name
		// and the fixed count 1.
		String bannerText = translateReplace("<0>KCPで<1><2>枚と交換!", install.getUnitValue() + "\t" + bonusName + "\t" + 1);
		
		gfx.setRgb(255, 255, 255);
		gfx.drawString(bannerText, screenWidth / 2, 12, 34);
		
		
		// Intro本体
		int w = 240;
		int h = 240;
		// Places the 240 by 240 panel inside the game view; adding offsetX to its x slides the
		// whole panel during the enter and exit phases.
		int[] l = Lib.layout(w, h, 0, gameView.getWidth(), gameView.getHeight(), 34);
		gfx.setTranslate(l[0] + offsetX, l[1]);
		
		
		drawPanelFrame(gfx, 0, 0, w, h, Graphics.argb(35, 96, 101), Graphics.argb(115, 217, 230)
				, Graphics.argb(118, 201, 230), Graphics.argb(64, 137, 230));
		
		// 説明
		drawPanelFrame(gfx, 4, 0, w - 8, 39, Graphics.argb(216, 224, 255), Graphics.argb(151, 188, 192)
				, Graphics.argb(24, 133, 255), Graphics.argb(2, 98, 255));
		
		resourceManager.drawSeb(gfx, 15, 36, 3);
		resourceManager.drawSeb(gfx, 224, 36, 4);
		// The description rotates every 60 steps. In phase 1, stepCounter wraps at 120 while a
		// bonus is claimable, so only the first two messages show (steps 0-59 and 60-119);
		// otherwise it wraps at 180 and the last-received time shows for steps 120 to 179.
		if ((stepCounter / 60) % 3 == 0) {
			String[] text = new String[2];
			text[0] = "ゲームをインストールして";
			text[1] = translateReplace("<0>をゲット！！", bonusName);

			Font fontText = gfx.getFont();
			// The first line is drawn in three pieces but centred on the width of the whole line,
			// so the pieces read as one sentence.
			int textX = (w - fontText.stringWidth(text[0])) / 2;
			for (int i = 0 ; i < 3; i++) {
				int line1Color1 = Graphics.argb(255, 255, 255);
				int line1Color2 = Graphics.argb(2, 146, 177);
				String line1Text = "";
				if (i == 0) {
					line1Text = "ゲームを";
				} else if(i == 1) {
					line1Text = "インストール";
					line1Color1 = Graphics.argb(241, 227, 114);
					line1Color2 = Graphics.argb(109, 101, 14);
					// On alternate 10-tick periods the middle word is skipped but its width is
					// still added, so it blinks without moving the word after it.
					if ((tickCount / 10) % 2 == 0) {
						textX += fontText.stringWidth("インストール");
						continue;
					}
				} else if(i == 2) {
					line1Text = "して";
				}
				gfx.setColor(line1Color1);
				gfx.drawStringOutlined(line1Text, textX, 6, line1Color2);
				textX += fontText.stringWidth(line1Text);
			}
			for (int i = 1 ; i < text.length ; i++) {
				gfx.setRgb(243, 165, 135);
				gfx.drawStringStyled(text[i], 120, 1 + i * 20 + (tickCount / 10) % 2, Graphics.argb(125, 43, 12), 2);
			}
		} else if ((stepCounter / 60) % 3 == 1) {
			String[] text = new String[2];
			text[0] = "まずは無料ゲームで試してみてね!";
			text[1] = "※Google Play版のみ対応※";

			gfx.setRgb(209, 226, 255);
			for (int i = 0 ; i < text.length ; i++) {
				gfx.drawString(text[i], 120, i * 17 + 5, 2);
			}
		} else if ((stepCounter / 60) % 3 == 2) {
			GameAppInfo gaInfo = install.getAppInfo();
			
			if (gaInfo != null) {
				long lastTime = gaInfo.getLastReceivedTime();
				
				// The shared today object is set to the stored time and read through a Calendar;
				// MONTH is zero-based, hence the +1, and minutes are zero-padded.
				today.setTime(lastTime);
				Calendar lastDate = Calendar.getInstance();
				lastDate.setTime(today);
				int year = lastDate.get(Calendar.YEAR);
				int month = lastDate.get(Calendar.MONTH) + 1;
				int day = lastDate.get(Calendar.DATE);
				int hour = lastDate.get(Calendar.HOUR_OF_DAY);
				int min = lastDate.get(Calendar.MINUTE);
				gfx.setColor(AppData.textColor);
				gfx.drawString(translateReplace("前回  <0>/<1>/<2> <3>:<4>  受取り"
						, "" + year + "\t" + month + "\t" + day + "\t" + hour + "\t" + StringUtil.padZero("" + min)),
					120, 14, 2);
			}
		}
		
		Lib.drawNestedRects(gfx, 17, 42, 206, 20, Graphics.argb(255, 255, 255), Graphics.argb(0, 45, 138));
		
		String buttonText = translateReplace("<0>日のﾎﾞｰﾅｽｱﾌﾟﾘはこちら", Language.translate(AppData.getWeekdayName(weekday) + "曜"));

		// The weekday button is highlighted only while today's weekday is being browsed.
		if (weekday == install.dayOfWeek.getIntValue()) {
			gfx.setRgb(255, 253, 117);
			gfx.drawStringStyled(buttonText, 120, 53, AppData.highlightColor, 34);
		} else {
			gfx.setColor(AppData.textColor);
			gfx.drawString(buttonText, 120, 53, 34);
		}
		
		// Up and down arrows bob by 0 to 2 pixels, changing every 12 ticks of blinkTick2; the
		// margins widen their touch areas beyond the sprite.
		GameView.registerArrow(gfx
			, 23 , 14 - (blinkTick2 / 12) % 3
			, 125, resourceManager.sebs[8]
			, 3, 8
			, TouchOption.create()
				.margin(120, 10, 60, 60));
	
		GameView.registerArrow(gfx
			, 23 , 223 + (blinkTick2 / 12) % 3
			, 125, resourceManager.sebs[8]
			, 1, 9
			, TouchOption.create()
				.margin(10, 120, 60, 60));
	
		
		
		// リスト部分
		int y = 68;
		int listHeight = 173;
		
		// セルの高さ
		int cellH = scrollList.getCellStride();

		// クリッピングの設定（背景のみ描画）
		scrollList.drawGauge(gfx, 204, y);
		// Drag area and clip both cover the list column from x 29, y 68, height 173, so rows are
		// painted only inside it.
		scrollList.addDragArea(gfx, 29, y, listHeight);
		scrollList.clipToView(gfx, 29, y, listHeight);

		int scrollPixels = scrollList.getScrollPixels();
		
		int ch = scrollList.getViewHeight();
		int colNum = scrollList.getColumns();
		for (int i = 0 ; i < pendingItems.size() ; i++) {
			
			// Row y is shifted by the scroll pixels; with a stride of 35, row 2 at scroll -40
			// lands at 68 + 70 - 40 = 98.
			int rowNum = i / colNum;

			// リスト全体の描画位置
			y = 68 + rowNum * cellH + scrollPixels;

			// Rows wholly above or below the visible band are skipped; rows overlapping it are
			// drawn and clipped.
			if (y + cellH < 68 || y > 68 + ch) continue;
			
			InstallData dat = pendingItems.elementAt(i);

			Lib.fillRect(gfx, Graphics.argb(80, 137, 166), 29, y, 173, 30);

			
			drawInstallIcon(gfx, dat, 30, y + 1, 28, 28, false, false);

			Lib.setFontSize(gfx, 9);

			// Here "installed" means already played for this slot. With no play day (0) that
			// counts only while today's weekday is shown; with a play day it requires availability
			// on today's weekday. When true the title is hidden and the played-today overlay is
			// drawn instead.
			boolean installed = false;
			int gameId = dat.imageIndex;
			GameAppInfo gaInfo = install.getAppInfo();
			// プレイ済み判定
			GameAppli gaData = RalrarexClub.getInstance().searchGameAppli(gaInfo.getGameId(), gaInfo.getKey().getPlainValue());
			if (gaData.isExpired(gameId)) {
				if (dat.getRequirement(index) == 0) {
					installed = weekday == install.dayOfWeek.getIntValue();
				} else {
					installed = dat.matchesRequirement(install.dayOfWeek.getIntValue(), index);
				}
			}
			
			// タイトル名
			if (!installed) {
				gfx.setRgb(255, 255, 255);
				gfx.drawStringOutlined(dat.getTitle(), 62, y + 4, Graphics.argb(80, 74, 123));
			}
			
			// Flagged items have their package installed and offer play points; unflagged ones
			// offer the install bonus from getBonusPercent.
			if (dat.isFlagged()) {
				if (installed) {
					Lib.drawPanelAlpha(gfx, Lib.doneOverlay, 29, y, 173, 30);
					gfx.setRgb(199, 199, 199);
					gfx.drawString("本日プレイ済み", 124, y + 4, 2);
					gfx.drawString(translateWithArg("+<0>KCP獲得しました", MyInstall.defaultScore.getIntValue()), 124, y + 18, 2);
				} else {
					int play = dat.getRequirement(index);
					String mes = "";
					// A requirement of 0 means no fixed play day, so the message names no weekday;
					// otherwise that day's name fills <0>. Japanese strings carry colour and
					// outline tags rendered by TextLayout, while other languages get plain text
					// through drawString.
					if (play == 0) {
						mes = translateWithArg(
								Language.isJapanese()
									? "ｺｺから遊ぶと<co=ffffff><bo=cb7652>+<0>KCP</bo></co>"
									: "ｺｺから遊ぶと+<0>KCP"
								, MyInstall.defaultScore.getIntValue());
					} else {
						mes = translateReplace(
							Language.isJapanese()
								? "<0>日にｺｺから遊ぶと<co=ffffff><bo=cb7652>+<1>KCP</bo></co>"
								:"<0>日にｺｺから遊ぶと+<1>KCP"
							, Language.translate(AppData.getWeekdayName(play) + "曜") + "\t" + MyInstall.defaultScore.getIntValue());
					}
					if (Language.isJapanese()) {
						TextLayout.draw(gfx
								, mes
								, rowNum == 0 ? 199 : 199
								, y + 19, Graphics.argb(207, 242, 223), 4);
					} else {
						gfx.drawString(mes, 199, y + 19, 4);
					}
				}
			} else {
				if (Language.isJapanese()) {
					TextLayout.draw(gfx,
						translateWithArg("ｲﾝｽﾄｰﾙで<co=ffffff><bo=cb7652>+<0>KCP</bo></co>"
							, dat.getBonusPercent(index)), rowNum == 0 ? 199 : 199, y + 19
							, Graphics.argb(207, 242, 223), 4);
				} else {
					gfx.drawString(translateWithArg("ｲﾝｽﾄｰﾙで+<0>KCP"
							, dat.getBonusPercent(index)), 199, y + 19, 4);
				}
			}

			Lib.restoreFont(gfx);

			// 曜日が違うならグレー
			if (weekday != install.dayOfWeek.getIntValue()) {
				// Rows for a weekday other than today are covered with a half-blended dark
				// gradient.
				gfx.setBlend(1, 128);
				Lib.fillGradient(gfx, 29, y, 173, 30, Graphics.argb(128, 128, 128), Graphics.argb(0, 0, 0), 2);
				gfx.resetBlend();
			}
			
			
			
			// 枠（選択部分）
			scrollList.addRowArea(gfx, 29, y, 173, 30, 68, i, 17);
		}

		ScrollList.endClip(gfx);
		
		// The clip is the list area widened by 3 pixels on each side, so the cursor box border,
		// drawn 2 pixels above its row, is not cut off.
		int selectLine = subValue / colNum;
		
		gfx.setClip(26, 65, 179, ch + 6);
		// カーソル表示
		drawBlinkBox(gfx, 29, 68 + selectLine * cellH + scrollPixels - 2, 174, 33);
		gfx.resetClip();
		
		// ポイントの合計部分
		Lib.fillMultiGradient(gfx, 4, 213, 232, 24, new int[] {Graphics.argb(102, 97, 74), Graphics.argb(255, 245, 199), Graphics.argb(84, 142, 255)});
		gfx.setRgb(255, 255, 255);
		
		gfx.drawStringOutlined("現在", 20, 219, Graphics.argb(12, 42, 101));
		gfx.drawStringStyled(translateWithArg("<0> KCP",install.getCollectedPoints()), 224, 219, Graphics.argb(12, 42, 101), 4);
		
		
		// Vertical translation returns to 0 while x keeps the panel offset, so the bottom buttons
		// use screen y yet still slide with the panel.
		gfx.setTranslate(gfx.getTranslateX(), 0);
		
		// 決定・キャンセル
		// 決定
		y = screenHeight - 22;
		int topColor = 0;
		int bottomColor = 0;
		// A claimable bonus makes the exchange button alternate between two warm palettes every 12
		// ticks of blinkTick2; otherwise it uses the blue of the other panels.
		if (clearable) {
			if ((blinkTick2 / 12) % 2 == 0) {
				topColor = Graphics.argb(229, 210, 28);
				bottomColor = Graphics.argb(210, 192, 22);
			} else {
				topColor = Graphics.argb(255, 149, 46);
				bottomColor = Graphics.argb(235, 129, 40);
			}
		} else {
			topColor = Graphics.argb(44, 91, 172);
			bottomColor = Graphics.argb(19, 52, 148);
		}
		drawPanelFrame(gfx, 0, y, 168, 22
			, Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255)
			, topColor, bottomColor);
		String message = null;
		if (clearable) {
			int receivedKcp = install.getBonusTotal().getIntValue();
			// Claimable with a zero total shows the shortage message instead of a count.
			if (receivedKcp > 0) {
				message = translateReplace("<0><1>枚うけとる", bonusName + "\t" + install.getBonusTotal().getIntValue());
			} else {
				message = "KCPが足りません";
			}
		} else {
			message = "また明日";
		}
		gfx.setColor(clearable ? Graphics.argb(255, 253, 117) : Graphics.argb(255, 255, 255));
		if (clearable) {
			gfx.drawStringStyled(message, 168 / 2, y + 11, AppData.highlightColor, 34);
		} else {
			gfx.drawString(message, 168 / 2, y + 11, 34);
		}
		
		// The exchange button becomes touchable only when a bonus is claimable.
		if (clearable) {
			drawFrame(gfx, 0, y, 168, 22, buildCommand(983040, (byte)1));
		}
		y = screenHeight - 22;
		int x = 168;
		drawPanelFrame(gfx, x, y, 72, 22
				, Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255)
				, Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
		gfx.setColor(AppData.textColor);
		gfx.drawString("戻る", 72 / 2 + x, y + 11, 34);
		
		// The back button is registered as touch code 22 in every state.
		GameView.addTouchArea(gfx, 4
				, x, y
				, 72, 22
				, 22, null);

		
	}
	
	@Override
	protected final boolean updateIntro() {
		
		boolean result = true;

		// With no valid clock, the form closes and a message replaces it, so nothing is credited
		// on an unknown date.
		if (ClockTime.getTime() == -1) {
			close();
			result = switchTo(SubForm.createMessage("時刻の取得に失敗しています<br>電波のよいところで再起動してください。"));
		} else {

		
			// 子ウィンドウがある場合
			if (child != null) {
				// A child result of 0 sends this form into its exit slide from step 5; any other
				// result returns to the list. The child is dropped after this single check, and
				// the frame handles no other input.
				if (child.getResultCode() == 0) {
					// YESなら終了
					stepCounter = 5;
					phase = 2;
				}
				child = null;
			} else {
				
				// Advances the animations of the two sprites drawn beside the description.
				resourceManager.sebs[3].update();
				resourceManager.sebs[4].update();


				if (phase == 0) {
					// Slide-in eases offsetX from the view width toward 0 as stepCounter climbs;
					// past step 5 the credit check runs once and phase 1 begins.
					offsetX = Graph.easeInt(gameView.getWidth(), 0, 5, stepCounter, 80);
					stepCounter++;
					if (stepCounter > 5) {
						// 今日のインストール一覧をゲットする
						boolean received = false;
						// Install points are granted at most once per game. The game must be
						// available today, installed on the device and not yet marked received,
						// and setFlag is what stops a second grant on a later visit. Each
						// grant opens its own mode-0 result child.
						for (InstallData dat : pendingItems) {
							if (dat.matchesRequirement(install.dayOfWeek.getIntValue(), index)) {
								int gameId = dat.imageIndex;
								RalrarexClub club = RalrarexClub.getInstance();
								GameAppInfo gaInfo = install.getAppInfo();
								GameAppli gadata = club.searchGameAppli(gaInfo.getGameId(), gaInfo.getKey().getPlainValue());
								String packName = dat.getPackageName();
								if (Lib.isPackageInstalled(packName) && !gadata.isFlagged(gameId)) {
									gadata.addCount(dat.getBonusPercent(index));
									gadata.setFlag(gameId);
									switchTo(RalrarexPointTasteForm.createForm(0, dat));
									received = true;
								}
							}
						}
						// The bonus is recomputed and data saved once after the loop, only if
						// something was credited.
						if (received) {
							install.computeBonus();
							appData.saveSystemData();
						}
						
						phase = 1;
					}
					// Soft key 3 during slide-in jumps straight to the exit slide.
					if (AppData.isSoftKeyPressed(3)) {
						phase = 2;
					}
				} else if (phase == 1) {
					// Here stepCounter only times the rotating description drawn by drawIntro.
					stepCounter++;
					if (install.needsBonus()) {
						if (stepCounter >= 120) stepCounter = 0;
					} else {
						if (stepCounter >= 180) stepCounter = 0;
					}
					
					// インストール受取一覧
					int keyState = scrollList.update();
					
					// scrollList.update returns a key-state bit mask; either selection bit moves
					// the cursor to the row the list reports as selected.
					if (BitUtil.isSet(keyState, 262144)
							|| BitUtil.isSet(keyState, 65536)) {
						subValue = scrollList.getSelectedIndex();
					} else if (canvas.isPressed(512)) {
						weekday++;
						if (weekday > 7) weekday = 1;
						loadInstallables();
					} else if (canvas.isPressed(256)) {
						weekday--;
						if (weekday <= 0) weekday = 7;
						loadInstallables();
					} else if (canvas.isKeyTriggered(1 << 20) && !pendingItems.isEmpty()){
						// 決定 (a weekday with no entry has nothing to pick)
						InstallData par = pendingItems.elementAt(secondaryValue);
						// In mode 0, an installed item is either credited as today's play or
						// launched; otherwise its store page opens with the host package name and
						// the bonus tag. The host name comes from the app key when app info
						// exists, else from the running app's own package.
						if (mode7 == 0) {
							// データを更新
							GameAppInfo gaInfo = install.getAppInfo();
							String packName = null;
							if (gaInfo != null) {
								packName = gaInfo.getKey().getPlainValue();
							} else {
								packName = app.getPackageName();
							}
							String toPack = par.getPackageName();
							if (Lib.isPackageInstalled(toPack)) {
								int gameId = par.imageIndex;
								GameAppli gadata = RalrarexClub.getInstance().searchGameAppli(gaInfo.getGameId(), gaInfo.getKey().getPlainValue());
								// The item earns the play credit only when isExpired is false for
								// its id and either today is its fixed day or, with no fixed day,
								// today's weekday is being browsed.
								boolean installed = false;
								// 未プレイ判定
								if (!gadata.isExpired(gameId)) {
									if (par.getRequirement(index) == 0) {
										installed = weekday == install.dayOfWeek.getIntValue();
									} else {
										installed = par.matchesRequirement(install.dayOfWeek.getIntValue(), index);
									}
								}
								// Crediting stores the play time, adds the default score,
								// recomputes the bonus and saves before opening the mode-1 result
								// form.
								if (installed) {
									gadata.setStateTime(gameId, ClockTime.getTime());
									gadata.addCount(MyInstall.defaultScore.getIntValue());
									install.computeBonus();
									appData.saveSystemData();
									switchTo(RalrarexPointTasteForm.createForm(1, par));
								} else {
									appData.saveSystemData();
									Lib.launchApp(par.getPackageName());
								}
								
								// Counted whenever the item's package is installed, whether it was
								// credited or launched.
								RalrarexService.getInstance().countAccess("play");
							} else {
								Lib.openMarketPage(par.getPackageName(), packName, "bonus");
							}

						} 
						
						// In mode 1, a claimable bonus with a positive total opens the exchange
						// form as child; its result code is read at the top of the next update.
						if (install.needsBonus()) {
							
							if (mode7 == 1) {
								// ボーナス交換が許可されている場合
								// 枚数が存在しているならイベントに飛ばす
								if (install.getBonusTotal().getIntValue() > 0) {
									InstallForm f2 = new RalrarexPointTasteForm(1);
									f2.installData = par;
									child = f2;
									result = switchTo(child);
								}
							}
						}
					
					} else if (AppData.isSoftKeyPressed(3)) {
						// 戻る
						stepCounter = 5;
						// Back starts the exit slide from step 5 and reports result code 1.
						phase = 2;
						install.setResultCode(1);
					}
				} else if (phase == 2) {
					// offsetX eases back out while stepCounter counts down; once it drops below 0,
					// every item's image is released, not only listed ones, and the form closes.
					if (stepCounter < 0) {
						// 設定データをクリア
						for (InstallData dat : install.installDatas) {
							dat.releaseImage();
						}
						result = close();
					} else {
						offsetX = Graph.easeInt(gameView.getWidth(), 0, 5, stepCounter, 80);
						stepCounter--;
					}
				}
			}

			
		}
		return result;
	}
	
	
	// 2ページ目
	@Override
	protected final boolean setupPageTwo() {
		// Page two only refreshes the bonus name that drawExtra shows.
		InstallBonusData b = install.getBonusData();
		if (b != null) {
			bonusName = b.name;
		} else {
			bonusName = "";
		}
		return true;
	}
	
	@Override
	protected final boolean updatePageTwo() {
		boolean result = true;
		// Confirming records the install with the current time, passes calcReward's value to
		// applyConsume for the host game, finishes with code 0 and saves; soft key 3 finishes with
		// code 1 and changes nothing.
		if (canvas.isKeyTriggered(1 << 20)){
			ExLong el = new ExLong(ClockTime.getTime());
			install.applyInstall(installData, el);

			RalrarexClub club = RalrarexClub.getInstance();
			GameAppInfo info = install.getAppInfo();
			club.applyConsume(info.getGameId(), info.getKey().getPlainValue(), install.calcReward().getIntValue());
			
			finishWithCode(0);
			AppData.getInstance().saveSystemData();
		} else if(AppData.isSoftKeyPressed(3)) {
			// 戻る
			result = finishWithCode(1);
		}
		return result;
	}
	
	// 3ページ目
	@Override
	protected final void setupPageThree() {
		// Page three restarts its phase machine at the slide-in.
		phase = 0;
		createBackBuffer();
	}
	
	@Override
	protected final boolean updatePageThree() {
		boolean result = true;
		resourceManager.sebs[9].update();
		if (phase == 0) {
			offsetX = Graph.easeInt(gameView.getWidth(), 0, 5, stepCounter, 80);
			stepCounter++;
			if (stepCounter > 5) {
				phase = 1;
			}
		} else if (phase == 1) {
			// Either key claims the previous bonus: the last received time becomes now, state is
			// set to 0, bonusTotal takes the last bonus value, and result code 0 is saved before
			// the exit slide. 1048576 is the same bit as the 1 << 20 confirm key.
			if (AppData.isSoftKeyOrKeyPressed(3, 1048576)) {
				long now = ClockTime.getTime();
				GameAppInfo gaInfo = install.getAppInfo();
				gaInfo.setLastReceivedTime(now);
				gaInfo.state.setIntValue(0);
				install.bonusTotal.setIntValue(gaInfo.getLastBonusValue().getIntValue());

				install.setResultCode(0);
				AppData.getInstance().saveSystemData();
				phase = 2;
			}
		}  else if (phase == 2) {
			if (stepCounter < 0) {
				result = close();
			} else {
				offsetX = Graph.easeInt(gameView.getWidth(), 0, 5, stepCounter, 80);
				stepCounter--;
			}
		}
		return result;
	}
	
	@Override
	protected final void drawPreviousBonus(Graphics gfx) {

		gfx.setTranslate(0, 0);
		gfx.drawImage(getBackBuffer(), 0, 0);
		
		int w = 190;
		int h = 48;
		int[] l = AppData.drawLayoutRect(gfx, w, h, -24, screenHeight);
		gfx.setTranslate(l[0] + offsetX, l[1]);

		drawPanelFrame(gfx, 0, 0, w, 24
				, Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255)
				, Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
		GameAppInfo info = install.getAppInfo();
		
		Calendar cal = Calendar.getInstance();
		today.setTime(info.getLastReceivedTime());
		cal.setTime(today);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		gfx.setRgb(255, 255, 255);
		gfx.drawString(translateReplace("前回 <0>月<1>日のボーナスです", "" + month + "\t" + day)
				, w / 2, 12, 34);
		
		drawPanelFrame(gfx, 0, 29, w, h
				, Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255)
				, Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));

		gfx.setColor(AppData.textColor);
		
		String totalString = "合計";
		int totalstringW = gfx.getFont().stringWidth(totalString);
		// Label and number are centred as one span: width = label + 8 gap + number. A label of 24
		// and a number of 40 give 72, so the label starts at 95 - 36 = 59 and the number gets
		// right edge 131.
		int numberW = totalstringW + 8 + measureNumber(info.getLastBonusValue().getIntValue());
		gfx.drawString(totalString, w / 2 - numberW / 2, h - 24 + 15);
		drawNumber(gfx, info.getLastBonusValue().getIntValue(), w / 2 + numberW / 2, h - 24 + 16);
		

		String buttonText = "前回分をうけとる";
		// The button is the text width plus 5 pixels of padding on each side, registered as touch
		// code 131072.
		int buttonW = gfx.getFont().stringWidth(buttonText) + 10;
		int buttonH = 18;
		int buttonX = w / 2 - buttonW / 2;
		int buttonY = h + 6;
		gfx.setColor(AppData.buttonColor);
		gfx.fillRect(buttonX, buttonY, buttonW, buttonH);
		gfx.setColor(AppData.highlightColor);
		gfx.drawString(buttonText, buttonX + 5, buttonY + 3);
		resourceManager.drawSeb(gfx, buttonX + buttonW + 5, buttonY + 10, 9);
		GameView.addTouchArea(gfx, 10, buttonX, buttonY, buttonW, buttonH
				, 131072
				, TouchOption.create(16));
	}

	@Override
	protected final void drawExtra(Graphics gfx) {

		// The panel is 40 pixels wider outside Japanese to fit longer text.
		int w = 190 + (Language.isJapanese() ? 0 : 40);
		int h = 108;
		AppData.drawLayoutRect(gfx, w, h, -24, screenHeight);
		

		int titleW = 115;
		drawPanelFrame(gfx, w / 2 - titleW / 2, 0, titleW, 24
			, Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255)
			, Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
		
		Calendar cal = Calendar.getInstance();
		today.setTime(ClockTime.getTime());
		cal.setTime(today);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		gfx.setRgb(255, 255, 255);
		// Shows today's month and day with a fixed remaining count of 1.
		gfx.drawString(translateReplace("<0>月<1>日\u3000あと<2>回"
				, "" + month + "\t" + day + "\t" + 1)
				, w / 2, 12, 34);

		drawPanelFrame(gfx, 0, 29, w, h
				, Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255)
				, Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
		
		
		gfx.setColor(AppData.textColor);
		gfx.drawString("カイロクラブポイント", w / 2, 34, 2);
		
		int money = install.getCollectedPoints();
		gfx.drawString("現在", 25, 49);
		gfx.drawString(translateWithArg("<0> KCP", money), w - 25, 49, 4);
		
		// Remaining is shown as points minus calcReward's cost, so it goes negative whenever the
		// cost exceeds the points.
		int cost = install.calcReward().getIntValue();
		gfx.drawString("消費", 25, 64);
		gfx.drawString(translateWithArg("<0> KCP", cost), w - 25, 64, 4);
		
		// Separator runs from x 25 to w - 25, for example 25 to 165 when w is 190.
		gfx.drawSegment(25, 78, w + 25 - 50, 78);
		
		gfx.drawString("残り", 25, 81);
		gfx.drawString(translateWithArg("<0> KCP", money - cost), w - 25, 81, 4);

		int totalstringW = gfx.getFont().stringWidth(bonusName); 
		int numberW = totalstringW + 8 + measureNumber(install.getBonusTotal().getIntValue());

		gfx.drawString(bonusName, w / 2 - numberW / 2, 101);
		drawNumber(gfx, install.getBonusTotal().getIntValue(), w / 2 + numberW / 2, 102);
		
		// "(max)" appears after the number once the bonus total reaches getAppFactor.
		if (install.getBonusTotal().getIntValue() >= install.getAppFactor()) {
			gfx.setRgb(255, 255, 0);
			gfx.drawString("(max)", w / 2 - numberW / 2 + numberW + 2, 100);
		}
		

		int buttonW = gfx.getFont().stringWidth("今日の分をうけとる") + 10;
		int buttonX = w / 2 - buttonW / 2;
		int buttonY = 116;
		int buttonH = 18;
		gfx.setColor(AppData.buttonColor);
		gfx.fillRect(buttonX, buttonY, buttonW, buttonH);
		gfx.setColor(AppData.highlightColor);
		gfx.drawString("今日の分をうけとる", buttonX + 5, buttonY + 3);
		resourceManager.drawSeb(gfx, buttonX + buttonW + 5, buttonY + 10, 9);
		
		GameView.addTouchArea(gfx, 10, buttonX, buttonY, buttonW, buttonH
				, 131072
				, TouchOption.create(16));

		// The back button is 50 pixels wide, centred, and uses touch code 22 like the intro's.
		int x = w / 2 - 25;
		int y = 144;
		drawPanelFrame(gfx, x, y, 50, 22
				, Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255)
				, Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
		gfx.setColor(AppData.textColor);
		gfx.drawString("戻る", 50 / 2 + x, y + 11, 34);
		
		GameView.addTouchArea(gfx, 4
				, x, y
				, 50, 22
				, 22, null);
		
	}
	
	
	@Override
	public String toString(){
		// The type is appended so the pages built by this class can be told apart.
		return "RalrarexPointTasteForm:" + type;
	}
}
