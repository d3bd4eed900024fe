/*
 * Runs an install-bonus screen that lists other games, lets the player open a store page for one,
 * and lets them claim a reward once that game is installed. setupFirst builds pendingItems from
 * install.installDatas, loading icons from a packed resource record and falling back to a file
 * after running out of memory. It orders the items as installed-but-unclaimed, then not installed,
 * then already claimed. updateIntro reads keys to move subValue between the store button (0) and
 * claim button (1), and secondaryValue through pendingItems with wraparound. drawIntro reads the
 * same subValue, secondaryValue, phase and tickCount state to choose highlights, messages and
 * overlays.
 */
package system.form.install;

import ext.util.ExLong;
import ext.util.Lib;

import form.SubForm;

import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import ralrarex.android.io.RecordStore;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Language;
import ralrarex.android.util.Log;
import ralrarex.android.util.StringUtil;

import main.AppData;

import surface.GameView;

import system.install.ui.GameAppInfo;
import system.install.ui.InstallBonusData;
import system.install.ui.InstallData;
import system.install.ui.InstallDataInfo;

public class PirateTasteForm extends InstallForm
{
	public PirateTasteForm(int type, int index)
	{
		super(type, index);
	}
	
	@Override
	protected final boolean updateIntro()
	{
		// If the clock cannot be read, the form sets result code 1, closes and switches to a
		// message asking for a restart with better signal; drawIntro also draws nothing in this
		// case.
		if(ClockTime.getTime() == -1 ) {
			install.setResultCode(1);
			close();
			return switchTo(SubForm.createPlainMessage("時刻の取得に失敗しています<br>電波のよいところで再起動してください。"));
		}

		// Sprites 3 and 4 are the side markers drawn in drawIntro; they are advanced every update
		// whatever the phase.
		resourceManager.sebs[3].update();
		resourceManager.sebs[4].update();

		if(phase == 0) {
			// With no bonus left, only confirm or soft key 3 is handled, and both close with
			// result code 1.
			if(install.needsBonus() == false) {
				if( canvas.isPressed( 1048576 ) ) {
					install.setResultCode(1);
					return close();
				} else if ( appData.isSoftKeyPressed( 3 ))  {
					install.setResultCode(1);
					return close();
				}
			} else {
				if( canvas.isKeyTriggered(131072) || canvas.isKeyTriggered(524288) ) {
					// subValue alternates 0, 1, 0, so either key toggles between the store and
					// claim buttons.
					subValue = ((subValue+1)%2);
				}
				if( canvas.isKeyTriggered(65536)) {
					// Adding the size before the modulo keeps the index non-negative: with 5
					// items, index 0 steps back to (0-1+5)%5 = 4.
					secondaryValue = (((secondaryValue-1) + pendingItems.size()) % pendingItems.size());
				}
				if( canvas.isKeyTriggered(262144)) {
					// Stepping forward wraps the same way: with 5 items, 4 becomes (4+1+5)%5 = 0.
					secondaryValue = (((secondaryValue+1) + pendingItems.size()) % pendingItems.size());
				}

				if( canvas.isPressed( 1048576 ) ) {
					final InstallData data = pendingItems.elementAt(secondaryValue);
					GameAppInfo info = install.getAppInfo();
					if(subValue == 0) {
						// The store page gets the app info key's plain value as the game id, or
						// the package name when there is no app info.
						final String storeGameId = info != null ? info.getKey().getPlainValue() : app.getPackageName();
		                Lib.openMarketPage(data.getPackageName(), storeGameId, "bonus");
		            } else if(subValue == 1) {
		            	// A per-item info record is created and added on first use so the receipt
		            	// state can be stored.
		            	InstallDataInfo dataInfo = info.findInfo(data.imageIndex);
		            	if(dataInfo == null) {
		            		dataInfo = new InstallDataInfo( data.imageIndex );
		            		info.addInfo(dataInfo);
		            	}
		            	// A claim only goes ahead when the item is not yet received and its game
		            	// is flagged as installed (set in setupFirst); otherwise update just
		            	// returns true.
		            	if(dataInfo.isReceived() == false ) {
		            		if(data.isFlagged()) {
								ExLong timeReceive = new ExLong( ClockTime.getTime());	//受け取り時刻
		            			dataInfo.expiry.setFrom(timeReceive);
		            			// The bonus is doubled during an active round, so a bonus of 3
		            			// pays 6.
		            			install.bonusTotal.setIntValue(data.isActiveRound() ? data.getBonus() * 2 : data.getBonus() );
		            			install.applyInstall(data, timeReceive);

		            			// System data is saved after applyInstall has recorded the receipt
		            			// and expiry.
		            			close();
		            			AppData.getInstance().saveSystemData();
		            			return true;
		            		}
		            	}
		            }
				} else if ( appData.isSoftKeyPressed( 3 ))  {
					install.setResultCode(1);
					return close();
				}
			}
		} else if(phase == 1) {
			// Phase 1 shows the acquired message; confirm or soft key 3 returns to phase 0.
			if( canvas.isPressed( 1048576 ) ) {
				phase = 0;
				return true;
			} else if ( appData.isSoftKeyPressed( 3 )) {
				phase = 0;
				return true;
			}
		}
		return true;
	}

