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
	 * Only used for child result forms: createForm passes type 4, and the bonus exchange step
	 * passes type 1.
	 */
	private RalrarexPointTasteForm(int type_) {
		super(type_, 5);
	}
	
	public RalrarexPointTasteForm(int mode, int type_) {
		super(mode, type_);
	}

	/**
	 * Builds the result child shown after a reward. Mode 0 is used after install points, mode 1
	 * after play points.
	 */
	private static InstallForm createForm(int mode, InstallData partner) {
		InstallForm f = new RalrarexPointTasteForm(4);
		f.mode7 = mode;
		f.installData = partner;
		return f;
	}

	private static void drawPanelFrame(Graphics gfx, int x, int y, int w, int h, int color2, int color1, int bgTop, int bgBottom) {
		gfx.setColor(color2);
		gfx.drawRectFrame(x, y, w-1, h-1);
		gfx.setColor(color1);
		gfx.drawRectFrame(x+1, y+1, w-2-1, h-2-1);
		Lib.fillGradient(gfx, x+2, y+2, w-4, h-4, bgTop, bgBottom, 4);
	}	
	
	
	private int weekday;
	private void loadInstallables() {
		
		// アイコン用データのロード
		Lib.collectGarbage();
		JarInflater i = null;
		try {
			// The record store is closed before inflating so its buffers can be reclaimed if
			// memory is short.
			RecordStore f = RecordStore.open(1);
			byte[] b = f.read(3);
			RecordStore.closeAll();
			i = new JarInflater(b);
		} catch (OutOfMemoryError e) {
			Log.notifyListener();
			Lib.collectGarbage();
			i = new JarInflater(Storage.readRecord(false, "safemode.dat"));
			if (InstallData.fallbackIcon == null) InstallData.fallbackIcon = Image.createImage(i.read("icon.png"));
		}
		
		InstallBonusData b = install.getBonusData();
		// Stays -1 when no bonus data exists and is passed to matches as is.
		int usage = -1;
		if (b != null) {
			bonusName = b.name;
			usage = b.usage.get();
		} else {
			bonusName = "";
		}

		
		// GameAppの設定
		pendingItems = new Vector<InstallData>();
		GameAppInfo gaInfo = install.getAppInfo();
		for (int j = 0 ; j < install.installDatas.length ; j++ ) {
			InstallData dat = install.installDatas[j];
			// Every item is released before filtering, so items hidden for the new weekday do not
			// keep their icons.
			dat.release();
			
			// Entries for this app's own game id and for id 999 are always left out of the list.
			if (dat.isEnabled()
					&& dat.matches(index, usage, weekday)
					&& dat.gameId != gaInfo.getId()
					&& dat.gameId != 999
			) {
				//  画像データのロード
				dat.setInstalled(Lib.isAppInstalled(dat.getPackageName()));
				dat.loadIcon(i);
				pendingItems.add(dat);
			}
		}
		InstallData.sort(pendingItems);
		
		// The list can change length after a weekday change, so the selection goes back to the
		// first entry.
		subValue = 0;
		secondaryValue = 0;
		
		scrollList = new ScrollList(1, 4, pendingItems.size(), pendingItems.size(), 30, 5);

	}
	

	@Override
	public final int onPress(int tx, int ty) {
		return super.onPress(tx, ty);
	}

	@Override
	public final void paint(Graphics gfx) {
		super.paint(gfx);
	}

	@Override
	public final boolean start() {
		super.start();
		return true;
	}

	@Override
	public final boolean onTouchEvent(TouchEvent e) {
		return super.onTouchEvent(e);
	}

	@Override
	public final void onRelease(int tx, int ty) {
		super.onRelease(tx, ty);
	}

	@Override
	public final boolean stop() {
		super.stop();
		return true;
	}

	@Override
	protected final void drawContent(Graphics gfx) {
		super.drawContent(gfx);
	}

	@Override
	public final boolean isOpaque() {
		return true;
	}

	@Override
	public final boolean terminate() {
		super.terminate();

		// The fallback icon is static and shared, so only the type 0 form disposes it. Child forms
		// of other types leave it in place.
		if (type == 0) {
			if (InstallData.fallbackIcon != null) {
				InstallData.fallbackIcon.dispose();
				InstallData.fallbackIcon = null;
			}
		}
		
		return true;
	}

	// 1ページ目
	@Override
	protected final void setupFirst() {
		// Browsing starts on the current timestamp value. The arrow keys later move it within
		// 1..7, wrapping 7 to 1 and 0 to 7.
		weekday = install.timestamp.getIntValue();
		loadInstallables();
		createBackBuffer();
		subValue = 0;
		secondaryValue = 0;
	}

	@Override
	protected final void drawIntro(Graphics gfx) {
		
		// Nothing is drawn without a valid clock. updateIntro finishes the form and shows the
		// error message in that case.
		if (ClockTime.getTime() == -1) {
			return;
		}
		
		// 描画
		int tx = gfx.getTranslateX();
		int ty = gfx.getTranslateY();
		gfx.setTranslate(0, 0);
		gfx.drawImage(getBackBuffer(), 0, 0);
		gfx.setTranslate(tx, ty);

		// The confirm handler reads secondaryValue, not subValue, so a selection made in the
		// scroll list takes effect for confirm only after this draw has copied it.
		secondaryValue = subValue;
		
		// 受取り可能か
		boolean clearable = install.needsBonus();
		
		
		// バナー
		int barW = 199;
		drawPanelFrame(gfx, screenW / 2 - barW / 2, 1, barW, 22
				, Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255)
				, Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
		
		String bannerText = formatArgs("<0>KCPで<1><2>枚と交換!", install.getExchangeCost() + "\t" + bonusName + "\t" + 1);
		
		gfx.setRgb(255, 255, 255);
		gfx.drawString(bannerText, screenW / 2, 12, 34);
		
		
		// Intro本体
		int w = 240;
		int h = 240;
		int[] l = Lib.layout(w, h, 0, canvas.getScreenWidth(), canvas.getScreenHeight(), 34);
		gfx.setTranslate(l[0] + offsetX, l[1]);
		
		
		drawPanelFrame(gfx, 0, 0, w, h, Graphics.argb(35, 96, 101), Graphics.argb(115, 217, 230)
				, Graphics.argb(118, 201, 230), Graphics.argb(64, 137, 230));
		
		// 説明
		drawPanelFrame(gfx, 4, 0, w - 8, 39, Graphics.argb(216, 224, 255), Graphics.argb(151, 188, 192)
				, Graphics.argb(24, 133, 255), Graphics.argb(2, 98, 255));
		
		resourceManager.drawSeb(gfx, 15, 36, 3);
		resourceManager.drawSeb(gfx, 224, 36, 4);
		// Each of the three captions shows for 60 steps. In phase 1 stepCounter wraps at 120 while
		// a bonus is pending, so only captions 0 and 1 ever appear then. Otherwise it wraps at 180
		// and the last-received caption (index 2) shows too.
		if ((stepCounter / 60) % 3 == 0) {
			String[] text = new String[2];
			text[0] = "ゲームをインストールして";
			text[1] = formatArgs("<0>をゲット！！", bonusName);

			Font fontText = gfx.getFont();
			// Centred on the whole first line because the three pieces below join to exactly that
			// text, so their widths add up to it.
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
					// The middle word blinks every 10 ticks. While it is hidden, x still advances
					// by its width so the last piece does not shift.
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
				
				today.setTime(lastTime);
				Calendar lastDate = Calendar.getInstance();
				lastDate.setTime(today);
				int year = lastDate.get(Calendar.YEAR);
				// Calendar months are zero-based, hence +1. Minutes are zero-padded so 9:05 does
				// not show as 9:5.
				int month = lastDate.get(Calendar.MONTH) + 1;
				int day = lastDate.get(Calendar.DATE);
				int hour = lastDate.get(Calendar.HOUR_OF_DAY);
				int min = lastDate.get(Calendar.MINUTE);
				gfx.setColor(AppData.textColor);
				gfx.drawString(formatArgs("前回  <0>/<1>/<2> <3>:<4>  受取り"
						, "" + year + "\t" + month + "\t" + day + "\t" + hour + "\t" + StringUtil.padZero("" + min)),
					120, 14, 2);
			}
		}
		
		Lib.fillBox(gfx, 17, 42, 206, 20, Graphics.argb(255, 255, 255), Graphics.argb(0, 45, 138));
		
		String buttonText = formatArgs("<0>日のﾎﾞｰﾅｽｱﾌﾟﾘはこちら", Language.translate(AppData.weekdayName(weekday) + "曜"));

		if (weekday == install.timestamp.getIntValue()) {
			gfx.setRgb(255, 253, 117);
			gfx.drawStringStyled(buttonText, 120, 53, AppData.highlightColor, 34);
		} else {
			gfx.setColor(AppData.textColor);
			gfx.drawString(buttonText, 120, 53, 34);
		}
		
		GameView.addSpriteButton(gfx
			, 23 , 14 - (blinkTick2 / 12) % 3
			, 125, resourceManager.sebs[8]
			, 3, 8
			, TouchOption.create()
				.margin(120, 10, 60, 60));
	
		GameView.addSpriteButton(gfx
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
		scrollList.drawItems(gfx, 204, y);
		scrollList.drawFrame(gfx, 29, y, listHeight);
		scrollList.drawAt(gfx, 29, y, listHeight);

		int templeshift = scrollList.getScrollPixels();
		
		int ch = scrollList.getViewHeight();
		int colNum = scrollList.getColumns();
		for (int i = 0 ; i < pendingItems.size() ; i++) {
			
			int rowNum = i / colNum;

			// リスト全体の描画位置
			y = 68 + rowNum * cellH + templeshift;

			// Rows wholly outside the visible area are skipped. For example, with a 30 px cell and
			// a scroll offset of -60, item 3 lands at 68 + 90 - 60 = 98.
			if (y + cellH < 68 || y > 68 + ch) continue;
			
			InstallData dat = ((InstallData)pendingItems.elementAt(i));

			Lib.fillCell(gfx, 29, y, 173, 30, Graphics.argb(80, 137, 166));

			
			drawInstallIcon(gfx, dat, 30, y + 1, 28, 28, false, false);

			Lib.pushFont(gfx, 9);

			// Here "installed" means already played for this slot. With no play day (0) that
			// counts only while today's weekday is shown; with a play day it requires availability
			// at today's timestamp. When true the title is hidden and the played-today overlay is
			// drawn instead.
			boolean installed = false;
			int gameId = dat.gameId;
			GameAppInfo gaInfo = install.getAppInfo();
			// プレイ済み判定
			GameAppli gaData = RalrarexClub.getInstance().getAppli(gaInfo.getId(), gaInfo.getPackage().get());
			if (gaData.isPlayed(gameId)) {
				if (dat.getPlayDay(index) == 0) {
					installed = weekday == install.timestamp.getIntValue();
				} else {
					installed = dat.isAvailable(install.timestamp.getIntValue(), index);
				}
			}
			
			// タイトル名
			if (!installed) {
				gfx.setRgb(255, 255, 255);
				gfx.drawStringOutlined(dat.getTitle(), 62, y + 4, Graphics.argb(80, 74, 123));
			}
			
			if (dat.isInstalled()) {
				if (installed) {
					Lib.drawOverlay(gfx, Lib.doneOverlay, 29, y, 173, 30);
					gfx.setRgb(199, 199, 199);
					gfx.drawString("本日プレイ済み", 124, y + 4, 2);
					gfx.drawString(formatNumber("+<0>KCP獲得しました", MyInstall.playReward.get()), 124, y + 18, 2);
				} else {
					int play = dat.getPlayDay(index);
					String mes = "";
					if (play == 0) {
						mes = formatNumber(
								Language.isJapanese()
									? "ｺｺから遊ぶと<co=ffffff><bo=cb7652>+<0>KCP</bo></co>"
									: "ｺｺから遊ぶと+<0>KCP"
								, MyInstall.playReward.get());
					} else {
						mes = formatArgs(
							Language.isJapanese()
								? "<0>日にｺｺから遊ぶと<co=ffffff><bo=cb7652>+<1>KCP</bo></co>"
								:"<0>日にｺｺから遊ぶと+<1>KCP"
							, Language.translate(AppData.weekdayName(play) + "曜") + "\t" + MyInstall.playReward.get());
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
						formatNumber("ｲﾝｽﾄｰﾙで<co=ffffff><bo=cb7652>+<0>KCP</bo></co>"
							, dat.getInstallPoints(index)), rowNum == 0 ? 199 : 199, y + 19
							, Graphics.argb(207, 242, 223), 4);
				} else {
					gfx.drawString(formatNumber("ｲﾝｽﾄｰﾙで+<0>KCP"
							, dat.getInstallPoints(index)), 199, y + 19, 4);
				}
			}

			Lib.popFont(gfx);

			// 曜日が違うならグレー
			if (weekday != install.timestamp.getIntValue()) {
				gfx.setBlend(1, 128);
				Lib.fillGradient(gfx, 29, y, 173, 30, Graphics.argb(128, 128, 128), Graphics.argb(0, 0, 0), 2);
				gfx.resetBlend();
			}
			
			
			
			// 枠（選択部分）
			scrollList.drawScrollbar(gfx, 29, y, 173, 30, 68, i, 17);
		}

		ScrollList.endClip(gfx);
		
		int selectLine = subValue / colNum;
		
		// The clip is 3 px wider than the list on each side so the blinking cursor frame is not
		// cut off at the edges.
		gfx.setClip(26, 65, 179, ch + 6);
		// カーソル表示
		drawBlinkBox(gfx, 29, 68 + selectLine * cellH + templeshift - 2, 174, 33);
		gfx.resetClip();
		
		// ポイントの合計部分
		Lib.fillMultiGradient(gfx, 4, 213, 232, 24, new int[] {Graphics.argb(102, 97, 74), Graphics.argb(255, 245, 199), Graphics.argb(84, 142, 255)});
		gfx.setRgb(255, 255, 255);
		
		gfx.drawStringOutlined("現在", 20, 219, Graphics.argb(12, 42, 101));
		gfx.drawStringStyled(formatNumber("<0> KCP",install.getCollectedPoints()), 224, 219, Graphics.argb(12, 42, 101), 4);
		
		
		// Keeps the horizontal slide offset but drops the vertical one, so the bottom buttons sit
		// at the screen bottom and still slide with the panel.
		gfx.setTranslate(gfx.getTranslateX(), 0);
		
		// 決定・キャンセル
		// 決定
		y = screenH - 22;
		int topColor = 0;
		int bottomColor = 0;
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
			// A pending bonus with a zero total shows the "not enough KCP" text instead of the
			// receive label.
			if (receivedKcp > 0) {
				message = formatArgs("<0><1>枚うけとる", bonusName + "\t" + install.getBonusTotal().getIntValue());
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
		
		if (clearable) {
			drawHighlight(gfx, 0, y, 168, 22, createEffect(983040, (byte)1));
		}
		y = screenH - 22;
		int x = 168;
		drawPanelFrame(gfx, x, y, 72, 22
				, Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255)
				, Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
		gfx.setColor(AppData.textColor);
		gfx.drawString("戻る", 72 / 2 + x, y + 11, 34);
		
		GameView.addTouchArea(gfx, 4
				, x, y
				, 72, 22
				, 22);

		
	}
	
	@Override
	protected final boolean updateIntro() {
		
		boolean result = true;

		if (ClockTime.getTime() == -1) {
			finish();
			result = openChild(SubForm.createMessage("時刻の取得に失敗しています<br>電波のよいところで再起動してください。"));
		} else {

		
			// 子ウィンドウがある場合
			if (child != null) {
				// Result 0 from the child starts the slide-out. The child reference is cleared
				// whatever the result.
				if (child.getResult() == 0) {
					// YESなら終了
					stepCounter = 5;
					phase = 2;
				}
				child = null;
			} else {
				
				resourceManager.sebs[3].update();
				resourceManager.sebs[4].update();


				if (phase == 0) {
					// Slides in from the right edge to 0. Once stepCounter passes 5 the list
					// becomes interactive.
					offsetX = Graph.easeInt(canvas.getScreenWidth(), 0, 5, stepCounter, 80);
					stepCounter++;
					if (stepCounter > 5) {
						// 今日のインストール一覧をゲットする
						boolean received = false;
						// Install points are granted at most once per game. The game must be
						// available today, installed on the device and not yet marked received,
						// and setReceived is what stops a second grant on a later visit. Each
						// grant opens its own mode-0 result child.
						for (InstallData dat : (Vector<InstallData>) pendingItems) {
							if (dat.isAvailable(install.timestamp.getIntValue(), index)) {
								int gameId = dat.gameId;
								RalrarexClub club = RalrarexClub.getInstance();
								GameAppInfo gaInfo = install.getAppInfo();
								GameAppli gadata = club.getAppli(gaInfo.getId(), gaInfo.getPackage().get());
								String packName = dat.getPackageName();
								if (Lib.isAppInstalled(packName) && !gadata.isReceived(gameId)) {
									gadata.addPoints(dat.getInstallPoints(index));
									gadata.setReceived(gameId);
									openChild(RalrarexPointTasteForm.createForm(0, dat));
									received = true;
								}
							}
						}
						// The bonus is recomputed and data committed once after the loop, and only
						// if at least one grant happened.
						if (received) {
							install.computeBonus();
							appData.commit();
						}
						
						phase = 1;
					}
					// The back button during slide-in jumps straight to the slide-out phase.
					if (AppData.isButtonPressed(3)) {
						phase = 2;
					}
				} else if (phase == 1) {
					stepCounter++;
					if (install.needsBonus()) {
						if (stepCounter >= 120) stepCounter = 0;
					} else {
						if (stepCounter >= 180) stepCounter = 0;
					}
					
					// インストール受取一覧
					int keyState = scrollList.update();
					
					if (BitUtil.isSet(keyState, 262144)
							|| BitUtil.isSet(keyState, 65536)) {
						subValue = scrollList.getSelectedIndex();
					} else if (input.isPressed(512)) {
						weekday++;
						if (weekday > 7) weekday = 1;
						loadInstallables();
					} else if (input.isPressed(256)) {
						weekday--;
						if (weekday <= 0) weekday = 7;
						loadInstallables();
					} else if (input.isTriggered(1 << 20)){
						// 決定
						InstallData par = ((InstallData)pendingItems.elementAt(secondaryValue));
						if (mode7 == 0) {
							// データを更新
							GameAppInfo gaInfo = install.getAppInfo();
							String packName = null;
							if (gaInfo != null) {
								packName = gaInfo.getPackage().get();
							} else {
								packName = context.getPackageName();
							}
							String toPack = par.getPackageName();
							if (Lib.isAppInstalled(toPack)) {
								int gameId = par.gameId;
								GameAppli gadata = RalrarexClub.getInstance().getAppli(gaInfo.getId(), gaInfo.getPackage().get());
								boolean installed = false;
								// 未プレイ判定
								if (!gadata.isPlayed(gameId)) {
									if (par.getPlayDay(index) == 0) {
										installed = weekday == install.timestamp.getIntValue();
									} else {
										installed = par.isAvailable(install.timestamp.getIntValue(), index);
									}
								}
								if (installed) {
									// Played state, points and bonus are written and committed
									// before the result child opens, so the reward is stored even
									// if the dialog is dismissed.
									gadata.setPlayed(gameId, AppData.currentTime());
									gadata.addPoints(MyInstall.playReward.get());
									install.computeBonus();
									appData.commit();
									openChild(RalrarexPointTasteForm.createForm(1, par));
								} else {
									// Commit before launching the other app, since this one may be
									// left running in the background.
									appData.commit();
									Lib.launchApp(par.getPackageName());
								}
								
								RalrarexService.getInstance().report("play");
							} else {
								Lib.openMarket(par.getPackageName(), packName, "bonus");
							}

						} 
						
						if (install.needsBonus()) {
							
							// Exchange runs only in mode 1 and opens the type 1 form only when the
							// bonus total is above 0.
							if (mode7 == 1) {
								// ボーナス交換が許可されている場合
								pendingSave = true;
								// 枚数が存在しているならイベントに飛ばす
								if (install.getBonusTotal().getIntValue() > 0) {
									InstallForm f2 = new RalrarexPointTasteForm(1);
									f2.installData = par;
									child = f2;
									result = openChild(child);
								}
							}
						}
					
					} else if (AppData.isButtonPressed(3)) {
						// 戻る
						stepCounter = 5;
						phase = 2;
						// Result code 1 marks leaving by the back button. Page three sets 0 after
						// a receipt.
						install.setResultCode(1);
					}
				} else if (phase == 2) {
					// Slide-out counts stepCounter down. Once it drops below 0 all item data is
					// released and the form finishes.
					if (stepCounter < 0) {
						// 設定データをクリア
						for (InstallData dat : install.installDatas) {
							dat.release();
						}
						result = finish();
					} else {
						offsetX = Graph.easeInt(canvas.getScreenWidth(), 0, 5, stepCounter, 80);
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
		if (input.isTriggered(1 << 20)){
			ExLong el = new ExLong(ClockTime.getTime());
			// The install is applied at the current time before the points are spent, then the
			// data is saved after the page change.
			install.applyInstall(installData, el);

			RalrarexClub club = RalrarexClub.getInstance();
			GameAppInfo info = install.getAppInfo();
			club.usePoints(info.getId(), info.getPackage().getIntValue(), install.calcReward().getIntValue());
			
			changePage(0);
			AppData.saveAll();
		} else if(AppData.isButtonPressed(3)) {
			// 戻る
			result = changePage(1);
		}
		return result;
	}
	
	// 3ページ目
	@Override
	protected final void setupPageThree() {
		phase = 0;
		createBackBuffer();
	}
	
	@Override
	protected final boolean updatePageThree() {
		boolean result = true;
		resourceManager.sebs[9].update();
		if (phase == 0) {
			offsetX = Graph.easeInt(canvas.getScreenWidth(), 0, 5, stepCounter, 80);
			stepCounter++;
			if (stepCounter > 5) {
				phase = 1;
			}
		} else if (phase == 1) {
			if (AppData.isActionPressed(3, 1048576)) {
				long now = ClockTime.getTime();
				GameAppInfo gaInfo = install.getAppInfo();
				// Receipt stores the time, resets the counter and copies the app total into
				// bonusTotal before saving.
				gaInfo.setLastReceivedTime(now);
				gaInfo.counter.set(0);
				install.bonusTotal.set(gaInfo.getTotal().get());

				install.setResultCode(0);
				AppData.saveAll();
				phase = 2;
			}
		}  else if (phase == 2) {
			if (stepCounter < 0) {
				result = finish();
			} else {
				offsetX = Graph.easeInt(canvas.getScreenWidth(), 0, 5, stepCounter, 80);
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
		int[] l = AppData.drawDialogBase(gfx, w, h, -24, screenH);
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
		gfx.drawString(formatArgs("前回 <0>月<1>日のボーナスです", "" + month + "\t" + day)
				, w / 2, 12, 34);
		
		drawPanelFrame(gfx, 0, 29, w, h
				, Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255)
				, Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));

		gfx.setColor(AppData.textColor);
		
		String totalString = "合計";
		int totalstringW = gfx.getFont().stringWidth(totalString);
		// Label, an 8 px gap and the number are centred as one block. For example, a 24 px label
		// and a 30 px number give 62, so with w = 190 the label starts at 64 and the number ends
		// at 126.
		int numberW = totalstringW + 8 + numberWidth(info.getTotal().get());
		gfx.drawString(totalString, w / 2 - numberW / 2, h - 24 + 15);
		drawNumber(gfx, info.getTotal().get(), w / 2 + numberW / 2, h - 24 + 16);
		

		String buttonText = "前回分をうけとる";
		int buttonW = gfx.getFont().stringWidth(buttonText) + 10;
		int buttonH = 18;
		int buttonX = w / 2 - buttonW / 2;
		int buttonY = h + 6;
		gfx.setColor(AppData.buttonColor);
		gfx.fillRect(buttonX, buttonY, buttonW, buttonH);
		gfx.setColor(AppData.highlightColor);
		gfx.drawString(buttonText, buttonX + 5, buttonY + 3);
		resourceManager.drawSeb(gfx, buttonX + buttonW + 5, buttonY + 10, 9);
		GameView.addTouchAreaWithOption(gfx, 10, buttonX, buttonY, buttonW, buttonH
				, 131072
				, TouchOption.create(16));
	}

	@Override
	protected final void drawExtra(Graphics gfx) {

		// The dialog is 40 px wider when the language is not Japanese.
		int w = 190 + (Language.isJapanese() ? 0 : 40);
		int h = 108;
		AppData.drawDialogBase(gfx, w, h, -24, screenH);
		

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
		gfx.drawString(formatArgs("<0>月<1>日\u3000あと<2>回"
				, "" + month + "\t" + day + "\t" + 1)
				, w / 2, 12, 34);

		drawPanelFrame(gfx, 0, 29, w, h
				, Graphics.argb(218, 228, 255), Graphics.argb(178, 198, 255)
				, Graphics.argb(44, 91, 172), Graphics.argb(19, 52, 148));
		
		
		gfx.setColor(AppData.textColor);
		gfx.drawString("カイロクラブポイント", w / 2, 34, 2);
		
		int money = install.getCollectedPoints();
		gfx.drawString("現在", 25, 49);
		gfx.drawString(formatNumber("<0> KCP", money), w - 25, 49, 4);
		
		int cost = install.calcReward().getIntValue();
		gfx.drawString("消費", 25, 64);
		gfx.drawString(formatNumber("<0> KCP", cost), w - 25, 64, 4);
		
		gfx.drawSegment(25, 78, w + 25 - 50, 78);
		
		gfx.drawString("残り", 25, 81);
		gfx.drawString(formatNumber("<0> KCP", money - cost), w - 25, 81, 4);

		int totalstringW = gfx.getFont().stringWidth(bonusName); 
		int numberW = totalstringW + 8 + numberWidth(install.getBonusTotal().getIntValue());

		gfx.drawString(bonusName, w / 2 - numberW / 2, 101);
		drawNumber(gfx, install.getBonusTotal().getIntValue(), w / 2 + numberW / 2, 102);
		
		// "(max)" appears once the bonus total reaches the app factor.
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
		
		GameView.addTouchAreaWithOption(gfx, 10, buttonX, buttonY, buttonW, buttonH
				, 131072
				, TouchOption.create(16));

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
				, 22);
		
	}
	
	
	@Override
	public String toString(){
		return "RalrarexPointTasteForm:" + type;
	}
}
