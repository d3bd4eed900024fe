/*
 * Runs one overlay screen whose behaviour is chosen by formType. The kinds are paged talk text
 * (0), a message box with choices (1), a one-frame notice that saves system data and closes (7), a
 * web view (8), a paged install list (9), a diary viewer (10), a multi-level quiz ending in a
 * recommended install (11) and a single recommendation card (12); type 6 only counts down and
 * closes. Static factories fill in type-specific fields before the form runs. update() builds that
 * type's images, lists and layouts. isActive() advances input and animation each frame, and draw()
 * paints from the same fields. Touch results come back through setProperty keyed by the upper 16
 * bits, and isFinished() releases the web box and loaded images.
 */
package form;

import android.graphics.Bitmap;
import data.DataManager;
import data.DiaryData;
import data.RelationData;
import data.TalkData;

import ext.util.Lib;
import ext.util.ScrollList;

import game.GameManager;

import java.util.Date;
import java.util.Vector;

import ralrarex.android.form.FormBase;
import ralrarex.android.graph.Graph;
import ralrarex.android.io.RecordStore;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.system.RalrarexClub;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Seb;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.FastVector;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Language;
import ralrarex.android.util.Log;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StringUtil;

import lobi.LobiForm;

import main.AppData;
import main.WebBox;

import surface.GameView;

import system.form.install.InstallForm;
import system.install.MyInstall;
import system.install.ui.InstallData;

public class SubForm extends MyFormBase implements Runnable
{
	/**
	 * One row per formType, 0 to 12. Columns 0 and 1 index AppData.labels for the titles set in
	 * update, and isWide returns true when column 3 is 1, which here is only the row for type 2.
	 */
	private static final int[][] formLayouts = new int[][] {
			{0, 0, 13, 0},
			{0, 3, 13, 0},
			{11, 3, 3, 1},
			{0, 3, 13, 0},
			{27, 3, 13, 0},
			{0, 3, 13, 0},
			{0, 0, 13, 0},
			{0, 0, 13, 0},
			{0, 3, 13, 0},
			{0, 3, 13, 0},
			{0, 3, 13, 0},
			{0, 3, 13, 0},
			{0, 0, 13, 0},};
	/**
	 * Static, so the diary picked at random by the first type 10 form is reused by every later
	 * one. It selects the diary, the asset file diaryIndex / 4, and the five pictures from
	 * diaryIndex * 5 onward.
	 */
	protected static int diaryIndex = -1;
	/**
	 * Maps drawIcon's kind to an entry of imageResources.images; for example, kind 2 draws image
	 * 16.
	 */
	private static final int[] iconIndices = new int[] {21, 0, 16, 0, 17, 18, 19, 20};
	public int formType;
	public int cursor;
	/**
	 * State of the type 11 quiz, from 0 to 14. isActive moves it forward and drawScreen picks its
	 * layout from it.
	 */
	public int state;
	protected String messageText;
	protected int selection;

	/**
	 * Talk pages for type 0; textIndex walks through them and the form closes after the last one.
	 */
	public String[] pages;

	public int pageIndex;
	protected int pageCount;

	protected Image background;
	protected Graphics backgroundGraphics;

	protected DataManager dataManager;

	public boolean fadeOut;
	public boolean fadeIn;
	protected boolean showExtra;

	/**
	 * Eased from 50 to 100 in type 1. It scales the dialog image, and choices only draw and accept
	 * confirmation once it reaches 100.
	 */
	protected int fadeProgress;

	protected Date openedAt;
	public boolean running;
	protected boolean started;
	public boolean redrawPending;

	protected InstallData selectedInstall;
	public int selectionIndex;
	protected WebBox webBox;
	protected String url;
	private SecureString secureKey;
	protected DiaryData diary;
	protected int offsetX;
	protected int tickCount;

	protected int offsetY;
	protected boolean leftPressed;
	protected boolean rightPressed;
	protected RelationData selectedRelation;
	protected InstallData currentInstall;

	protected Image visualImage;
	/**
	 * Sub-step of quiz state 14: 0 waits, 1 and 2 show the two text bubbles, and 3 shows the
	 * loaded install with its retry button.
	 */
	protected int revealPhase;
	public long lastTouchTime;
	public int focusIndex;
	protected int slideX;
	protected int scrollY;
	protected int frameTick;
	/**
	 * Frames spent in the current quiz state or reveal phase. Each transition sets it back to 0.
	 */
	protected int stepCounter;
	protected String caption;

	private int animTick;
	private TextLayout textLayout;
	private int textIndex;
	private int menuState;
	private int pendingCommand;
	protected String[] choices;
	public int resultCode2;
	/**
	 * Shared by several types: the countdown for type 6, the installed count shown by type 9, and
	 * the result panel's x offset in quiz states 11 to 13.
	 */
	public int panelOffset;
	/**
	 * Quiz list depth: 0 on the intro screen, 1 on the top-level list, and one more for each
	 * chosen level.
	 */
	public int depth;
	/**
	 * Row id of the relation chosen most recently, or -1 at the top level. State 9 uses it as an
	 * index into dataManager.relations.
	 */
	public int relationIndex;
	public FastVector items;
	public int lastSelection = -1;
	public boolean enabled = true;
	public int pendingDelay = 1;
	private int characterIndex;
	private String speakerName;
	public int speechTimer = 1;
	protected boolean touchActive = false;
	/**
	 * Up to five recent drag points, newest first, filled by onTouch.
	 */
	protected Vector<int[]> touchPoints = new Vector<int[]>();
	protected float dragStartY = 0;
	protected float velocity = 0;
	/**
	 * While positive, draw paints the form below first and isActive ticks the form stack once per
	 * frame until it reaches 0.
	 */
	public int popCount;
	private Image[] pictures;
	public boolean chosen;
	/**
	 * Starts true, so draw paints nothing until the first isActive call clears it.
	 */
	public boolean hidden = true;
	protected ScrollList scrollList;

	protected int subIndex;
	public boolean initialized = false;
	protected int scrollPos;
	protected int screenWidth;
	protected int screenHeight;

	/**
	 * Both constructors pass 4 to the base and call initData, so dataManager and openedAt are set
	 * before any factory fills in fields.
	 */
	public SubForm(int formType)
	{
		super(4);
		this.formType = formType;
		this.cursor = 0;
		this.hidden = true;
		this.initialized = false;
		this.initData();
	}

	/**
	 * Leaves formType at 0, the talk type.
	 */
	public SubForm()
	{
		super(4);
		this.hidden = true;
		this.initialized = false;
		this.initData();
	}

	/**
	 * Text is split on tabs and each piece becomes a talk page. characterIndex and speakerName are
	 * set again after createFromArgs, so the index passed here wins over TalkData.characterIndex.
	 */
	public final static SubForm createTalkForm(int characterIndex, String text, String argument)
	{
		TalkData data = new TalkData();
		data.lines = StringUtil.splitTrimmed(text, "\t");

		// Type 0 in the first argument makes createFromArgs take its lines from data; the third
		// argument is handed to StringUtil.localize.
		SubForm form = SubForm.createFromArgs(new Object[] {new Integer(0), data, argument});
		form.characterIndex = characterIndex;
		form.speakerName = TalkData.names[characterIndex];
		return form;
	}

	/**
	 * The card draws its right-hand label from parentForm's priority, so parentForm must be set
	 * before the first draw.
	 */
	public static SubForm createWithParent(MyFormBase parent)
	{
		SubForm form = new SubForm(12);
		form.parentForm = parent;
		return form;
	}

	/**
	 * Builds a type 1 box. text holds tab-separated choices, and resultIndex sets both the
	 * highlighted choice and resultCode before anything is picked. For example, "A\tB" with
	 * resultIndex 1 gives two choices with the second highlighted.
	 */
	private static SubForm createTextForm(String title, String text, int resultIndex, String caption)
	{
		SubForm form = SubForm.createWithType(1);
		form.slideX = 0;
		form.scrollY = 0;
		form.cursor = resultIndex;
		form.messageText = title;
		// An empty choice list becomes one fixed choice, so choices is never empty and the cursor
		// arithmetic in isActive never divides by zero.
		if (text.length() == 0)
		{
			text = "\u4e86\u89e3";
		}
		form.choices = StringUtil.splitTrimmed(text, "\t");
		form.caption = caption;
		form.resultCode = resultIndex;
		form.chosen = false;
		return form;
	}

