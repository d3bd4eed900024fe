/*
 * Runs the title screen, which is one 240-pixel-wide column centred in the view. update() sets the
 * sound levels and creates the game data. It then branches on the launch type: it builds the title
 * art, opens an install or Lobi form, or exits. isActive() moves the title through START,
 * PLAY_BEGIN and PLAY, and it advances the tick and introFrame counters that draw() uses for its
 * motion. draw() paints the art that update() built, and isFinished() releases that art. A save
 * load can start from the launch branches or from the PLAY state.
 */
package form;

import android.graphics.Bitmap;
import ext.util.Lib;

import game.GameManager;

import ralrarex.android.form.FormBase;
import ralrarex.android.graph.Graph;
import ralrarex.android.io.RecordStore;
import ralrarex.android.m3d4.util3d.FastMath;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.system.RalrarexClub;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.Language;
import ralrarex.common.cfg.Config;

import lobi.LobiForm;
import lobi.LobiManager;

import main.AppData;

import surface.GameView;

import system.RalrarexService;
import system.form.install.InstallForm;
import system.friend.ui.FriendData;
import system.install.MyInstall;
import system.install.ui.InstallBonusData;

public class TitleForm extends MyFormBase {

	private int tick;
	public boolean exiting;
	
	private int state;
	private int stateFrame;
	
	// 状態ごとのソフトキーラベル番号
	private static final int transitions[][] = { 
		{0, 0},
		{11, 2},
		{0, 0},
	};
	/**
	 * Indexes into transitions, whose rows give the soft-key label numbers for each state.
	 * STATE_LOBI is assigned directly and never passed to changeState.
	 */
	private static final int STATE_START = 0;
	private static final int STATE_PLAY_BEGIN = 1;
	private static final int STATE_PLAY = 2;
	private static final int STATE_LOBI = 3;
	
	/**
	 * Value read and written through property ids whose upper 16 bits are 0x30000.
	 */
	private int property;
	
	public TitleForm() {
		super(1);
	}
		
	private int introFrame;
	
	/**
	 * Looks up the state's pair of label indexes into AppData.labels, sets the soft-key titles,
	 * then stores the state.
	 */
	private void changeState(int dst) {
		int labels [] = transitions[dst];
		if (labels != null) {
			canvas.setTitles(AppData.labels[labels[0]], AppData.labels[labels[1]]);	
		}
		state = dst;
	}
	
	/**
	 * Returns true only when a save slot is set (systemProperty.ints[6] is not -1) and
	 * loadGameData finishes without throwing. The titles are blanked and the canvas refreshed
	 * before the load starts. On failure gameProperty is cleared and a message form is opened.
	 */
	private boolean tryLoad() {
		boolean success = true;
		if (appData.systemProperty.ints[6]!=-1) {
			try {
				canvas.setTitles("", "");
				canvas.refresh();
	
				appData.loadGameData();
			}
			catch (Exception e) {
				appData.gameProperty = null;
				exiting = true;
				formManager.openForm(SubForm.createMessage("ロードに失敗しました"));
				success = false;
			}
		}
		else {
			success = false;
		}
		return success;
	}
	
	@Override
	public final int getProperty(int id, int sub) {
		// Only the upper 16 bits of the id are compared, so 0x30000 and 0x30005 both return
		// property. The masked id is also what goes to the superclass.
		switch (id&0xffff0000) {
			case 0x30000:
				return property;
			default:
				return super.getProperty(id&0xffff0000, sub);
		}
	}
	