	@Override
	protected final void setupFirst()
	{
		int limit = 0;
		JarInflater entries = null;
		try {
			// The icon archive comes from record 3 of store 1, and all record stores are closed
			// before it is inflated.
			RecordStore rs = RecordStore.open(1);
			byte[] section = rs.read(3);
			RecordStore.closeAll();
			entries = new JarInflater(section);
		} catch(OutOfMemoryError err) {
			Log.notifyListener();
			Lib.collectMemory();
			byte[] data = Storage.readRecord( false, "safemode.dat");
			entries = new JarInflater(data);
			if(InstallData.defaultImage == null) {
				InstallData.defaultImage = Image.createImage( entries.read("icon.png") );
			}
		}

		InstallBonusData bonusData = install.getBonusData();
		if(bonusData != null) {
			bonusName = bonusData.name;
		} else {
			bonusName = "";
		}

		Vector buckets[] = { new Vector(), new Vector(), new Vector() };
		GameAppInfo info = install.getAppInfo();
		for(int i=0;i<install.installDatas.length;i++) {
			final InstallData data = install.installDatas[i];
			// Every item is reset to mode 1 and has its image released before filtering, including
			// items skipped below.
			data.mode = 1;
			data.releaseImage();
			if(data.hasText() == false) {
				continue;
			}
			// Items for the current game itself, index 999, or not available for this form's index
			// and game are excluded.
			if(data.imageIndex != info.getGameId() && data.imageIndex != 999 && data.isAvailableFor(index, info.getGameId())) {
				data.setFlagged( Lib.isPackageInstalled( data.getPackageName()) );
				data.loadImage(entries);

				// Claimed items go last, installed ones first and uninstalled ones in between;
				// each bucket is sorted by order before the buckets are joined.
				if(info.isReceived(data.imageIndex)) {
					buckets[2].add(data);
				} else if(data.isFlagged()) {
					buckets[0].add(data);
				} else {
					buckets[1].add(data);
				}
			}
		}
		pendingItems = new Vector();
		for(int i=0;i<buckets.length;i++) {
			InstallData.sortByOrder( buckets[i] );
		}

		for(int i=0;i<buckets.length;i++) {
			for(int iter=0;iter<buckets[i].size();iter++) {
				pendingItems.add((InstallData) buckets[i].elementAt(iter));
			}
		}

		// The first installed, unclaimed item becomes the selection, which is index 0 whenever
		// bucket 0 is non-empty; if none exists, secondaryValue keeps its previous value.
		for(int i=limit;i<pendingItems.size();i++) {
			final InstallData data = pendingItems.elementAt(i);
			if(!data.isFlagged() || info.isReceived(data.imageIndex)) {
				continue;
			}
			secondaryValue = i;	//正しい広告の位置へジャンプ
			break;
		}
		
		// Focus starts on the claim button.
		subValue = 1;		//デフォルトフォーカス
		createBackBuffer();

	}
	@Override
	protected final void drawIntro(Graphics g)
	{
		if(ClockTime.getTime() == -1 ) return;

		g.drawImage(getBackBuffer(), 0, 0);
		Lib.centerView(g);
		drawFrame(g, 0,0,240,240, Graphics.argb(35,96,101), Graphics.argb(115,217,230), Graphics.argb(118,201,230), Graphics.argb(64,137,230));


		final InstallData data = pendingItems.elementAt(secondaryValue);

		boolean enabled = install.needsBonus();
		g.setBlend( 1, 96 );
		drawFrame( g,4,2,232,60, Graphics.argb(216,224,255), Graphics.argb(151,188,192), Graphics.argb(70,139,214), Graphics.argb(48,77,172));
		g.resetBlend();
		resourceManager.drawSeb(g, 17, 57, 3);
		resourceManager.drawSeb(g, 222, 57, 4);

		// The header alternates every 60 ticks between the install prompt and the free-trial note.
		if( ((tickCount/60) % 2) == 0) {
			final String s2[] = { "ゲームをインストールして",  translateReplace("<0>をゲット！！",  bonusName) };
			{
				final Font font = g.getFont();
				int oldSize = font.getHeight();
				Lib.setFontSize(g, font,15);
				// The start x centers the whole first line, and its three pieces are then drawn in
				// sequence from there.
				int width = (240 - font.stringWidth(s2[0])) / 2;
				int left = width;
				for(int i=0;i<3;i++) {
					int color = Graphics.argb(255,255,255);
					int outline = Graphics.argb(2,146,177);
					final String label;
					if(i == 0) {
						label = "ゲームを";
					} else if(i == 1) {
						label = "インストール";
						color = Graphics.argb(241,227,114);
						outline = Graphics.argb(109,101,14);
						// the middle word blinks
						if(((tickCount/10) % 2) == 0) {
							left += font.stringWidth(label);
							continue;
						}
					} else if(i == 2) {
						label = "して";
					} else {
						label = "";
					}
					g.setColor(color);
					g.drawStringOutlined(label, left, 12, outline);
					left += font.stringWidth(label);
				}

				for(int i=1;i<s2.length;i++) {
					g.setRgb( 243,165,135);
					// The second header line bobs by one pixel on a 10-tick cycle.
					g.drawStringStyled(s2[i], 120, 12+(i*20) + (((tickCount/10) % 2)), Graphics.argb(125,43,12), 2 );
				}
				Lib.setFontSize(g, font,oldSize);

			}
		} else {
			final String labels[] = {"まずは無料ゲームで試してみてね!", "※Google Play版のみ対応※"};
			g.setRgb(255,255,255);
			for(int i=0;i<labels.length;i++) {
				g.drawString(labels[i],120,18+(i*17),2);
			}

		}
		// The date box is placed at x 48 with width 144 in Japanese, or x 38 with width 164
		// otherwise; its text is centered at tx+tw/2.
		int tx = 0;
		if(Language.isJapanese()) {
			tx = 48;
		} else {
			tx = 38;
		}
		int tw = 100;
		if(Language.isJapanese()) {
			tw = 100+44;
		} else {
			tw = 120+44;
		}
		drawFrame( g,tx,65,tw,29, Graphics.argb(218,228,255), Graphics.argb(178,198,255), Graphics.argb(44,91,172), Graphics.argb(19,52,148));
		final Calendar cal = Calendar.getInstance();
		today.setTime( ClockTime.getTime() );
		cal.setTime(today);
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DAY_OF_MONTH);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		final StringBuilder sb = new StringBuilder();
		// Tab-separated values fill <0>, <1> and <2>: month (Calendar months start at 0, hence
		// +1), day, and 1 or 0 remaining uses from needsBonus.
		sb.append(m).append("\t").append(d).append("\t").append(install.needsBonus() ? 1 : 0);
		g.setRgb(255,255,255);
		g.drawString(translateReplace("<0>月<1>日　本日あと<2>回",sb.toString()), tx+(tw/2),73,2);