	/**
	 * Expects args as {Integer type, TalkData, optional localize argument}. With no args it only
	 * notifies the log listener and returns null.
	 */
	private static SubForm createFromArgs(Object[] args)
	{
		SubForm result = null;
		if (args.length == 0)
		{
			Log.notifyListener();
		}
		else
		{
			AppData.getInstance();
			int type = ((Integer) args[0]).intValue();
			String[] lines;
			if (type == 0)
			{
				lines = ((TalkData) args[1]).lines;
			}
			else
			{
				lines = null;
			}
			String joined = "";
			// The lines are joined with a trailing tab each and split again below, so the
			// localized text keeps its page breaks.
			for (int i = 0; i < lines.length; i++)
			{
				joined += lines[i] + "\t";
			}

			String message = args.length > 2 ? StringUtil.localize(joined, (String) args[2]) : joined;
			result = SubForm.createWithType(0);
			// Empty pieces are dropped by splitNonEmpty, and the first remaining page is loaded
			// into a 172 by 60 layout.
			result.pages = StringUtil.splitNonEmpty(message, "\t");
			result.textIndex = 0;
			result.textLayout = new TextLayout();
			result.textLayout.setSize(172.0F, 60.0F);
			result.textLayout.setDefaultSpeed();
			result.textLayout.setColor(AppData.colorDarkGray);
			result.textLayout.setLineSpacing(4);
			result.textLayout.setText(result.pages[result.textIndex]);
			if (type == 0)
			{
				int talkIndex = ((TalkData) args[1]).characterIndex;
				result.characterIndex = talkIndex;
				result.speakerName = TalkData.names[talkIndex];
			}
		}

		return result;
	}

	/**
	 * direction 1 draws with seb 18 and any other value uses seb 17; index is passed on as the
	 * frame.
	 */
	public static void drawIcon(Graphics g, int x, int y, int kind, int index, int direction)
	{
		AppData app = AppData.getInstance();
		Image resource = app.imageResources.images[iconIndices[kind]];
		int sebIndex = direction == 1 ? 18 : 17;
		AppData.drawSebWithImage(g, x, y, app.imageResources.sebs[sebIndex], resource, index);
	}

	/**
	 * anchorX is measured from x and places the bubble's tail on the bottom edge. For example,
	 * drawScreen passes 185 for a 226-wide box.
	 */
	private void drawTextBox(Graphics g, String message, int x, int y, int width, int height, int anchorX)
	{
		g.setBlend(1, 192);
		// The 192 blend makes only the box and tail translucent; it is reset before the text so
		// the text stays opaque.
		Lib.drawNestedRects(g, x, y, width, height, Graphics.argb(160, 110, 60), Graphics.argb(255, 250, 230));
		this.appData.imageResources.drawFrame(g, x + anchorX, y + height, 20, 5);
		g.resetBlend();
		g.setColor(AppData.colorBrownRed);
		Lib.drawText(g, message, x, y, width, height, 13);
	}

	public static SubForm createWithType(int t)
	{
		return new SubForm(t);
	}

	/**
	 * One default choice, so resultCode stays 0 whichever way the box is closed.
	 */
	public static SubForm createMessage(String text)
	{
		return SubForm.createTextForm(text, "", 0, "\u30e1\u30c3\u30bb\u30fc\u30b8");
	}

	public static SubForm createMessageWithText(String text, String label)
	{
		return SubForm.createTextForm(text, label, 0, "\u30e1\u30c3\u30bb\u30fc\u30b8");
	}