	// ______________________________________________________________________________
	//				描画
	// ------------------------------------------------------------------------------
	@Override
	public final void draw(Graphics g) {
		// Centres the 240-wide column: with a 480-wide view the offset is 480/2 - 120 = 120.
		g.setTranslate(gameView.getWidth()/2-240/2, 0);
		g.setClipRect(0, 0, 240, gameView.getHeight());
		
		super.draw(g);	

		if (state!=STATE_LOBI) {
			int viewHeight = gameView.getHeight();
			
			g.drawImage(background, 0, 0);
			
			// Each art layer gets its own offset from Graph.easeInt, driven by tick.
			int trans = Graph.easeInt(-10,0,30, tick,100); 
			appData.fontResources.drawSeb(g, 0+trans, 157, 9);
			appData.fontResources.drawSeb(g, 20+trans, 52, 6);

			trans = Graph.easeInt(10,0,30, tick,100); 
			appData.fontResources.drawSeb(g, 240+trans, 157, 8);
			appData.fontResources.drawSeb(g, 100+trans, -3, 7);
			
			trans = Graph.easeInt(-20,0,30, tick,100); 
			appData.fontResources.drawSeb(g, 10+trans, 157, 3);
			
			trans = Graph.easeInt(-15,0,30, tick,100); 
			appData.fontResources.drawSeb(g, 94+trans, 107, 4);
			
			// The multiply happens before the modulo, so the wave repeats every 90 ticks. baseY
			// swings between 18 and 50, which makes the strip drawn below 52 to 84 pixels tall.
			float sin = (FastMath.sinDeg(4*(tick)%360));
			int baseY = (int) (16*sin+34);
			g.drawImageFrame(appData.fontResources.images[10], 0, 157, 0, 0, 240, 34+baseY);
	
			appData.fontResources.drawFrame(g, 0, (157-5) + (34+baseY), 10, 1);
	
			trans = Graph.easeInt(90,0,30, tick,100); 
			sin = (FastMath.sinDeg(9*(tick)%360));
			// baseY/7 makes this sprite bob by 2 to 7 pixels along with the strip.
			appData.fontResources.drawSeb(g, 190+trans, 189+(int)(baseY/7), 2);
	
			// The title's drop is driven by introFrame, which isActive caps at 40.
			int oy = 15 + Graph.easeInt(-90,0,40, introFrame,100);	
			
			appData.fontResources.drawSeb(g, 0, oy, 1);
			
			// The logo pulses for six ticks in every 40. For example, tick 41 gives 41*72 % 360 =
			// 72 and sin² ≈ 0.905, so the ratio is 104. That makes w = 249 and h = 62, centred at
			// x = -4.
			int enableRatio = 100;
			if (tick%40<=5) {
				float esin = FastMath.sinDeg(tick*36*2 %360);
				enableRatio = AppData.clamp(100+(int)(esin * esin * 1.0f * 5), 0, 120);
			}
			int w = 240*enableRatio/100;  
			int h = 60*enableRatio/100;
			appData.drawSebSprites(g, 120-w/2, oy+(30-h/2), appData.fontResources.sebs[0], 0, w,h);

			// スタートメニューボタン
			Lib.drawTextBox(g, "スタート", 0, 74, viewHeight-225, 93, 20);

			int noticeY = viewHeight-182;
			// Draws the notice panel semi-transparent (alpha 192) over the background.
			g.setBlend(1, 192);
			Lib.drawNestedRects(g, 15, noticeY, 210, 135, Graphics.argb(160, 110, 60), Graphics.argb(255, 250, 230));
			g.resetBlend();
			g.setColor(AppData.colorBrownRed);
			noticeText.paint(g, 20, noticeY);
			
			// アプリ下部ボタン
			Lib.drawTextBox(g, "サイト", 
				1, 
				3, viewHeight-37, 64, 21);
			
			Lib.drawTextBox(g, "もどる", 
				1, 
				176, viewHeight-37, 64, 22);

			// フレンドボタン (onTouch: type 2, 1001)
			Lib.drawNestedRects(g, 88, viewHeight-37, 64, 30, 0xFFFFFFFF, 0xFF0064AA);
			g.setColor(0xFFFFFFFF);
			g.drawString("ﾌﾚﾝﾄﾞ", 120, viewHeight-22, 34);
			GameView.addTouchArea(g, 2, 88, viewHeight-37, 64, 30, 1001, null);
						
			// フェード
			if (fadeAlpha > 0) {
				// Fade overlay, eased in isActive: fading in during START and out during PLAY.
				Lib.drawFramedRect(g, Lib.colorBlack, 0, 240, viewHeight, fadeAlpha);
			}
			
			// A dark panel covers the title while a message, a quit prompt or SpForm is being
			// opened.
			if (exiting) {
				Lib.drawPanelAlpha(g, Lib.colorBlack, 0, 0, 240, viewHeight);
			}
		}

		g.popClip();
		g.setTranslate(0, 0);
	}
	