		// The store button overlay is highlighted only when a bonus is available and focus is on
		// it.
		drawOverlay( g, enabled && subValue == 0, buildCommand(131072,(byte)0) );

		g.drawImage(data.image, (240 - data.image.getWidth() )/2 ,96);
		// Items with status 0 are set to mode 0 and get an extra badge sprite over the icon.
		if(data.status == 0) {
			data.mode = 0;
			resourceManager.drawSeb(g, 111,88+4, 1);
		}

		g.setRgb(255,255,255);
		g.drawString( Language.translate("ｲﾝｽﾄｰﾙ") + (data.isFlagged() ? Language.translate("済") : Language.translate("する")), 120, 159,2);


		if(enabled) {
			// blinkTick2/12%3 gives an offset of 0 to 2, so the two arrows bob in opposite
			// directions.
			GameView.registerArrow(g, 23, 56 - blinkTick2/12%3, 125, resourceManager.sebs[ 8 ], 3,
				16,TouchOption.create().margin(40,20, 40, 30));
			GameView.registerArrow(g, 23, blinkTick2/12%3 + 56+128-2, 125, resourceManager.sebs[ 8 ], 1,
				18,TouchOption.create().margin(20,40, 40, 30));
		}

		final GameAppInfo info = install.getAppInfo();

		drawFrame( g,4,176,232,60, Graphics.argb(216,224,255), Graphics.argb(151,188,192), Graphics.argb(70,139,214), Graphics.argb(48,77,172));