	/**
	 * The picture for pageIndex is drawn once and then again as 5 by 5 cells, 40 columns by 26
	 * rows, over a 200 by 130 area. pictures has five entries, so pageCount must be at most 5.
	 */
	private void drawDiaryPage(Graphics g)
	{
		// The panel is centred on the area above the 81-pixel bottom strip; for example, a height
		// of 481 gives (400 / 2) - 146 = 54.
		int panelY = (screenHeight - 81) / 2 - 146;
		this.appData.iconResources.drawSeb(g, 12.0F, panelY, 0);
		Image source = pictures[pageIndex];
		g.drawImageFrame(source, 18.0F, panelY + 17, 0, 0, 200, 130);
		int sx = Graph.easeInt(0, 200, 20, stepCounter + 1, 80);
		int size = 5;
		int cols = 200 / size;
		int rows = 130 / size;
		// redraw the picture as jittering 5x5 cells
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				sx = col * size;
				int sy = row * size;
				// About half the cells get a jitter of 1 and are offset randomly within plus or
				// minus 1 pixel on each axis; the rest stay in place.
				int jitter = Lib.randomInt(2) == 0 ? 1 : 0;
				g.drawImageFrame(source, sx + 18 + Lib.randomRange(-jitter, jitter), Lib.randomRange(-jitter, jitter) + (panelY + 17 + sy), sx, sy, size, size);
			}
		}

		offsetY = sx;
		g.setColor(AppData.colorCharcoalGray);
		g.drawString(diary.title, 49.0F, panelY + 155, 4);
		g.drawString(diary.body, 90.0F, panelY + 155, 4);
		g.drawString((pageIndex + 1) + "/" + pageCount, 195.0F, panelY + 155, 4);
		TextLayout bodyText = textLayout;
		float tx = 26.0F;
		float ty = panelY + 174;
		bodyText.paint(g, tx, ty);
		// Each arrow appears only when there is a page in its direction and bobs by frameTick % 20
		// / 5, which is 0 to 3 pixels.
		if (pageIndex > 0)
		{
			int bounce = screenWidth / 2 - 110 - frameTick % 20 / 5 + 10;
			GameView.registerArrow(g, 23, bounce, (screenHeight - 81) / 2, this.appData.imageResources.sebs[8], 3, 16, TouchOption.create(1).margin(120, 120, 120, 120));
		}
		if (pageIndex < pageCount - 1)
		{
			int bounce = frameTick % 20 / 5 + (screenWidth / 2 + 110);
			GameView.registerArrow(g, 23, bounce, (screenHeight - 81) / 2, this.appData.imageResources.sebs[8], 1, 18, TouchOption.create(1).margin(120, 120, 120, 120));
		}
	}

	public static Object[] emptyArgs()
	{
		if (Language.isJapanese())
		{
		}
		return null;
	}

	public static SubForm createPlainMessage(String text)
	{
		return SubForm.createTextForm(text, "", 0, "\u30e1\u30c3\u30bb\u30fc\u30b8");
	}

	/**
	 * resultIndex 1 starts the cursor on the second choice, and a soft-key cancel also returns 1
	 * when there is more than one choice.
	 */
	public static SubForm createChoiceForm(String text, String joinedChoices)
	{
		return SubForm.createTextForm(text, joinedChoices, 1, "\u30e1\u30c3\u30bb\u30fc\u30b8");
	}

	/**
	 * Paints the type 11 quiz according to state. States 0, 1 and 10 show the intro; 2 to 5, 7 and
	 * 8 show the scrolling relation list; 11 to 13 show the sliding result panel; 14 shows the
	 * reveal.
	 */
	private void drawScreen(Graphics g)
	{
		int savedX = g.getTranslateX();
		int savedY = g.getTranslateY();
		// The header is drawn with its own translate, centred on the real view width, and the
		// caller's translate is restored before the rest is drawn.
		g.setTranslate(this.gameView.getWidth() / 2 - this.screenWidth / 2, 0);
		int header = 240;
		Lib.drawSeb(g, this.appData.buttonResources.sebs[8], header, 0);
		g.setTranslate(savedX, savedY);
		int center = this.screenWidth / 2;
		if (this.state == 0 || this.state == 1 || this.state == 10)
		{
			this.appData.buttonResources.drawCentered(g, center, 0.0F, 7, 2);
			Font font = g.getFont();
			int savedSize = font.getHeight();
			Lib.setFontSize(g, font, 14);
			g.setRgb(54, 126, 75);
			g.drawString("\u304a\u3059\u3059\u3081\u30b2\u30fc\u30e0\u7d39\u4ecb", center, 38.0F, 34);
			Lib.setFontSize(g, font, savedSize);
			Lib.drawTextBox(g, "\u8a3a\u65ad\u30b9\u30bf\u30fc\u30c8", 0, this.screenWidth / 2 - 49, 130, 98, 20);
			Lib.drawTextBox(g, "\uff76\uff72\uff9b\uff8a\uff9f\uff70\uff78\u3078\u884c\u304f", 0, this.screenWidth / 2 - 49, 172, 98, 2);
			String message = "\u30ad\u30df\u306b\u3074\u3063\u305f\u308a\u306e\n\u30b2\u30fc\u30e0\u304c\u304d\u3063\u3068\u307f\u3064\u304b\u308b!?";
			this.drawTextBox(g, message, this.screenWidth / 2 - 113, 73, 226, 56, 185);
			int iconX = this.screenWidth / 2 - 116;
			this.appData.buttonResources.drawSeb(g, iconX + 209, 212.0F, 6);
			g.drawImage(visualImage, iconX, 210.0F);
			GameView.addTouchArea(g, 4, iconX, 210, 232, 80, 1, null);
		}
		else if (this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5 || this.state == 7 || this.state == 8)
		{
			this.scrollList.addDragArea(g, 18, 10, 210);
			int listTop = 10;
			ScrollList.setClipRect(g, 18, listTop, 215, this.scrollList.getVisibleRows() * 70);
			for (int i = 0; i < this.items.size(); i++)
			{
				// Rows are 70 pixels apart and move with the list's scroll offset. For example,
				// row 2 with a scroll of -50 is drawn at 140 + 10 - 50 = 100.
				int rowY = i * 70 + listTop + this.scrollList.getScrollPixels();
				RelationData row = (RelationData) this.items.elementAt(i);
				int frame = 0;
				// The chosen row is highlighted only during state 4, the short pause after a pick,
				// and state 5, the slide-out that follows.
				if ((this.state == 4 || this.state == 5) && i == this.cursor)
				{
					frame = 1;
				}
				this.appData.buttonResources.drawFrame(g, 18.0F, rowY, 5, frame);
				Font font = g.getFont();
				int savedSize = font.getHeight();
				Lib.setFontSize(g, font, 16);
				g.setColor(AppData.colorWhite);
				g.drawString(row.label, 93.0F, rowY + 35 - 6, 34);
				Lib.setFontSize(g, font, savedSize);
				// iconIndex indexes a 6-column grid of 40 by 40 icons; -1 means no icon. For
				// example, 8 is column 2, row 1, so the source is at (80, 40).
				if (row.iconIndex != -1)
				{
					int iconX = row.iconIndex % 6 * 40;
					int iconY = row.iconIndex / 6 * 40;
					g.drawImageFrame(this.appData.buttonResources.images[5], 154.0F, rowY + 20 - 20, iconX, iconY, 40, 40);
				}
				if (this.state == 3)
				{
					this.appData.buttonResources.drawSeb(g, 203.0F, rowY + 35 - 6, 4);
				}
				this.scrollList.addRowArea(g, rowY, i);
			}

			ScrollList.popClip(g);
			int panelTop = this.screenHeight - 81;
			if (this.state == 2 || this.state == 3 || this.state == 7)
			{
				// State 3 caps stepCounter at 40, so the question bubble and marker show for the
				// first 40 frames of a list and then stay hidden.
				if (this.stepCounter < 40)
				{
					if (this.state == 3)
					{
						String text = this.depth == 1 ? "\u3069\u3093\u306a\u30b2\u30fc\u30e0\u306b\u8208\u5473\u304c\u3042\u308b\uff1f" : "\u3069\u3093\u306a\u5185\u5bb9\u304c\u3044\u3044\u304b\u306a\uff1f";
						this.drawTextBox(g, text, this.screenWidth / 2 - 112, panelTop - 96, 225, 52, 156);
					}
					this.appData.buttonResources.drawSeb(g, 207.0F, panelTop + 20, 6);
				}
			}
		}
		else if (this.state == 11 || this.state == 12 || this.state == 13)
		{
			int panelTop = this.screenHeight - 81;
			if (this.state == 13)
			{
				this.drawBottomBar(g);
			}
			// panelTop + slide always works out to 354, so the panel's y does not depend on screen
			// height and only panelOffset moves it.
			int slide = 354 - panelTop;
			AppData.drawSebSprites(g, this.panelOffset, panelTop + slide, this.appData.panelResources.sebs[1], 0, 240, panelTop);
		}
		else if (this.state == 14)
		{
			int panelTop = this.screenHeight - 81;
			this.drawBottomBar(g);
			String text;
			if (this.revealPhase == 1)
			{
				text = "\u3042\u306a\u305f\u306b\u30d4\u30c3\u30bf\u30ea\u306a\u306e\u306f\u30fb\u30fb\u30fb";
				this.drawTextBox(g, text, this.screenWidth / 2 - 94, panelTop - 247, 188, 72, 94);
			}
			else if (this.revealPhase == 2)
			{
				text = "\u3053\u3061\u3089\uff01";
				this.drawTextBox(g, text, this.screenWidth / 2 - 94, panelTop - 247, 188, 72, 94);
			}
			else if (this.revealPhase == 3)
			{
				int boxX = this.screenWidth;
				int boxY = this.screenHeight - 81;
				// The reveal card sits at 11% of the area above the bottom strip; for example, a
				// height of 481 gives 400 * 11 / 100 = 44.
				Lib.drawFramedRect(g, Graphics.argb(0, 100, 170), boxY * 11 / 100, boxX, 152, 192);
				g.setColor(AppData.colorWhite);
				g.drawString(this.selectedInstall.getTitle(), boxX / 2 + 0, boxY * 11 / 100 + 24, 34);
				g.drawImage(this.selectedInstall.image, 7.0F, boxY * 11 / 100 + 47);
				GameView.addTouchArea(g, 4, 7, boxY * 11 / 100 + 47, 190, 57, 1, null);
				g.drawString(this.selectedInstall.aliases[0], 81.0F, boxY * 11 / 100 + 63);
				g.drawString(this.selectedInstall.aliases[1], 81.0F, boxY * 11 / 100 + 63 + 20);
				g.drawString("\u3053\u306e\u30b2\u30fc\u30e0\u3067\u904a\u3093\u3067\u307f\u3088\u3046\uff01", boxX / 2 + 0, boxY * 11 / 100 + 125, 34);
				Lib.drawTextBox(g, "\u3082\u3046\u4e00\u5ea6", 2, this.screenWidth / 2 - 30, panelTop - 30, 60, 20);
			}
		}
	}

	/**
	 * With secureKey null, update loads the URL with loadUrl rather than postUrl.
	 */
	public static SubForm createWebForm(String url)
	{
		SubForm form = new SubForm(8);
		form.url = url;
		form.secureKey = null;
		return form;
	}

	private void drawBottomBar(Graphics g)
	{
		int bottomY = this.screenHeight - 81;
		Lib.drawFramedRect(g, Lib.shadeColor, 0, this.screenWidth, bottomY, 192);
		this.appData.panelResources.drawSeb(g, this.screenWidth / 2, bottomY - 52, 2);
		// The tab uses frame 0 until the install card appears in reveal phase 3, and frame 1 after
		// that.
		int tabFrame = this.revealPhase < 3 ? 0 : 1;
		this.appData.panelResources.drawFrame(g, this.screenWidth / 2, bottomY - 37, 0, tabFrame);
		this.appData.panelResources.drawSeb(g, 5.0F, bottomY - 17, 3);
	}

	private void initData()
	{
		this.dataManager = DataManager.getInstance();
		this.openedAt = new Date();
	}

	/**
	 * Type 7 calls this on every frame. The first call only moves state from 0 to 1, so the notice
	 * is drawn for one frame; the next call saves system data and closes, and its result is
	 * close()'s result.
	 */
	private boolean reload()
	{
		boolean result = true;
		if (this.state == 0)
		{
			Log.notifyListener();
			this.state = 1;
		}
		else
		{
			try
			{
				this.appData.saveSystemData();
			}
			catch (Throwable exception)
			{
				// A failed save puts an error message box in front, and the notice still closes
				// afterwards.
				SubForm errorForm = SubForm.createPlainMessage("\u30bb\u30fc\u30d6\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
				this.switchTo(errorForm);
			}

			Log.notifyListener();
			result = this.close();
		}

		return result;
	}

	/**
	 * Resets the quiz to its intro: state, depth and relation choice go back to their start
	 * values, a new ScrollList replaces the old one, and the previous reveal image is freed. It
	 * then draws a random install for the intro picture.
	 */
	private void chooseRandomInstall()
	{
		this.stepCounter = 0;
		this.state = 0;
		this.revealPhase = 0;
		this.selectedRelation = null;
		this.depth = 0;
		this.relationIndex = -1;
		this.scrollList = new ScrollList(1, 6, 0, 0, 70, 0);
		if (this.selectedInstall != null)
		{
			if (this.selectedInstall.image != null)
			{
				this.selectedInstall.image.dispose();
				this.selectedInstall.image = null;
			}
			this.selectedInstall = null;
		}

		MyInstall install = MyInstall.getInstance();
		InstallData[] installs = install.installDatas;
		int count = installs.length;
		this.currentInstall = null;
		// Rejection sampling: installs with imageIndex 999 or an empty first name are drawn again,
		// so at least one install must qualify for the loop to end.
		while (this.currentInstall == null)
		{
			this.currentInstall = installs[Lib.randomInt(count)];
			if (this.currentInstall.imageIndex == 999)
			{
				this.currentInstall = null;
			}
			else if (this.currentInstall.names[0] == null || this.currentInstall.names[0].length() <= 0 || this.currentInstall.names[0] == "")
			{
				Log.notifyListener();
				this.currentInstall = null;
			}
		}

		Lib.collectMemory();
		// Record 8 of store 1 is read as a jar, and the picture is the entry vis_g followed by the
		// install's imageIndex and .png.
		byte[] bytes = RecordStore.open(1).read(8);
		RecordStore.closeAll();
		JarInflater jar = new JarInflater(bytes);
		if (this.visualImage != null)
		{
			this.visualImage.dispose();
			this.visualImage = null;
		}

		this.visualImage = Image.createImage(jar.read("vis_g" + this.currentInstall.imageIndex + ".png"));
	}

	/**
	 * Keeps the installs that pass the same filter as chooseRandomInstall, sorts them with
	 * sortByOrder, keeps the first three and picks one of those at random. With no candidates the
	 * form closes.
	 */
	private void loadInstallList()
	{
		MyInstall install = MyInstall.getInstance();
		InstallData[] installs = install.installDatas;
		FastVector<InstallData> candidates = new FastVector<InstallData>();
		for (int i = 0; i < installs.length; i++)
		{
			InstallData item = installs[i];
			if (item.imageIndex == 999)
				continue;
			if (item.names[0] == null || item.names[0].length() <= 0 || item.names[0] == "")
				continue;
			candidates.addElement(item);
		}

		if (candidates.isEmpty())
		{
			this.close();
		}
		else
		{
			InstallData.sortByOrder(candidates);
			// Removes from the end, so only the first three after sorting stay; for example, 7
			// candidates become indices 0 to 2.
			while (candidates.size() > 3)
			{
				candidates.removeElementAt(candidates.size() - 1);
			}

			this.currentInstall = candidates.elementAt(Lib.randomInt(candidates.size()));
			Lib.collectMemory();
			RecordStore recordStore = null;
			JarInflater jar = null;
			// Any exception while reading is caught and the form stays open; visualImage can then
			// be null because the old picture was already disposed.
			try
			{
				recordStore = RecordStore.open(1);
				byte[] bytes = recordStore.read(8);
				RecordStore.closeAll();
				jar = new JarInflater(bytes);
				if (this.visualImage != null)
				{
					this.visualImage.dispose();
					this.visualImage = null;
				}

				this.visualImage = Image.createImage(jar.read("vis_g" + this.currentInstall.imageIndex + ".png"));
			}
			catch (Exception exception)
			{
			}
			finally
			{
				if (recordStore != null)
				{
					try
					{
						RecordStore.closeAll();
					}
					catch (Exception exception1)
					{
					}

				}

				if (jar != null)
				{
					jar.close();
				}
			}
		}
	}

	/**
	 * Only the upper 16 bits select the value; for example, 0x20007 reads cursor. Kinds not
	 * handled here go to the base class with the low bits cleared.
	 */
	@Override
	public final int getProperty(int property, int value)
	{
		int kind = property & 0xffff0000;
		int result;
		switch (kind)
		{
		case 0x20000:
			result = this.cursor;
			break;
		case 0x30000:
			// Kind 0x30000 is answered by the game form, which receives the kind without its low
			// bits.
			result = this.appData.gameForm.getProperty(kind, value);
			break;
		case 0x40000:
			result = this.selection;
			break;
		case 0xc0000:
			result = this.pageIndex;
			break;
		case 0xd0000:
			result = this.panelOffset;
			break;
		case 0xf0000:
			result = this.selectionIndex;
			break;
		case 0x120000:
			result = this.resultCode2;
			break;
		default:
			result = super.getProperty(kind, value);
		}

		return result;
	}

	/**
	 * Paints into a 240-wide column centred in the view, with the game form's background under it
	 * when that form is on the stack. The finally block resets clip and translate so the next
	 * drawer starts from the origin.
	 */
	@Override
	public final void draw(Graphics g)
	{
		super.draw(g);
		g.resetClip();
		// For example, a view 480 wide moves the origin to x = 120.
		g.setTranslate(this.gameView.getWidth() / 2 - 120, 0);
		if (this.formManager.indexOf(this.appData.gameForm) != -1)
		{
			this.appData.gameForm.drawBackground(g, this.gameView.getHeight() - 81);
		}

		if (this.formManager.indexOf(this.appData.gameForm) != -1)
		{
			g.setClipRect(0.0F, 0.0F, 240.0F, this.gameView.getHeight() - 81);
		}

		// slideX and scrollY move all of this form's content, which is how the quiz slides pages
		// and scrolls its intro.
		g.setTranslate(g.getTranslateX() + this.slideX, g.getTranslateY() + this.scrollY);
		try
		{
			Font font = g.getFont();
			font.setStyle(0);
			g.setFont(font);
			// One frame of full black, after which the flag clears.
			if (this.redrawPending)
			{
				this.redrawPending = false;
				Lib.fillRect(g, Lib.colorBlack, 0, 0, 240, this.gameView.getHeight());
			}

			// Set on every draw; drawScreen, drawBottomBar and drawDiaryPage read these rather
			// than the view.
			this.screenWidth = 240;
			this.screenHeight = this.gameView.getHeight();
			try
			{
				// While pops are pending, the form below is drawn first and marked visible; any
				// exception there, including a form below that is not a SubForm, skips only that
				// step.
				if (this.popCount > 0)
				{
					int idx = this.formManager.indexOf(this);
					if (idx > 0)
					{
						FormBase prev = this.formManager.getForm(idx - 1);
						// a form below that is not a SubForm ends the redraw here
						SubForm prevSub = prev.getPriority() == 4 ? (SubForm) prev : null;
						prevSub.hidden = false;
						prev.draw(g);
					}
				}
			}
			catch (Exception exception)
			{
			}

			// Hidden forms, forms still popping, and types 2 and 5 draw only the fade overlays
			// below.
			if (this.hidden || this.popCount > 0 || this.formType == 5 || this.formType == 2)
			{
			}
			else if (this.formType == 0)
			{
				AppData.drawFramePanel(g, 1, 229, 126);
				g.setColor(AppData.colorDarkGray);
				TextLayout talkText = this.textLayout;
				float tx = 31;
				float ty = 30;
				talkText.paint(g, tx, ty);
				if (this.textLayout.isComplete())
				{
					this.appData.imageResources.sebs[11].draw(g, 206.0F, 95.0F, this.appData.imageResources.images);
				}
				if (this.speakerName != null)
				{
					g.setColor(AppData.colorDarkGray);
					g.drawString(this.speakerName, 114.0F, 110.0F, 2);
				}
				Seb faceSeb = this.appData.imageResources.sebs[17];
				// The face cycles through the seb's frames while text is still typing and rests on
				// frame 0 once the page is complete.
				int faceFrame = this.textLayout.isComplete() ? 0 : this.frameTick % faceSeb.getFrameCount();
				SubForm.drawIcon(g, 195, 122, this.characterIndex, faceFrame, 0);
				GameView.removeTouchArea(2);
				// Counts down to 0 on each draw. The name is drawn on every frame, not only while this
				// is positive, because the screen is cleared before each frame.
				this.speechTimer--;
				if (this.speechTimer < 0)
				{
					this.speechTimer = 0;
				}
			}
			else if (this.formType == 3)
			{
			}
			else if (this.formType == 1)
			{
				int sceneW = 212;
				int sceneH = 113;
				// The box scales with fadeProgress; for example, 50 gives 106 by 56 and 100 gives
				// the full 212 by 113.
				int boxW = this.fadeProgress * sceneW / 100;
				int boxH = this.fadeProgress * sceneH / 100;
				AppData.drawLayoutRect(g, boxW, boxH, 0, this.gameView.getHeight());
				int blendAlpha;
				int blendGap;
				if (this.fadeProgress < 100)
				{
					// Alpha is fadeProgress * 64 / 100; for example, 50 gives 32 with a gap of
					// 223.
					blendAlpha = this.fadeProgress * 64 / 100;
					blendGap = 255 - blendAlpha;
					g.setBlendState(1, blendAlpha, blendGap);
				}
				g.drawImageRect(this.background, 0.0F, 0.0F, boxW, boxH, 0, 0, sceneW, sceneH);
				if (this.fadeProgress < 100)
				{
					g.resetBlend();
				}

				if (this.fadeProgress >= 100 && (this.formType != 5 || this.menuState == 2))
				{
					int choiceW = 0;
					for (int idx = 0; idx < this.choices.length; idx++)
					{
						int w = g.getFont().stringWidth(this.choices[idx]);
						if (choiceW < w)
						{
							choiceW = w;
						}
					}
					int panelW = choiceW + 2;
					int panelBtnW = panelW + 10;
					for (int idx = 0; idx < this.choices.length; idx++)
					{
						// Choices are centred on x = 106 and spaced 93 apart. For two choices, (2
						// - 1) * 93 / 2 is 46, giving centres at 60 and 153.
						int cx = 106 - (this.choices.length - 1) * 93 / 2 + idx * 93;
						int panelBtnX = cx - panelW / 2 - 5;
						int panelDrawX = panelBtnW / 2 + panelBtnX - 42;
						RalrarexClub.getInstance();
						if (RalrarexClub.detectLaunchType() == 2)
						{
							InstallForm.loadResources();
							InstallForm.resourceManager.drawSeb(g, panelDrawX, 97.0F, 7);
						}
						else if (RalrarexClub.detectLaunchType() == 3)
						{
							LobiForm.loadResources();
							LobiForm.resourceManager.drawSeb(g, panelDrawX, 97.0F, 3);
						}
						else
						{
							this.appData.imageResources.drawSeb(g, panelDrawX, 97.0F, 7);
						}
						if (idx == this.cursor)
						{
							g.setColor(AppData.colorSelection);
							g.fillRect(panelBtnX, 103.0F, panelBtnW, 14.0F);
						}
						g.setColor(AppData.colorDarkGray);
						g.drawString(this.choices[idx], cx, 104.0F, 2);
						// A single choice gets no touch area and is confirmed by key only;
						// otherwise each button reports 0x20000 | idx, the kind setProperty stores
						// into cursor.
						if (this.choices.length == 1)
						{
							GameView.removeTouchArea(2);
						}
						else
						{
							GameView.addTouchArea(g, 2, panelBtnX, 104, panelBtnW, 14, 0x20000 | idx, null);
						}
					}
				}
			}
			else if (this.formType == 7)
			{
				AppData.drawLayoutRect(g, 165, 55, 0, this.gameView.getHeight());
				// Moves the notice so its 55-pixel box ends 39 pixels above the bottom of the
				// screen.
				g.setTranslate(g.getTranslateX(), this.screenHeight - 39 - 55);
				RalrarexClub.getInstance();
				if (RalrarexClub.detectLaunchType() == 2)
				{
					InstallForm.loadResources();
					InstallForm.resourceManager.drawCentered(g, 82.0F, 0.0F, 14, 2);
				}
				else
				{
					this.appData.imageResources.drawCentered(g, 82.0F, 0.0F, 19, 2);
				}
				Lib.drawWindowFrame(g, 0, 0, 165, 55, Graphics.argb(44, 174, 255), Graphics.argb(0, 103, 173), Graphics.argb(0, 103, 173), Graphics.argb(0, 70, 114));
				Font font1 = g.getFont();
				int savedSize = font1.getHeight();
				Lib.setFontSize(g, font1, 9);
				g.setColor(AppData.colorWhite);
				g.drawString("\u203b\uff79\uff9e\uff70\uff91\u3092\u7d42\u4e86\u3057\u306a\u3044\u3067\u4e0b\u3055\u3044\u3002", 82.0F, 26.0F, 34);
				g.drawString("\uff83\uff9e\uff70\uff80\u304c\u7834\u640d\u3059\u308b\u5834\u5408\u304c\u3042\u308a\u307e\u3059\u3002", 82.0F, 43.0F, 34);
				Lib.setFontSize(g, font1, savedSize);
			}
			else if (this.formType == 8)
			{
				int regionW = this.screenWidth;
				int regionH = this.screenHeight - 81;
				g.setRgb(196, 196, 196);
				g.fillRect(0.0F, 0.0F, regionW, regionH);
				// The web view's bounds follow the area above the bottom strip on every draw,
				// after the grey fill behind it.
				this.webBox.updateBounds(g, regionW, regionH);
			}
			else if (this.formType == 9)
			{
				int boxX = this.screenWidth / 2 - 97;
				AppData.drawSebSprites(g, boxX, -3, this.appData.buttonResources.sebs[2], 0, 194, 34);
				Font font1 = g.getFont();
				int savedSize = font1.getHeight();
				Lib.setFontSize(g, font1, 8);
				g.setColor(AppData.colorBrownRed);
				Lib.drawText(g, "\u30ab\u30a4\u30ed\u30b2\u30fc\u30e0\n\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u6570", boxX + 8, -4, 87, 38, 1);
				// panelOffset holds the installed count worked out in update, so this shows
				// installed over total.
				String info = this.panelOffset + "/" + this.items.size();
				g.drawString(info, boxX + 8 + 86 + 47, 15.0F, 34);
				Lib.setFontSize(g, font1, savedSize);
				int listLeft = this.screenWidth / 2 - 113;
				Lib.drawPanelAlpha(g, Lib.shadeColor, listLeft, 29, 226, 265);
				int listX = listLeft + 23;
				int previousSize = font1.getHeight();
				Lib.setFontSize(g, font1, 10);

				for (int idx = 0; idx < 4; idx++)
				{
					// Four rows per page, so itemNum is absolute; for example, page 1 row 2 is
					// item 6, and the loop stops at the end of the list.
					int itemNum = idx + this.pageIndex * 4;
					if (itemNum >= this.items.size())
					{
						break;
					}

					int rowY = idx * 61 + 34;
					InstallData install = (InstallData) this.items.elementAt(itemNum);
					g.drawImage(install.image, listX, rowY);
					// Installed packages get a mark and a launch button as their touch area;
					// others make the whole row touchable. Both report 0x20000 | itemNum, which
					// becomes cursor.
					if (Lib.isPackageInstalled(install.getPackageName()))
					{
						this.appData.buttonResources.drawSeb(g, listX + 7, rowY + 22, 3);
					}
					g.setColor(AppData.colorWhite);
					g.drawString(install.getTitle(), listX + 70, rowY + 7);
					if (Lib.isPackageInstalled(install.getPackageName()))
					{
						int btnX = listX + 83;
						int btnY = rowY + 24;
						int btnW = 76;
						int btnH = 20;
						Lib.drawNestedRects(g, btnX, btnY, btnW, btnH, Graphics.argb(73, 79, 216), Graphics.argb(4, 6, 69));
						g.setColor(AppData.colorWhite);
						g.drawString("\u8d77\u52d5\u3059\u308b", btnX + 38, btnY + 10, 34);
						GameView.addTouchArea(g, 10, btnX, btnY, btnW, btnH, itemNum | 0x20000, TouchOption.create(16).margin(0, 0, 0, 0));
					}
					else
					{
						g.drawString(install.aliases[0], listX + 70, rowY + 21);
						g.drawString(install.aliases[1], listX + 70, rowY + 35);
						GameView.addTouchArea(g, 10, listX, rowY, 195, 61, 0x20000 | itemNum, TouchOption.create(16).margin(0, 0, 0, 0));
					}
				}

				Lib.setFontSize(g, font1, previousSize);
				int centerX = listLeft + 113;
				this.appData.buttonResources.drawSeb(g, centerX - 97, 148.0F, 0);
				this.appData.buttonResources.drawSeb(g, centerX + 97, 148.0F, 1);
				if (this.leftPressed)
				{
					g.setBlendState(1, 255, 255);
					this.appData.buttonResources.drawSeb(g, centerX - 97, 148.0F, 0);
					g.resetBlend();
				}
				else if (this.rightPressed)
				{
					g.setBlendState(1, 255, 255);
					this.appData.buttonResources.drawSeb(g, centerX + 97, 148.0F, 1);
					g.resetBlend();
				}
				int areaX = g.getTranslateX();
				int areaY = g.getTranslateY();
				// The arrow touch areas are added at the column origin without slideX, and the
				// previous translate is put back afterwards.
				g.setTranslate(this.gameView.getWidth() / 2 - 120, g.getTranslateY());
				GameView.addTouchArea(g, 23, centerX - 97 - 25, 148, 25, 50, 16, TouchOption.create().margin(0, 0, 120, 120));
				GameView.addTouchArea(g, 23, centerX + 97, 148, 25, 50, 18, TouchOption.create().margin(0, 0, 120, 120));
				g.setTranslate(areaX, areaY);
				AppData.drawLongNumber(g, this.pageIndex + 1, centerX - 12, 4);
				AppData.drawText(g, "/", centerX);
				AppData.drawLongNumber(g, this.pageCount, centerX + 12, 1);
			}
			else if (this.formType == 10)
			{
				this.drawDiaryPage(g);
			}
			else if (this.formType == 11)
			{
				this.drawScreen(g);
			}
			else if (this.formType == 12)
			{
				AppData.translateToCenter(g, 180);
				this.appData.buttonResources.drawSeb(g, 0.0F, 0.0F, 9);
				GameView.setBackKey(2);
				Lib.setFontSize(g, 16);
				g.setColor(AppData.colorWhite);
				g.drawString("\u304a\u3059\u3059\u3081\u30a2\u30d7\u30ea", 120.0F, 22.0F, 34);
				g.drawImage(this.visualImage, 4.0F, 39.0F);
				GameView.addTouchArea(g, 4, 4, 39, 232, 80, 65560, null);
				// A parent with priority 1 gets the first label and any other parent the second,
				// so parentForm must not be null here.
				String label = this.parentForm.getPriority() == 1 ? "\uff80\uff72\uff84\uff99\u3078" : "\u9589\u3058\u308b";

				g.setColor(AppData.colorWhite);
				g.drawString("\uff79\uff9e\uff70\uff91\u3092\u898b\u308b", 57.0F, 148.0F, 34);
				g.drawString(label, 182.0F, 148.0F, 34);
				Lib.restoreFont(g);
				GameView.addTouchArea(g, 4, 8, 128, 100, 39, 65560, null);
				GameView.addTouchArea(g, 4, 132, 128, 100, 39, 65561, null);
			}

			// The black cover and the translucent backdrop are drawn over the whole column with
			// translate and clip reset. fadeOut is cleared by isActive on every frame.
			if (this.fadeOut)
			{
				g.setTranslate(0, 0);
				g.resetClip();
				Lib.fillRect(g, Lib.colorBlack, 0, 0, 240, this.gameView.getHeight());
			}
			else if (this.fadeIn)
			{
				g.setTranslate(0, 0);
				g.resetClip();
				Lib.drawPanelAlpha(g, Lib.backdropColor, 0, 0, 240, this.gameView.getHeight());
			}
		}
		finally
		{
			g.resetClip();
			g.setTranslate(0, 0);
			// The touch cursor is shown for 500 ms after the last recorded touch.
			if (this.lastTouchTime != 0L && System.currentTimeMillis() - this.lastTouchTime < 500L)
			{
				GameView.getTouchCursor().show();
			}

		}

	}

	/**
	 * Prepares the per-type state: titles from formLayouts, the type 1 dialog image, the web view,
	 * the install list, the diary or the quiz. Types 0, 2, 3 and 5 load nothing here. Always
	 * returns true.
	 */
	@Override
	public final boolean update()
	{
		super.update();
		this.dataManager = DataManager.getInstance();
		this.focusIndex = -1;
		this.pendingCommand = -1;
		// fadeProgress for type 1 is computed from frameTick, so resetting it here restarts the
		// grow animation.
		this.frameTick = 0;
		int tab1 = formLayouts[this.formType][0];
		int tab2 = formLayouts[this.formType][1];
		this.setTitles(AppData.labels[tab1], AppData.labels[tab2]);
		this.scrollPos = 0;
		this.subIndex = 0;
		this.started = true;
		if (this.formType != 2 && this.formType != 0 && this.formType != 3 && this.formType != 5)
		{
			if (this.formType == 1)
			{
				// The dialog frame, bevel and message are drawn once into a 212 by 113 image, and
				// draw only scales and blends that image.
				this.background = Image.createImage(212, 113, true, Bitmap.Config.ARGB_8888);
				this.backgroundGraphics = this.background.getGraphics();
				Graphics g2 = this.backgroundGraphics;
				AppData.drawDialog(g2, 0, this.caption, 212, 113, false);
				AppData.drawBeveledFrame(g2, 7, 22, 201, 71);
				TextLayout.draw(g2, this.messageText, 7.0F, 22.0F, 201.0F, 71.0F, AppData.colorDarkGray, 6, 34);
				if (this.showExtra)
				{
					this.setTitles(AppData.labels[formLayouts[this.formType][0]], AppData.labels[0]);
				}

			}
			else if (this.formType != 7)
			{
				if (this.formType == 8)
				{
					this.webBox = new WebBox(this.app.getContentLayout());
					this.webBox.show();
					if (this.secureKey != null)
					{
						this.webBox.postUrl(this.url, this.secureKey);
					}
					else
					{
						this.webBox.loadUrl(this.url);
					}
				}
				else if (this.formType == 9)
				{
					MyInstall install = MyInstall.getInstance();
					InstallData[] installs = install.installDatas;
					this.items = new FastVector<InstallData>();

					for (int i = 0; i < installs.length; i++)
					{
						InstallData item = installs[i];
						if (item.imageIndex == 999)
							continue;
						if (item.names[0] == null || item.names[0].length() <= 0 || item.names[0] == "")
							continue;
						this.items.addElement(item);
					}

					InstallData.sortByOrder(this.items);
					this.pageIndex = 0;
					// Rounds up: 9 items gives 9 / 4 = 2 plus 1 for the remainder, so 3 pages; an
					// empty list gives 0 pages.
					this.pageCount = this.items.size() / 4;
					if (this.items.size() % 4 != 0)
					{
						++this.pageCount;
					}

					Lib.collectMemory();
					byte[] bytes = RecordStore.open(1).read(3);
					RecordStore.closeAll();
					JarInflater jar = new JarInflater(bytes);
					// Icons for every listed install come from record 3, and panelOffset is reused
					// to count the installed ones.
					this.panelOffset = 0;

					for (int i = 0; i < this.items.size(); i++)
					{
						InstallData item = (InstallData) this.items.elementAt(i);
						item.loadImage(jar);
						if (Lib.isPackageInstalled(item.getPackageName()))
						{
							++this.panelOffset;
						}
					}
				}
				else if (this.formType == 10)
				{
					// Chosen only while still -1, so it stays fixed for the life of the process.
					if (diaryIndex == -1)
					{
						diaryIndex = Lib.randomInt(this.dataManager.diaries.length);
					}

					this.diary = this.dataManager.diaries[diaryIndex];
					this.pageIndex = 0;
					this.pageCount = this.diary.indices.length;
					this.offsetX = 0;
					this.tickCount = 0;
					this.textLayout = new TextLayout();
					this.textLayout.setFontSize(11);
					this.textLayout.setLineSpacing(5);
					this.textLayout.setSize(185.0F, 98.0F);
					this.textLayout.setColor(AppData.colorCharcoalGray);
					this.textLayout.setText(this.diary.pageTexts[this.pageIndex]);
					// Pictures from an earlier diary are disposed before new ones are loaded.
					if (this.pictures != null)
					{
						for (int i = 0; i < this.pictures.length; i++)
						{
							if (this.pictures[i] != null)
							{
								this.pictures[i].dispose();
								this.pictures[i] = null;
							}
						}

						this.pictures = null;
					}

					// Four diaries share each asset file; for example, diaryIndex 6 reads file
					// index 1.
					int assetIndex = diaryIndex / 4;
					byte[] jarBytes = Storage.readRecord(true, "show" + StringUtil.padZero("" + assetIndex) + ".dat");
					String diagLog = "diaryIndex_ = " + diaryIndex;
					Log.notifyListener();
					diagLog = "assetIndex = " + assetIndex;
					Log.notifyListener();
					diagLog = "file = show" + StringUtil.padZero("" + assetIndex) + ".dat";
					Log.notifyListener();
					JarInflater jar = new JarInflater(jarBytes);
					this.pictures = new Image[5];

					for (int i = 0; i < this.pictures.length; i++)
					{
						// Pictures are numbered diaryIndex * 5 + i; for example, diary 6 loads 30
						// to 34.
						this.pictures[i] = Image.createImage(jar.read("picture_" + StringUtil.padZero("" + (diaryIndex * 5 + i)) + ".png"));
					}

					jar.close();
				}
				else if (this.formType == 11)
				{
					this.chooseRandomInstall();
				}
				else if (this.formType == 12)
				{
					this.loadInstallList();
				}
			}
		}

		return true;
	}

	@Override
	public void run()
	{
	}

	/**
	 * Component type 17 records drag points, may scroll the quiz intro and passes the event to the
	 * list; it returns false so the event goes on. Type 10 goes to the list's pointer tracking,
	 * and type 23 sets the arrow press flags. Every type but 17 returns true.
	 */
	@Override
	public final boolean onTouch(TouchEvent event)
	{
		TouchComponent trigger = event.component;
		boolean consumed;
		if (trigger.type == 17)
		{
			int eventType = event.action;
			float screenX = event.x;
			float screenY = event.y;
			switch (eventType)
			{
			case 0:
				// Action 0 starts a new gesture with an empty point history.
				this.touchPoints.removeAllElements();
				this.touchActive = true;
				break;
			case 1:
				if (this.touchPoints.size() > 0 && this.touchActive)
				{
					// Taken against the newest point; for example, a release at y 120 after a
					// newest point at 150 gives -30.
					this.dragStartY = (int) screenY - this.touchPoints.firstElement()[1];
					this.velocity = 0;
				}

				this.touchActive = false;
				break;
			case 5:
				if (this.touchPoints.size() == 0)
				{
				}
				break;
			case 8:
				if (this.touchActive && this.formType == 11 && this.state == 0)
				{
					// Only on the quiz intro. The event's y is added as it is and clamped to
					// [-(354 - (height - 81)), 0]; for example, a height of 300 allows -135 to 0.
					this.scrollY = (int) (this.scrollY + screenY);
					int contentHeight = 354 - (this.gameView.getHeight() - 81);
					if (this.scrollY < -contentHeight)
					{
						this.scrollY = -contentHeight;
					}
					else if (this.scrollY > 0)
					{
						this.scrollY = 0;
					}

				}

				int[] pt;
				// Once five points are held, the oldest array is reused for the new point so the
				// history stays at five.
				if (this.touchPoints.size() < 5)
				{
					pt = new int[] {(int) screenX, (int) screenY};
				}
				else
				{
					pt = this.touchPoints.lastElement();
					pt[0] = (int) screenX;
					pt[1] = (int) screenY;
					this.touchPoints.removeElementAt(this.touchPoints.size() - 1);
				}

				this.touchPoints.insertElementAt(pt, 0);
				break;
			default:
				break;
			}

			if (this.scrollList != null)
			{
				// The list sees every type 17 event, whatever was recorded above.
				this.scrollList.onTouchEvent(event.action, event);
			}

			consumed = false;
		}
		else if (trigger.type == 10)
		{
			if (this.scrollList != null)
			{
				this.scrollList.trackPointer(event.action, event);
			}

			consumed = true;
		}
		else
		{
			if (trigger.type == 23)
			{
				// Action 13 sets the flag for keyCode 16 (left) or 18 (right); actions 10, 6 and 1
				// clear both, so draw highlights an arrow only while it is held.
				if (event.action == 13)
				{
					if (trigger.keyCode == 16)
					{
						this.leftPressed = true;
					}
					else if (trigger.keyCode == 18)
					{
						this.rightPressed = true;
					}
				}
				else if (event.action == 10 || event.action == 6 || event.action == 1)
				{
					this.leftPressed = false;
					this.rightPressed = false;
				}
			}

			consumed = true;
		}

		return consumed;
	}

	/**
	 * Uses the same upper-16-bit kinds as getProperty; touch areas that report 0x20000 | n land
	 * here as cursor = n.
	 */
	@Override
	public final void setProperty(int property, int value)
	{
		int kind = property & 0xffff0000;
		switch (kind)
		{
		case 0x20000:
			this.cursor = value;
			// a touched row of the quiz's list is the list's selection too
			if (this.scrollList != null)
			{
				this.scrollList.setSelectedIndex(value);
			}
			break;
		case 0x30000:
			this.appData.gameForm.setProperty(kind, value);
			break;
		case 0x40000:
			this.selection = value;
			break;
		case 0xc0000:
			this.pageIndex = value;
			// A page change also puts the cursor and subIndex back to 0.
			this.cursor = 0;
			this.subIndex = 0;
			break;
		case 0xd0000:
			this.panelOffset = value;
			break;
		case 0xf0000:
			this.selectionIndex = value;
			// Setting the selection also sets panelOffset to 1.
			this.panelOffset = 1;
			break;
		case 0x120000:
			this.resultCode2 = value;
			break;
		default:
			super.setProperty(kind, value);
		}

	}

	/**
	 * Per-frame step. It ticks pending pops first, counts pressed direction keys, advances the
	 * frame counters, and then runs the logic for the current type. It returns running, which only
	 * type 6 changes, to close()'s result.
	 */
	@Override
	public final boolean isActive()
	{
		boolean running = true;
		super.isActive();
		this.hidden = false;
		// The frame on which popCount reaches 0 goes on to normal input; earlier frames return
		// straight after the tick.
		if (this.popCount > 0)
		{
			this.formManager.tickStack();
			--this.popCount;
			if (this.popCount > 0)
			{
				return running;
			}
		}

		int keyCount = 0;
		if (this.canvas.isPressed(131072))
		{
			++keyCount;
		}

		if (this.canvas.isPressed(524288))
		{
			++keyCount;
		}

		if (this.canvas.isPressed(65536))
		{
			++keyCount;
		}

		if (this.canvas.isPressed(262144))
		{
			++keyCount;
		}

		// several direction keys at once are ignored
		if (keyCount > 1)
		{
			this.canvas.clearKeys();
		}

		// The modulo keeps the counters from overflowing to a negative value.
		this.frameTick = (this.frameTick + 1) % Integer.MAX_VALUE;
		this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;
		Lib.advanceFrame();
		if (this.pendingCommand != -1)
		{
			this.appData.playSound(this.pendingCommand);
		}

		this.pendingCommand = -1;
		this.running = true;
		this.fadeOut = false;
		if (this.formType == 2)
		{
		}
		else if (this.formType == 0)
		{
			// animTick gets a second step on talk frames.
			this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;
			this.textLayout.advance();
			this.appData.imageResources.sebs[11].update();
			// Key 1048576 first finishes a page that is still typing, then moves to the next page,
			// and closes after the last. For example, two pages close on the fourth press if each
			// press arrives mid-typing.
			if (this.canvas.isKeyTriggered(1048576))
			{
				if (this.textLayout.isComplete())
				{
					++this.textIndex;
					if (this.textIndex < this.pages.length)
					{
						this.textLayout.setText(this.pages[this.textIndex]);
					}
					else
					{
						this.close();
					}
				}
				else
				{
					this.textLayout.finish();
				}
			}

		}
		else if (this.formType != 3 && this.formType != 4 && this.formType != 5)
		{
			if (this.formType == 6)
			{
				// Counts panelOffset down once per frame and closes on the frame it reaches 0 or
				// below.
				--this.panelOffset;
				if (this.panelOffset <= 0)
				{
					running = this.close();
				}

			}
			else if (this.formType == 1)
			{
				this.fadeProgress = Graph.easeInt(50, 100, 4, this.frameTick, 90);
				if (this.canvas.isKeyRepeated(262144))
				{
					this.cursor = (this.cursor + 1) % this.choices.length;
				}
				else if (this.canvas.isKeyRepeated(65536))
				{
					// Adding the length keeps the result non-negative; for example, with 3
					// choices, 0 moves back to 2.
					this.cursor = (this.cursor - 1 + this.choices.length) % this.choices.length;
				}

				// Confirming is ignored until the box has finished growing, and resultCode becomes
				// the highlighted choice.
				if (this.fadeProgress >= 100 && this.canvas.isKeyTriggered(1048576))
				{
					this.resultCode = this.cursor;
					this.close();
				}
				else if (AppData.isSoftKeyPressed(3) || AppData.isSoftKeyPressed(22))
				{
					// Cancel gives 0 for a single choice and 1 otherwise, and sets chosen to mark
					// the cancel path.
					if (this.choices.length <= 1)
					{
						this.resultCode = 0;
					}
					else
					{
						this.resultCode = 1;
					}

					this.chosen = true;
					this.close();
				}

			}
			else if (this.formType == 7)
			{
				// See reload: the notice closes on the frame after it opens.
				this.reload();
			}
			else if (this.formType == 8)
			{
				if (AppData.isSoftKeyPressed(3))
				{
					this.close();
				}

			}
			else if (this.formType == 9)
			{
				this.formManager.tickStack();
				this.appData.buttonResources.sebs[0].update();
				this.appData.buttonResources.sebs[1].update();
				if (this.canvas.isKeyRepeated(262144) && this.pageCount > 0)
				{
					// Page turning wraps at both ends; an empty list has no page to turn or row to open.
					this.pageIndex = (this.pageIndex + 1) % this.pageCount;
				}
				else if (this.canvas.isKeyRepeated(65536) && this.pageCount > 0)
				{
					this.pageIndex = (this.pageIndex - 1 + this.pageCount) % this.pageCount;
				}
				else
				{
					if (this.canvas.isKeyTriggered(1048576) && this.pageCount > 0)
					{
						// cursor holds the absolute item number from a row touch, so it can point
						// to a row on another page.
						InstallData item = (InstallData) this.items.elementAt(this.cursor);
						String packageName = item.getPackageName();
						if (Lib.isPackageInstalled(item.getPackageName()))
						{
							Lib.launchApp(packageName);
						}
						else
						{
							Lib.openMarketPage(packageName, this.app.getPackageName(), "game");
						}

					}
					else if (AppData.isSoftKeyPressed(3))
					{
						this.close();
					}

				}
			}
			else if (this.formType == 10)
			{
				++this.tickCount;
				this.textLayout.advance();
				if (this.textLayout.isComplete())
				{
					// Diary pages clamp at both ends rather than wrapping, and the text is reset
					// only when the page actually changes.
					if (this.canvas.isKeyRepeated(262144))
					{
						++this.pageIndex;
						if (this.pageIndex > this.pageCount - 1)
						{
							this.pageIndex = this.pageCount - 1;
						}
						else
						{
							this.textLayout.setText(this.diary.pageTexts[this.pageIndex]);
							this.textLayout.reset();
						}
					}
					else if (this.canvas.isKeyRepeated(65536))
					{
						--this.pageIndex;
						if (this.pageIndex < 0)
						{
							this.pageIndex = 0;
						}
						else
						{
							this.textLayout.setText(this.diary.pageTexts[this.pageIndex]);
							this.textLayout.reset();
						}
					}
				}
				else if (this.canvas.isKeyTriggered(262144) || this.canvas.isKeyTriggered(65536))
				{
					// While text is typing, either arrow finishes it instead of turning the page.
					this.textLayout.finish();
				}

				if (AppData.isSoftKeyPressed(3))
				{
					this.close();
				}

			}
			else if (this.formType == 11)
			{
				if (this.state == 0)
				{
					// Starting the quiz fills items with the top-level relations and resets the
					// list before the slide-out in state 1.
					if (this.canvas.isKeyTriggered(1048576))
					{
						this.stepCounter = 0;
						this.state = 1;
						if (this.items == null)
						{
							this.items = new FastVector<RelationData>();
						}

						this.items.removeAllElements();
						RelationData[] relations = this.dataManager.relations;

						for (int i = 0; i < relations.length; i++)
						{
							RelationData relation = relations[i];
							// Relations with level 0 form the top level.
							if (relation.level == 0)
							{
								this.items.addElement(relation);
							}
						}

						this.scrollList.setTotalRows(this.items.size());
						this.scrollList.setItemCount(this.items.size());
						this.scrollList.reset();
					}
					else if (this.canvas.isKeyTriggered(4))
					{
						// Key 4 schedules the game whose findGameData entry is 5 and closes; key 2
						// opens the market page for the intro install.
						GameManager manager = GameManager.getInstance();
						manager.scheduleGameFor(manager.findGameData(5).rowIndex);
						this.close();
					}
					else if (this.canvas.isKeyTriggered(2))
					{
						Lib.openMarketPage(this.currentInstall.getPackageName(), this.app.getPackageName(), "game");
					}
					else if (AppData.isSoftKeyPressed(3))
					{
						this.close();
					}

				}
				else if (this.state == 1)
				{
					// Each slide runs while stepCounter goes from 0 to 5 and switches on the sixth
					// frame, when it passes 5.
					this.slideX = Graph.easeInt(0, -240, 5, this.stepCounter, -80);
					++this.stepCounter;
					if (this.stepCounter > 5)
					{
						// Entering the first list sets depth to 1, which selects the first
						// question text in drawScreen.
						++this.depth;
						this.scrollY = 0;
						this.stepCounter = 0;
						this.state = 2;
						this.scrollList.reset();
					}
				}
				else if (this.state == 2)
				{
					this.slideX = Graph.easeInt(240, 0, 5, this.stepCounter, 80);
					++this.stepCounter;
					if (this.stepCounter > 5)
					{
						this.stepCounter = 0;
						this.state = 3;
					}
				}
				else if (this.state == 3)
				{
					// The list owns the selection here; the pick is stored by row id in
					// relationIndex before the short state 4 pause.
					++this.stepCounter;
					if (this.stepCounter > 40)
					{
						this.stepCounter = 40;
					}
					// keys move the list's selection, and FIRE picks the row under it
					this.scrollList.update();
					this.cursor = this.scrollList.getSelectedIndex();
					if (this.canvas.isKeyTriggered(1048576))
					{
						this.stepCounter = 0;
						this.selectedRelation = (RelationData) this.items.elementAt(this.cursor);
						this.relationIndex = this.selectedRelation.rowIndex;
						this.state = 4;
					}
					else if (AppData.isSoftKeyPressed(3))
					{
						this.stepCounter = 0;
						this.state = 8;
					}

				}
				else if (this.state == 4)
				{
					// A six-frame pause with the chosen row highlighted before the slide-out.
					++this.stepCounter;
					if (this.stepCounter > 5)
					{
						this.stepCounter = 0;
						this.state = 5;
					}
				}
				else if (this.state == 5)
				{
					this.slideX = Graph.easeInt(0, -240, 5, this.stepCounter, -80);
					++this.stepCounter;
					if (this.stepCounter > 5)
					{
						this.stepCounter = 0;
						this.state = 6;
					}
				}
				else if (this.state == 8)
				{
					// Going back lowers depth before state 9 rebuilds the list one level up.
					this.slideX = Graph.easeInt(0, 240, 5, this.stepCounter, -80);
					++this.stepCounter;
					if (this.stepCounter > 5)
					{
						--this.depth;
						this.stepCounter = 0;
						this.state = 9;
					}
				}
				else if (this.state == 7)
				{
					this.slideX = Graph.easeInt(-240, 0, 5, this.stepCounter, 80);
					++this.stepCounter;
					if (this.stepCounter > 5)
					{
						this.stepCounter = 0;
						this.state = 3;
					}
				}
				else if (this.state == 6)
				{
					// depth also goes up on a leaf, and the result panel then slides in from
					// panelOffset 240.
					this.items.removeAllElements();
					RelationData[] relations = this.dataManager.relations;

					for (int i = 0; i < relations.length; i++)
					{
						RelationData relation = relations[i];
						// Children are the relations whose parentIndex is the chosen relation's id.
						// If there are none, the choice is a leaf and the result animation starts.
						if (relation.parentIndex == this.selectedRelation.rowIndex)
						{
							this.items.addElement(relation);
						}
					}

					++this.depth;
					if (this.items.isEmpty())
					{
						this.slideX = 0;
						this.panelOffset = 240;
						this.state = 11;
					}
					else
					{
						this.scrollList.setTotalRows(this.items.size());
						this.scrollList.setItemCount(this.items.size());
						this.scrollList.reset();
						this.state = 2;
					}
				}
				else if (this.state == 9)
				{
					// Trace: pick top-level T at depth 1 and open its children at depth 2. Back
					// lowers depth to 1, lists T's siblings (the top level) and sets relationIndex
					// to T's parent, -1. Back again lowers depth to 0 and goes to the intro
					// through state 10.
					if (this.depth == 0)
					{
						this.relationIndex = -1;
						this.state = 10;
					}
					else
					{
						this.items.removeAllElements();
						RelationData[] relations = this.dataManager.relations;
						// relationIndex is used as an index into relations, so ids must match
						// positions. Siblings share parentIndex, and the parent's parentIndex
						// becomes the new relationIndex, with -1 meaning the top level.
						RelationData relation = relations[this.relationIndex];

						for (int i = 0; i < relations.length; i++)
						{
							RelationData current = relations[i];
							if (current.parentIndex == relation.parentIndex)
							{
								this.items.addElement(current);
							}
						}
						this.scrollList.setTotalRows(this.items.size());
						this.scrollList.setItemCount(this.items.size());
						this.scrollList.reset();
						// Only a real parent replaces selectedRelation; at the top level it keeps
						// the last relation.
						this.relationIndex = relation.parentIndex;
						if (this.relationIndex != -1)
						{
							this.selectedRelation = dataManager.relations[this.relationIndex];
						}
						this.state = 7;
					}
				}
				else if (this.state == 10)
				{
					this.slideX = Graph.easeInt(-240, 0, 5, this.stepCounter, -80);
					++this.stepCounter;
					if (this.stepCounter > 5)
					{
						this.scrollY = 0;
						this.stepCounter = 0;
						this.state = 0;
					}
				}
				else if (this.state == 11)
				{
					// The panel slides in over 17 frames; state 12 holds it for 21 frames and
					// state 13 slides it out over 17.
					this.panelOffset = Graph.easeInt(240, 0, 16, this.stepCounter, 80);
					++this.stepCounter;
					if (this.stepCounter > 16)
					{
						this.stepCounter = 0;
						this.state = 12;
					}
				}
				else if (this.state == 12)
				{
					++this.stepCounter;
					if (this.stepCounter > 20)
					{
						this.stepCounter = 0;
						this.state = 13;
					}
				}
				else if (this.state == 13)
				{
					this.panelOffset = Graph.easeInt(0, 240, 16, this.stepCounter, 0);
					++this.stepCounter;
					if (this.stepCounter > 16)
					{
						this.stepCounter = 0;
						this.revealPhase = 0;
						this.state = 14;
					}
				}
				else if (this.state == 14)
				{
					if (this.revealPhase == 0)
					{
						// Reveal phase 0 waits 15 frames, phase 1 waits 31 and phase 2 waits 17,
						// and then the install card is loaded.
						++this.stepCounter;
						if (this.stepCounter > 14)
						{
							this.stepCounter = 0;
							this.revealPhase = 1;
						}
					}
					else if (this.revealPhase == 1)
					{
						++this.stepCounter;
						if (this.stepCounter > 30)
						{
							this.stepCounter = 0;
							this.revealPhase = 2;
						}
					}
					else if (this.revealPhase == 2)
					{
						++this.stepCounter;
						if (this.stepCounter > 16)
						{
							this.stepCounter = 0;
							this.revealPhase = 3;
							// installIndex of the chosen leaf indexes MyInstall.installDatas; the icon
							// comes from record 3.
							this.selectedInstall = MyInstall.getInstance().installDatas[this.selectedRelation.installIndex];
							Lib.collectMemory();
							byte[] bytes = RecordStore.open(1).read(3);
							RecordStore.closeAll();
							JarInflater jar = new JarInflater(bytes);
							this.selectedInstall.loadImage(jar);
						}
					}
					else if (this.revealPhase == 3)
					{
						if (this.canvas.isKeyTriggered(1048576))
						{
							// Retry goes back to the intro with a newly drawn install and skips
							// the rest of this frame.
							this.chooseRandomInstall();
							return running;
						}

						if (this.canvas.isKeyTriggered(2))
						{
							Lib.openMarketPage(this.selectedInstall.getPackageName(), this.app.getPackageName(), "game");
						}
					}

					// Soft key 3 closes the quiz in any reveal phase.
					if (AppData.isSoftKeyPressed(3))
					{
						this.close();
					}

				}
			}
			else if (this.formType == 12)
			{
				// Key 1048576 or 33554432 closes; 16777216 opens the market page for the card's
				// install first.
				if (this.canvas.isKeyTriggered(1048576))
				{
					this.close();
				}
				else if (this.canvas.isKeyTriggered(16777216))
				{
					Lib.openMarketPage(this.currentInstall.getPackageName(), this.app.getPackageName(), "osusume");
					this.close();
				}
				else if (this.canvas.isKeyTriggered(33554432))
				{
					this.close();
				}

			}
		}

		return running;
	}

	@Override
	public final boolean isVisible()
	{
		return true;
	}

	@Override
	public final boolean isFinished()
	{
		// Releases what this form created: the web view, the revealed install's image and the
		// intro or card picture. Always returns true.
		super.isFinished();
		if (this.webBox != null)
		{
			this.webBox.destroy();
			this.webBox = null;
		}

		if (this.selectedInstall != null)
		{
			if (this.selectedInstall.image != null)
			{
				this.selectedInstall.image.dispose();
				this.selectedInstall.image = null;
			}

			this.selectedInstall = null;
		}

		if (this.visualImage != null)
		{
			this.visualImage.dispose();
			this.visualImage = null;
		}

		return true;
	}

	public final boolean isWide()
	{
		// Only formType 2 has a 1 in column 3.
		return formLayouts[this.formType][3] == 1;
	}

	@Override
	public String toString()
	{
		return "SubForm:" + this.formType;
	}
}