	// ______________________________________________________________________________
	//				更新処理
	// ------------------------------------------------------------------------------	
	@Override
	public final boolean update() {
		super.update();

		// ソフトキーラベル
		this.setTitles(AppData.labels[11], AppData.labels[2]);
		
		// サウンド
		SoundPlayer sound = SoundPlayer.getInstance();
		// Volume settings are scaled by 51, so a setting of 5 gives 255. A setting of 0 also mutes
		// the channel.
		sound.setVolume(0, appData.systemProperty.ints[3]*51);
		sound.setMuted(0, appData.systemProperty.ints[3]==0);
		sound.setVolume(1, appData.systemProperty.ints[4]*51);
		sound.setMuted(1, appData.systemProperty.ints[4]==0);
		
		canvas.setBuffered(false);
		appData.createGameData();
		
		// 起動元で処理を分岐
		RalrarexClub.getInstance();
		// Launch types 1 and 4 show the title, 2 opens the install flow and 3 opens Lobi. Any
		// other type clears the forms and exits.
		final int clubType = RalrarexClub.detectLaunchType();
		
		GameManager.getInstance().loadData();	
		
		if (clubType==1 || clubType==4) {
			// Resets the counters so the intro animation and the START fade play from the
			// beginning.
			tick = 0;
			stateFrame = 0;
			fadeAlpha = 0;
			changeState(STATE_START);
			
			// Releases any earlier resource set before it is replaced.
			if (appData.fontResources != null) {
				appData.fontResources.release();
			}
			appData.fontResources = new ResourceManager();
			appData.fontResources.load(RecordStore.readRecord(1, 2));
			
			// Pre-renders the static background once, so draw() only has to blit it. backBuffer is
			// kept so isFinished can clear it.
			background = Image.createImage(gameView.getWidth(), gameView.getHeight(), true, Bitmap.Config.ARGB_8888);			
			backBuffer = background.getGraphics();
			Graphics rg = backBuffer;
			Lib.drawSeb(rg, appData.fontResources.sebs[5], gameView.getWidth(), 0);
			// Limits the ground layer to the area below y=157, drawn up from the bottom edge.
			rg.setClipRect(0, 157, gameView.getWidth(), gameView.getHeight()-157);
			
			appData.fontResources.drawSeb(rg, 0, gameView.getHeight(), 11);
			rg.resetClip();
			
			Font f = new Font();
			f.setSize(9);
			noticeText = new TextLayout();
			// The text width follows the screen: a 480-wide screen gives 120 + 190 = 310.
			noticeText.setSize(
				(Canvas.getScreenWidth()-240)/2+200-10, 
				135);
			noticeText.setFont(f);
			noticeText.setAlign(34);
			noticeText.setLineSpacing(4);
			noticeText.setColor(AppData.colorBrownRed);
			noticeText.setText("※ボーナスの受け取り方※<br>"+
				"このアプリを終了し、遊んでたゲームを<br>"+
				"再開し「コイン」や「チケット」などの<br>"+
				"ボーナス画面からGETしよう。<br><br>"+
				"※注意※<br>"+
				"このアプリを消すと<br>"+
				"\uff72\uff9d\uff7d\uff84\uff70\uff99\uff8e\uff9e\uff70\uff85\uff7dが受け取れません。<br>"
			);		
			noticeText.finish();
			
			GameManager manager = GameManager.getInstance();
			// Only launch type 4 on a supported GameManager loads the save and handles the intent.
			// Boot type 2 opens the game form only if the load left gameProperty set.
			if (GameManager.isSupported() && clubType==4) {
				tryLoad();
				manager.handleIntent(app.getIntent());
				if (manager.getBootType()==1) {
					manager.playTodayGame();
				}
				else if (manager.getBootType()==2 && appData.gameProperty!=null) {
					formManager.changeForm(appData.gameForm); 
				}
			}
		}
		else if (clubType==2) {
			boolean needsInstall = false;

			MyInstall install = MyInstall.getInstance();
			InstallBonusData bonusInfo = install.getBonusData();			
			boolean cameFromBanner = install.isRewardReady();
			
			try {
				RalrarexService service = RalrarexService.getInstance();
				// Service flag 16 records that the install form with a child has already been
				// shown. The first time, that variant is used and the flag is saved, and a failed
				// save is ignored.
				if (!service.hasFlag(16)) {
					needsInstall = true;
				}
				
				InstallForm form;
				if (!needsInstall) {
					form = InstallForm.create(bonusInfo.type.getIntValue(), 
						cameFromBanner?2:0);
				}
				else {
					form = InstallForm.createWithChild(bonusInfo.type.getIntValue(), 
						cameFromBanner?2:0);
								
					service.setFlag(16);
					try {
						service.save();
					}
					catch (Exception e) {}
				}
				formManager.changeForm(form);
			} 
			catch (Exception e) {
				// Any failure while building the install form clears all forms.
				formManager.clearForms();
			}
			
			tryLoad();
		}
		else if (clubType==3) {
			// Set directly rather than through changeState; in this state draw() paints none of
			// the title art.
			this.state = STATE_LOBI;
			
			boolean needsInstall = false;
			
			RalrarexService service = RalrarexService.getInstance();
			// Flag 32 works like flag 16: the first launch shows LobiForm and records the flag,
			// and later launches open Lobi directly.
			if (!service.hasFlag(32)) {
				needsInstall = true;
			}
			
			if (needsInstall) {
				formManager.openForm(new LobiForm((byte) 0));
								
				service.setFlag(32);
				try {
					service.save();
				}
				catch (Exception e) {}
			}
			else {
				LobiManager.getInstance().openLobi(true);
			}
			
			tryLoad();
		}
		else {
			formManager.clearForms();
			app.exit();
		}
		
		return true;
	}