		g.setRgb(255,255,255);
		{
			// Shows free or paid, the title and a 1-based position, so the third of 7 items reads
			// 3/7.
			final String s3 = ((data.isAvailable() ? Language.translate("無料") : Language.translate("有料"))) + "　" + data.getTitle() + "　" + (secondaryValue+1) + "/" + pendingItems.size();
			g.drawString(s3,120, 176+14,2);
		}
		final String pc;
		{
			String label = bonusName;
			// For claimed items in English, the bonus name is translated and given a capital first
			// letter.
			if(info.isReceived(data.imageIndex)) {
				String section = label;
				if(Language.isEnglish()) {
					label = Language.translate(section);
					// English labels get a capital first letter (an empty name has none).
					if(label.length() > 0) {
						label = label.substring(0,1).toUpperCase( Locale.ENGLISH) + label.substring(1);
					}
				}
				pc = translateReplace("<0> <1>枚 獲得済み", label + "\t" + data.getBonus());
			} else {
				if(data.isFlagged()) {
					pc = translateReplace("<0> <1>枚 うけとる！", label + "\t" + data.getBonus());
				} else {
					pc = translateReplace("<0> <1>枚 がもらえる！", label + "\t" + data.getBonus());
				}
			}
		}
		{
			// The claim button is greyed when the item is already received or its game is not
			// installed.
			final boolean disabled = info.isReceived(data.imageIndex) || data.isFlagged() == false;
			if(subValue == 1) {
				g.setColor( disabled ? Graphics.argb(75,75,75) : Graphics.argb(230,122,103) );
				g.fillRect(39,176+34,163,20);

				if(phase == 0 && !enabled)  {
					resourceManager.drawSeb(g, 202, 176+45,9);
				}
			} else {
				g.setColor( AppData.colorHighlight);
				// tickCount%45*4 sweeps 0 to 176 degrees, so the frame's blend rises from 0 to 96
				// at 90 degrees and falls back.
				int param = (int)(96.0 * Math.sin(Math.toRadians(tickCount % 45 * 4)));
				g.setBlendState(1, param, 255 - param);
				g.drawRectFrame(39,176+34,162,19);
				g.resetBlend();
			}

			g.setColor( disabled ? Graphics.argb(141,141,141) : Graphics.argb(255,248,1) );
			g.drawStringStyled(pc, 120, 176+38, Graphics.argb(3,18,43), 2);
			if(enabled) {
				drawFrame(g,39,176+34,163,20, buildCommand(131073,(byte)0));
			}
			// While a round is active and the item is unclaimed, a marker blinks on a 15-tick
			// cycle, matching the doubled payout.
			if(info.isReceived(data.imageIndex) == false && data.isActiveRound()) {
				if((tickCount/15) % 2 == 0) {
					resourceManager.drawSeb(g, 5, 153, 11);
				}
			}
		}
		// In phase 0 with no bonus left, a "come back tomorrow" panel covers the screen; phase 1
		// shows the amount obtained.
		if(phase == 0) {
			if(enabled == false) {
				drawBackground( g );
				final String s2 = "また明日きてね！";
				drawGlyphs( g, s2, Graphics.argb(255,255,255), -1);
			}
		} else if(phase == 1) {
			drawBackground( g );
			final String s3 = StringUtil.localize("<0> <1>枚 を手に入れた", bonusName + "\t" + data.getBonus() );
			drawGlyphs( g, s3, Graphics.argb(255, 246,0), Graphics.argb(0,0,0) );
		}

		{
			// The back button uses screen coordinates: the translation is saved, zeroed and
			// restored, so on a 480-wide screen dx is 215.
			int tx2 = g.getTranslateX();
			int ty2 = g.getTranslateY();
			g.setTranslate(0,0);
			int dx = screenWidth/2 - 25;
			int dy = screenHeight - 29 - 1;
			drawFrame( g, dx,dy,50,29, Graphics.argb(218,228,255), Graphics.argb(178,198,255), Graphics.argb(44,91,172), Graphics.argb(19,52,148));
			g.setColor( AppData.colorWhite );
			g.drawString("戻る",dx+25, dy+14,34);


			GameView.drawComponent( g, 4, dx, dy, 50, 29, 22, null);
			g.setTranslate(tx2,ty2);
		}
	}

	/**
	 * Draws a centered message panel; a shadow of -1 means plain text, any other value is the
	 * style color. Sound 4 plays on every call, and drawIntro calls this each frame while a panel
	 * shows.
	 */
	private static void drawGlyphs(final Graphics g, final String s1, int color_ ,int shadow)
	{
		drawFrame( g,17,109,206,29, Graphics.argb(218,228,255), Graphics.argb(178,198,255), Graphics.argb(45,92,173), Graphics.argb(19,52,148));
		g.setColor( color_ );
		if(shadow == -1) {
			g.drawString( s1, 120, 109+14, 34 );
		} else {
			g.drawStringStyled(s1, 120, 109+14, shadow, 34 );
		}
		resourceManager.drawSeb(g, 211, 129, 13);
		AppData.getInstance().playSound( 4 );
	}
	@Override
	public final boolean isFinished()
	{
		// Always returns true; for type 0 it also disposes of the shared default icon, so a later
		// out-of-memory fallback in setupFirst creates it again.
		super.isFinished();
		if(this.type == 0 ) {
			if(InstallData.defaultImage != null) {
				InstallData.defaultImage.dispose();
				InstallData.defaultImage = null;
			}
		}
		return true;
	}
	@Override
	public String toString()
	{
		return "PirateTasteForm:" + type;
	}

}