	/**
	 * Time of the current press on key 21, where 0 means no press is being timed.
	 */
	private long touchDownTime = 0;
	@Override
	public final boolean onTouch(TouchEvent event) {
		TouchComponent component = event.component;
		int type = component.type; 
		int touchType = event.action;

		if (type==2) {
			// Friend button registered in draw(): on touch action 5 it switches to the player's
			// own friend form. For this button the method returns false, unlike every other path.
			if (component.keyCode == 1001) {
				if (touchType==5) {
					FriendData info = FriendData.currentInstance();
					switchTo(info.createFriendForm(info.getSelf()));
					FormManager.getInstance().refresh();
				}
				return false;
			}
		}
		else if (type==4) {
			if ((component.keyCode&0xffff) == 21) {
				if (touchType == 5) {					
					// Forwards the press as key bit 21 (1 << 21 = 2097152).
					canvas.keyClicked(1 << (component.keyCode & 0xffff));
				}
				
				FormManager manager = FormManager.getInstance();
				FormBase top = manager.getCurrentForm();
				
				// 5秒押しっぱなしでSpFormを開く
				if (touchType==0) {
					touchDownTime = System.currentTimeMillis(); 
				}
				
				// Opens SpForm after a hold of more than 5000 ms, and only when a priority-1 form
				// is on top. That form is cast to TitleForm. Resetting touchDownTime makes it fire
				// once per press.
				if (touchType==13
					&& touchDownTime > 0
					&& gameView.isPressed(type)
					&& top.getPriority()==1
					&& System.currentTimeMillis() - touchDownTime > 5000) {
					touchDownTime = 0;
					
					((TitleForm)top).exiting = true;
					manager.openForm(new SpForm());
				}
				
				// Actions 10 and 6 end the press and cancel the hold timer.
				if (touchType==10 || touchType==6) {
					touchDownTime = 0;
				}
			}
			return true;
		}
		return true;
	}
	
	@Override
	public final void setProperty(int id, int value) {
		// Uses the same masked id as getProperty.
		switch (id&0xffff0000) {
			case 0x30000:
				this.property = value;
				break;
			default:
				super.setProperty(id&0xffff0000, value);		
		}		
	}

	/**
	 * Built in update(), drawn in draw() and released in isFinished().
	 */
	private TextLayout noticeText;
	private int fadeAlpha;
	private Image background;	
	private Graphics backBuffer;
	
	@Override
	public final boolean isActive() {
		super.isActive();
	    // Cleared on every call, so draw() dims only on frames where a step below sets it again.
	    this.exiting = false;
				
		// A returning sub form is checked once and then dropped. The 99 marker set on the quit
		// prompt, together with resultCode 0, clears every form.
		if (subForm != null) {
			if (subForm.lastSelection == 99 && subForm.resultCode == 0) {
				// the answer is taken: this form outlives the launch, and the next one starts anew
				subForm = null;
				return formManager.clearForms();
			}
			subForm = null;
		}
		
		if (state==STATE_START) {
			// START fades in over stateFrame and moves to PLAY_BEGIN once stateFrame passes 5. In
			// Japanese, a random value of 50 or less first switches to a sub form.
			fadeAlpha = Graph.easeInt(255, 0, 5, stateFrame, 80);
			stateFrame++;
			
			if (stateFrame>5) {
				stateFrame = 0;

				if (Language.isJapanese()) {
					int rand = Lib.randomInt(100);
					if (rand<= 50) {
						switchTo(SubForm.createWithParent(this));
					}
				}
				changeState(STATE_PLAY_BEGIN);
			}
		}
		else if (state==STATE_PLAY_BEGIN) {
			// Bit 20 (1048576) starts play, soft key 11 opens the portal and soft key 2 asks to
			// quit.
			if (canvas.isPressed(1048576)) {
				stateFrame = 0;
				changeState(STATE_PLAY);
			}
			else if (appData.isSoftKeyPressed(11)) {
				Canvas.openUrl(Config.portalUrl);
			}
			else if (appData.isSoftKeyPressed(2)) {
				exiting = true;
				subForm = SubForm.createChoiceForm("ゲームを終了します", "はい\tいいえ");
				subForm.lastSelection = 99;
				return switchTo(subForm);
			}
		}
		else if (state==STATE_PLAY) {
			// PLAY fades to black. It then opens the game form if the load succeeds or no slot is
			// set; otherwise it returns to PLAY_BEGIN without changeState, so the labels are left
			// unchanged.
			fadeAlpha = Graph.easeInt(0, 255, 5, stateFrame, 80);
			stateFrame++;
			
			// stateFrame is not reset here, so each later frame in this state reloads and changes
			// form again. A slot that fails to load leaves its message over the title, which waits
			// for start again.
			if (stateFrame>5) {
				if (tryLoad() || appData.systemProperty.ints[6]==-1) {
					formManager.changeForm(appData.gameForm);
				}
				else {
					fadeAlpha = 0;
					state = STATE_PLAY_BEGIN;
				}
			}
		}
		
		// The modulo wraps tick to 0 when it reaches Integer.MAX_VALUE, so the counter never
		// overflows.
		tick = (tick+1)%Integer.MAX_VALUE;
		introFrame++;
		// Capped at 40, the length of the title drop's ease, so it stays at its final position.
		if (introFrame > 40) {
			introFrame = 40;
		}
		
		return true;
	}
	
	@Override
	public final boolean isVisible() {
		return true;
	}
	
	@Override
	public final boolean isFinished() {
		super.isFinished();
		
		// Each resource is nulled after release, so a second call skips it.
		if (appData.fontResources!=null) {
			appData.fontResources.release();
			appData.fontResources = null;
		}
		
		if (backBuffer!=null) {
			backBuffer.clearCanvas();
			backBuffer = null;
		}
		
		if (background!=null) {
			background.dispose();
			background = null;
		}
		return true;
	}
}
