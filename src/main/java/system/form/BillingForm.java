/*
 * Runs a billing screen whose behaviour is picked by mode5: 0 opens the terms page and closes, 1
 * shows a notice with an OK button, 2 is a scrollable one-column coin list, 3 confirms a purchase,
 * 4 plays a delivery report for an ApplyTask, 5 chooses between two shops and 6 reports that
 * nothing was bought. update does each mode's one-time setup, isActive runs every tick to poll the
 * background job and then handle that mode's input, and draw renders the same mode. Billing and
 * network work runs on a new Thread whose body is this object's run(), reporting back through the
 * volatile workState together with requestType, taskCodes and errorText. isActive consumes a DONE
 * or FAILED state and resets it to WORK_NONE before acting on it. Screens chain through switchTo:
 * the list pushes a mode-3 form carrying the chosen item, and failures push mode-1 or mode-6
 * forms.
 */
package system.form;

import ext.util.Lib;

import form.FormManager;
import form.MyFormBase;
import form.SubForm;

import java.util.Vector;

import ralrarex.android.form.FormBase;
import ralrarex.android.graph.Graph;
import ralrarex.android.io.Http;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextFormat;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.FastVector;
import ralrarex.android.util.Language;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StringUtil;

import main.AppData;

import surface.GameView;

import system.RalrarexService;
import system.RalrarexText;
import system.billing.MyBilling;
import system.billing.ui.ApplyTask;
import system.billing.ui.BillingItem;
import system.billing.ui.BillingManager;
import system.panel.InputPanel;

import util.Vector2D;

/**
 * Implements Runnable so that the same instance is the body of the worker thread started by
 * startWork, and fields such as requestType, selectedItem and taskCodes are shared between that
 * thread and the UI thread.
 */
public class BillingForm extends MyFormBase implements Runnable {
	
	/**
	 * Pages cycled in mode 0; their count is the modulus for noticeIndex and appears as the total
	 * in the "n/total" title.
	 */
	public String[] notices;

	/**
	 * Selects the screen variant and indexes the 7 rows of formOffsets, so update, updateLayout
	 * and draw all expect a value from 0 to 6.
	 */
	public int mode5;
	/**
	 * Step counter for handleInput: 0 queues the greeting, 1 starts the item fetch, and from 2 on
	 * list input is handled.
	 */
	private int phase;
	/**
	 * rebuildItemList sets this and totalItems to the same length; this one bounds the draw loop,
	 * totalItems drives rowCount and columnsInRow.
	 */
	private int itemCount;
	private int totalItems;
	/**
	 * Rows that fit in the list viewport; mode 2 sets 6, giving a viewport of 6*27 + 5*2 = 172
	 * pixels.
	 */
	private int visibleCount;
	/**
	 * Animation counter reset to 0 by update; mode 4 times its whole sequence from it and the list
	 * cursor blinks every 6 frames.
	 */
	private int frame;
	private int tick;
	/**
	 * In mode 2 the list index cursor.x + cursor.y * columns; in modes 3 and 5 the highlighted
	 * button, 0 or 1.
	 */
	private int selectedIndex;
	public int lastSelectedIndex = -1;
	public int lastFirstRow = -1;
	private int noticeIndex;
	private TextLayout noticeLayout;
	/**
	 * Base translation for draw, to which the formOffsets offset and the centering shift are
	 * added.
	 */
	private int offsetX;
	private int offsetY;
	private int touchedIndex;
	
	// 商品データ
	public BillingItem selectedItem;

	/**
	 * The mode-3 form pushed when a list item is confirmed; while it is non-null the next
	 * handleInput call re-reads the item list from MyBilling and then clears it.
	 */
	private BillingForm pendingForm;

	/**
	 * True on purchase forms pushed from the list; it skips the WORK_GET_ITEM fetch in update and
	 * handleInput and shortens the purchase button label.
	 */
	private boolean reentered;

	/**
	 * Text typed in promptForCode; run splits it into taskCodes with RalrarexService.getLines.
	 */
	private String inputText;

	/**
	 * Job handshake: startWork sets WORK_RUNNING, run sets WORK_DONE or WORK_FAILED, and isActive
	 * sets WORK_NONE after acting; volatile so the UI thread sees the worker thread's write.
	 */
	private volatile int workState;
	/**
	 * Which job run performs, one of the WORK_GET_ITEM, WORK_GRANT_ITEM or WORK_GET_EXCHANGE
	 * constants; one slot, so one job is tracked at a time.
	 */
	private int requestType;
	/**
	 * Set when run starts; isActive holds back a finished item fetch until 350 ms after this time.
	 */
	private long startTime;
	/**
	 * Counts isActive ticks spent while the job is running; draw refreshes the form manager on the
	 * first and shows ConnectForm's screen from the second on.
	 */
	private int retryCount;
	private String errorText;
	private Thread worker;
	private String[] taskCodes;
	/**
	 * Vertical pixel shift of the list rows, kept between minus the scrollable height and 0; every
	 * row's y adds it.
	 */
	private int scrollOffset;
	/**
	 * Set on touch-down and cleared once a drag moves more than 3 pixels; row touch areas are only
	 * registered in drawCoinPage while it is set.
	 */
	private boolean tapEnabled;
	/**
	 * Index of the top visible row, passed to drawGauge and exposed through property 1 << 17's
	 * neighbour 1 << 18.
	 */
	private int firstRow;
	/**
	 * Fling speed taken from the last drag, divided by 1.75 each tick in handleInput;
	 * scrollRemainder carries the fractional pixels between ticks.
	 */
	private float scrollVelocity;
	private float scrollRemainder;
	/**
	 * Total drag movement since the last release; above 3 pixels in either direction it turns
	 * tapping off.
	 */
	private float dragDistance;
	private float dragOffset;
	/**
	 * Up to 5 recent touch positions as int[]{x, y}, newest at index 0.
	 */
	private FastVector touchHistory;
	private boolean dragging;
	/**
	 * Row height used by drag scrolling; a positive value selects vertical scrolling. handleInput
	 * sets it to 27 every tick.
	 */
	private int scrollAxis;
	/**
	 * Items per row; mode 2 sets 1, and rowCount returns 0 while it is 0.
	 */
	private int columns;
	private int dragIndex;
	/**
	 * Pixel gap between rows used by drag bounds, set to 2 by handleInput.
	 */
	private int spacing;
	/**
	 * Gauge colour value eased from bounceTimer each tick.
	 */
	private int pulseColor;
	
	// カーソル位置
	private Vector2D cursor;
	
	/**
	 * Items shown after grouping; null until the first rebuildItemList, during which handleInput
	 * returns early and drawCoinPage draws no rows.
	 */
	public BillingItem[] items;

	/**
	 * True from construction until the first isActive call; draw renders nothing while it is set.
	 */
	public boolean suspended;

	/**
	 * Shared by all forms: set when a mode-3 form for the item with id 0 finishes, after which a
	 * new mode-3 form for that item starts WORK_GRANT_ITEM directly in update.
	 */
	public static boolean billingChecked;
	
	/**
	 * Loaded lazily from the "billing.dat" record by update and shared by all instances; a failed
	 * load leaves it null so the next update tries again.
	 */
	protected static ResourceManager billingResources;

	// フォームごとのラベルパラメータ
	private static final int[][] formOffsets = 
	{ 
		{0, 3, 13},
		{0, 3, 13},
		{28, 3, 13},
		{0, 3, 13},
		{0, 3, 13},
		{0, 3, 13},
		{0, 3, 13},
	};

	private static int[] tmpSlots = new int[4];

	/**
	 * Ranges from -10 to 10: held at -10 while the list moves or a scroll key is held, then rises
	 * by one per idle tick.
	 */
	private int bounceTimer;
	private boolean purchasing;
	/**
	 * Leaves mode5 at 0, the terms-page mode.
	 */
	public BillingForm()
	{
		super(900);
		suspended = true;
	}
	
	/**
	 * List state such as cursor and touchHistory is only created later by update, and only for
	 * mode 2.
	 */
	public BillingForm(int mode)
	{
		super(900);
		mode5 = mode;
		selectedIndex = 0;
		suspended = true;
	}
	
	/**
	 * Builds the mode-4 delivery report for the task; draw reads its price, quantity and category,
	 * and the second confirm grants it.
	 */
	public BillingForm(ApplyTask task)
	{
		this(4);
		applyTask = task;
	}
	
	/**
	 * Fills a 52-pixel band in 13 strips of 4 pixels, blue fixed at 255 while red and green rise
	 * from 12 and 175 per strip, so the last strip is drawn at about 121 and 220.
	 */
	private static void drawGradientBand(Graphics g, int x, int y, int w) {
		// 4pix ごとにRGB値を補間
		if (w > 0) {
			double[] gradi = new double[] { 12, 175 };
			int y_end = y + 52;
			while (y < y_end) {
				for (int i = 0; i < gradi.length; i++) {
					if (gradi[i] > 255) gradi[i] = 255;
					if (gradi[i] < 0) gradi[i] = 0;
				}
				g.setColor(Graphics.argb((int) gradi[0],
						(int) gradi[1], 255));
				int h = (y + 4 > y_end) ? (y_end - y) : 4;
				g.fillRect(x, y, w, h);
				y += h;
				gradi[0] += 9.142857142857142;
				gradi[1] += 3.7857142857142856;
			}
		}
	}

	private static void drawColoredRect(Graphics g, int x, int y, int w, int h, int dc) {
		g.setColor(dc);
		g.drawRectFrame(x, y, w, h);
	}
	
	private static void fillColoredRect(Graphics g, int x, int y, int w, int h, int dc) {
		g.setColor(dc);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Draws an outline in dc1, a second outline one pixel inside it in dc2, and fills the interior
	 * inset by 2 pixels on each side with dc3.
	 */
	private static void drawFramedBox(Graphics g, int x, int y, int w,
			int h, int dc1, int dc2, int dc3) {
		drawColoredRect(g, x, y, w - 1, h - 1, dc1);
		drawColoredRect(g, x + 1, y + 1, w - 3, h - 3, dc2);
		fillColoredRect(g, x + 2, y + 2, w - 4, h - 4, dc3);
	}
	
	/**
	 * Delegates to AppData.drawButton with tick; callers use the first four entries of the
	 * returned array as the button's touch rectangle.
	 */
	private int[] layoutButton(Graphics g, String label, int cx, int y, boolean selected, int pad, boolean underline)
	{
		return appData.drawButton(g, label, cx, y, selected, pad, underline, this, tick);
	}

	/**
	 * Clears the error and the tick counter before starting the thread, so draw and isActive see a
	 * fresh WORK_RUNNING job from the first tick.
	 */
	private void startWork(int type)
	{
		requestType = type;
		workState = WORK_RUNNING;
		errorText = null;
		retryCount = 0;
		worker = new Thread(this);
		worker.start();
	}
	
	/**
	 * Draws the mode-2 shop: header, gauge, one row per item shifted by scrollOffset, the blinking
	 * cursor frame, and the fixed help bar at y 195.
	 */
	private void drawCoinPage(Graphics g)
	{
		int cy = 0;
		int ox = 0;
		g.setTranslate(ox, cy);

		AppData.drawFramePanel(g, 6, 224, 231);
		AppData.drawPanelBar(g, -3, 23);
		g.setClipRect(15, 0, 14, 16);
		SubForm.drawIcon(g, 21, 20, 5, 0, 1);
		g.popClip();
		g.setColor(AppData.colorWhite);
		Lib.drawText(g, "コインショップへようこそ", -3, -3, 230, 23, 5);
		
		// If any item has an empty description, every row's description is hidden, not only the
		// empty one.
		boolean hasBlank = false;
		if (items != null) {
			for (int i=0; i < items.length; i++) {
				if (items[i].getDescription().length() == 0 ) {
					hasBlank = true;
				}
			}
		}
		
		// スクロールバー
		int scrollH = visibleCount * 27 + (visibleCount - 1) * 2;
		// With 6 visible rows the viewport is 172 pixels tall, the same height given to the gauge.
		AppData.drawGauge(g, 208, 22, 172, rowCount(), visibleCount,
				firstRow, pulseColor);
		
		// タッチ
		g.setClipRect(0, 20, 224, scrollH + 4);
		// While touch 17 is held its area is enlarged to 2000 by 2000 around the screen; otherwise
		// it covers the 100-pixel-wide list column from y 22.
		if (gameView.isPressed(17)) {
			GameView.addTouchArea(g, 17, -1000,
					 -1000, 2000, 2000, 0, TouchOption.create().setFlags(32));
		}
		else {
			GameView.addTouchArea(g, 17, 28,
					 22, 100, scrollH, 0, TouchOption.create().setFlags(1));
		}
		for (int i=0; i < itemCount && items != null && i < items.length; i++) {
			// Non-Japanese layouts move the unit text 20 pixels right and the number by 20 - 35 =
			// -15, placing the number at x + 55 and the unit at x + 91.
			int offsetX = 0;
			if (!Language.isJapanese()) {
				 offsetX = 20;
			}
			final int SPACING_X = 39;
			final int SPACING_Y = 29;
			final int TITLE_POSITION_Y = 8;
			// With one column every row has x = 28 and y = 22 + 29*i + scrollOffset; row 3 at
			// scrollOffset -29 lands at y = 80.
			final int x = i % columns * SPACING_X + 28;
			int y = i / columns * SPACING_Y + 22 + scrollOffset;
			g.drawImage(appData.imageResources.images[14], x, y);
			BillingItem item = items[i];
			// Parts 0 and 1 of the '|'-split title are both drawn, so each list title needs at
			// least two parts.
			String[] titles = StringUtil.splitTrimmed(item.getTitle(), "|");
			g.setRgb(79, 79, 79);
			g.drawFormattedText(TextFormat.parse(", +40, "), titles[0], x + 24, y + TITLE_POSITION_Y);
			int unitOffsetX = 0;
			if (!Language.isJapanese()) {
				unitOffsetX = -35;
			}
			AppData.drawNumberCenter(g, item.getLevel(), x + 70 + offsetX + unitOffsetX, y + TITLE_POSITION_Y + 1);
			g.setRgb(79, 79, 79);
			g.drawFormattedText(TextFormat.parse(", +40, "), titles[1], x + 71 + offsetX, y + TITLE_POSITION_Y);
			
			// 売り切れ状態
			if (item.getStatus() != 0) {
				// Any nonzero status is drawn as sold out, and then no description is shown.
				g.setRgb(255, 0, 0);
				g.drawString(RalrarexText.localize("売り切れ"), x + 159, y + TITLE_POSITION_Y, 4);
			}

			else {
				g.setRgb(248, 248, 251);
				if (item.getDescription().length() > 0 && !hasBlank) {
					g.drawStringStyled(item.getDescription(), x + 159, y + TITLE_POSITION_Y, Graphics.argb(29, 73, 156), 4);
				}
			}
			
			// タッチ領域
			if (tapEnabled) {
				// Clips each row's touch area to the viewport from y 20 to 196: a row at y 10 gets
				// height 17 starting at 20, and a row at y 180 loses 11 pixels at the bottom.
				int h = 27;
				int ty = y - 20;
				int diff = y + 27 - (scrollH + 20 + 4);
				if (ty < 0) {
					y = 20;
					h += ty;
				}
				else if (diff > 0) h -= diff;
				// The touch id packs the row index into the low 16 bits with 2 << 16 above it.
				if (h > 0) GameView.addTouchArea(g, 10, x, y, 100, h, i | (2 << 16),
						TouchOption.create().setFlags(17).margin(0, 0, 0, 0));
			}
		}
		// The cursor frame grows by 2 pixels in each dimension during frames 0-5, 12-17 and so on,
		// and its middle outline changes colour at the same rate.
		int cursorX = selectedIndex % columns;
		int cursorY = selectedIndex / columns;
		int x = 22 + 4 + cursorX * 39; 
		int y = cursorY * 29 + 22 + scrollOffset;
		final int a = ((frame / 6) & 1) == 0 ? 2 : 0;
		final int w = 169 + a + 2;
		final int h = 24 + a + 2;
		int dx = (x) - a / 2;
		int dy = y - a / 2;
		g.setColor(AppData.colorMint);
		
		g.drawRectFrame(dx, dy, w, h);		
		g.setColor(((a == 0) ? AppData.colorEmerald : AppData.colorSpringGreen));
		g.drawRectFrame(dx + 1, dy + 1, w - 2, h - 2);
		g.setColor(AppData.colorMint);
		g.drawRectFrame(dx + 2, dy + 2, w - 4, h - 4);
		
		AppData data = AppData.getInstance();
		// Flip mode is set only for the arrow image and restored to 0 before further drawing.
		g.setFlipMode(1);
		g.drawImage(data.imageResources.images[9], dx + w - 5, dy + h / 2 - 2);
		g.setFlipMode(0);
		g.popClip();
	
		// テキストバー
		AppData.drawPanelBar(g, 195, 39);
		final String HELP_MESSAGE = RalrarexText.localize("購入したｺｲﾝの有効期間は6ヵ月です。\n毎日遊べばｺｲﾝをｹﾞｯﾄできるかも!?");
		g.setColor(AppData.colorWhite);
		
		Lib.drawText(g, HELP_MESSAGE, -3, 195, 230, 39, 5);
	}
	
	/**
	 * Every row but the last is full; the last holds totalItems % columns items, or a full row
	 * when that is 0, so 7 items in 3 columns leave 1 in the last row.
	 */
	private int columnsInRow(int row) {
		if (row < rowCount() - 1) {
			return columns;
		}
		return ((totalItems % columns) == 0) ? columns : (totalItems % columns);
	}

	/**
	 * Per-tick list logic for mode 2, called from isActive; returns true unless it returns the
	 * result of switchTo or close.
	 */
	private boolean handleInput()
	{
		RalrarexService system = RalrarexService.getInstance();
		frame = (frame + 1) % Integer.MAX_VALUE;
		
		// 後付処理
		if ( pendingForm != null )
		{
			// Re-reads MyBilling's item list after a purchase form was pushed from here, so
			// sold-out states are redrawn from the current list.
			rebuildItemList();
			pendingForm = null;
		}
		
		// Phase 0 only queues greetings: flag 131072 limits the three-form introduction to one
		// visit and is saved, with save errors ignored; later visits get the short greeting.
		if ( phase == 0 )
		{
			phase++;

			// 初回ヘルプ
			if (!system.hasFlag(131072)) {
				switchTo(SubForm.createTalkForm(5, RalrarexText.localize("ここは、世界的に見て超レアな<br>｢コイン｣を売るお店ですよ。"), ""));
				switchTo(SubForm.createTalkForm(5, 
						RalrarexText.localize("なかなかの金額だからよく考えて買っていってくださいね。"), ""));
				
				switchTo(SubForm.createTalkForm(5, RalrarexText.localize("フフフ。"), ""));
				system.setFlag(131072);
				
				// 保存
				try {
					system.save();
				} catch (Exception e) {
					
				}
			}
			else {
				switchTo(SubForm.createTalkForm(5, RalrarexText.localize("フフフ<br>いらっしゃい。"), ""));
			}
			return true;
		}
		else if ( phase == 1 )
		{
			// Phase 1 starts the item fetch unless the form was re-entered; items stays null until
			// isActive rebuilds it after the job, so the return below holds input until then.
			phase++;

			// アイテム準備中
			if ( reentered == false )
			{
				startWork(WORK_GET_ITEM);
				return true;
			}
		}
		
		if ( items == null )
		{
			return true;
		}
		
		final int SPACING_Y = 27;
		final int ROW_PITCH = 29;
		scrollAxis = 27;
		spacing = 2;
		final int SPACING = 2;
		final int SCROLL_AREA_H = visibleCount * SPACING_Y + (visibleCount - 1) * SPACING;
		final int CELL_SPACING = 2;
		final int CELL_HEIGHT = 27;
		// With 10 rows the content is 10*27 + 9*2 = 288 pixels, leaving 288 - 172 = 116 pixels of
		// scroll.
		final int FULL_SIZE = rowCount() * CELL_HEIGHT + (rowCount() - 1) * CELL_SPACING;
		final int SCROLLABLE_HEIGHT = FULL_SIZE - SCROLL_AREA_H;
		// Top visible row derived from the pixel offset: an offset of -58 gives row 2.
		int rdy = Math.abs(scrollOffset) / ROW_PITCH;
		boolean down = canvas.isKeyRepeated(524288);
		boolean up = canvas.isKeyRepeated(131072);
		boolean right = canvas.isKeyRepeated(262144);
		boolean left = canvas.isKeyRepeated(65536);
		
		// Without up or down, leftover fling moves the list: velocity 10 adds 10 to the remainder,
		// decays to about 5.71 and shifts scrollOffset by -10; below 0.5 it stops.
		if ( !down && !up )
		{
			if ( scrollVelocity != 0 )
			{
				scrollRemainder += scrollVelocity;
				scrollVelocity /= 1.75F;
				if ( Math.abs(scrollVelocity) < 0.5F )
				{
					scrollVelocity = 0.0F;
				}
				int n = (int)scrollRemainder;
				scrollRemainder -= n;
				scrollOffset += -n;
			}
		}
		else
		{
			// Down moves one row and wraps from the last row to row 0; firstRow advances only when
			// the cursor passes the bottom visible row.
			if (down) {
				cursor.y++;
				if (cursor.y > rowCount() - 1) {
					cursor.y = 0;
				}
				if (rowCount() > visibleCount) {
					if (cursor.y > firstRow + visibleCount - 1) {
						firstRow = (firstRow + 1) % (rowCount() - visibleCount + 1);
					}
					else if (cursor.y == 0) {
						firstRow = 0;
					}
				}
				if (cursor.y == rowCount() - 1) {
					// lastRowIndex is below rowCount only when cursor.x is past the items in the
					// last row, so the cursor is pulled back to that row's last column.
					if (lastRowIndex() < rowCount()) {
						cursor.x = columnsInCurrentRow() - 1;
					}
				}
				// Keeps the cursor row inside the viewport: moving to row 7 with rdy 1 and 6
				// visible rows sets scrollOffset to (7 - 6 + 1) * -29 = -58.
				if (cursor.y - rdy > visibleCount - 1) {
					scrollOffset = (cursor.y - visibleCount + 1) * -ROW_PITCH;
				}
				else if (cursor.y < rdy) {
					scrollOffset = cursor.y * -ROW_PITCH;
				}
			} else if (up) {
				// Up wraps from row 0 to the last row; Math.max keeps it at 0 when there are no
				// rows.
				cursor.y--;
				if (cursor.y < 0) {
					cursor.y = Math.max(rowCount() - 1, 0);
					if (lastRowIndex() < rowCount()) {
						cursor.x = columnsInCurrentRow() - 1;
					}
				}
				if (rowCount() > visibleCount) {
					if (cursor.y < firstRow) {
						// Steps firstRow back modulo the number of possible top rows, rowCount -
						// visibleCount + 1; adding that count first keeps the result non-negative.
						firstRow = (firstRow - 1 + (rowCount() - visibleCount + 1))
								% (rowCount() - visibleCount + 1);
					}
					else if (cursor.y == rowCount() - 1) {
						firstRow = rowCount() - visibleCount;
					}
				}
				if ( cursor.y < rdy )
				{
					scrollOffset = cursor.y * -ROW_PITCH;
				}
				if ( cursor.y > visibleCount + rdy - 1 )
				{
					scrollOffset = (cursor.y - visibleCount + 1) * -ROW_PITCH;
				}
			}
			// The first and last rows snap to the ends: with 10 rows and 6 visible, the last row
			// sets scrollOffset to -4 * 29 = -116, the full scroll range.
			if (cursor.y == 0) {
				scrollOffset = 0;
				firstRow = 0;
				rdy = 0;
			}
			else if (cursor.y == rowCount() - 1) {
				scrollOffset = (rowCount() - visibleCount) * -ROW_PITCH;
				rdy = rowCount() - visibleCount;
			}
			
			// Key movement cancels any fling still in progress.
			scrollVelocity = 0;
		}
		
		// Left and right wrap within the current row's item count, not the full column count.
		if ((right) || (left)) {
			if (right) {
				cursor.x++;
				if (cursor.x > columnsInCurrentRow() - 1) {
					cursor.x = 0;
				}
			} else if (left) {
				cursor.x--;
				if (cursor.x < 0) {
					cursor.x = columnsInCurrentRow() - 1;
				}
			}
		}
		
		// With one column this is simply cursor.y.
		selectedIndex = cursor.x + cursor.y * columns;
		// firstRow is re-derived from rdy every tick through AppData.clamp with bounds 0 and
		// itemCount - visibleCount.
		firstRow = AppData.clamp(rdy, 0, itemCount  - visibleCount);
		
		// The offset's lower bound is minus the scrollable height, or 0 when all rows fit.
		final int max = (rowCount() < visibleCount) ? 0 : SCROLLABLE_HEIGHT;
		scrollOffset = AppData.clamp(scrollOffset, -max, 0);

		// 操作中かどうか
		if (scrollVelocity > 0 || 
				dragging || 
				this.canvas.isPressed(524288) || 
				this.canvas.isPressed(131072)) {
			// After movement stops, bounceTimer rises by one per tick from -10 to 10, so the gauge
			// colour eases over about 20 idle ticks.
			bounceTimer = -10;
		}
		else {
			bounceTimer++;
			if (bounceTimer > 10) {
				bounceTimer = 10;
			}
		}
		
		pulseColor = Graph.easeInt(255, 128, 10, bounceTimer, -80);
		
		if (canvas.isPressed(1 << 20))
		{
			// Confirm on a row index past the item array does nothing.
			if (selectedIndex < items.length) {
				BillingItem item = items[selectedIndex];
				
				// 売り切れ
				if ( item.getStatus() == 1 )
				{
					// Only status 1 blocks the purchase here and returns the talk form.
					return switchTo(SubForm.createTalkForm(5, RalrarexText.localize("あー、残念ながら<br>そちらは<co=60,100,200>売り切れ</co>です。<br>他の商品もご覧下さいませ。"), String.valueOf(-1)));
				}
				item.getCategory().equals("coin");
				
				// The purchase warning shows once per flag 524288, which run also checks before
				// granting, so it is not repeated there.
				if ( system.hasFlag(524288) == false )
				{
					switchTo(SubForm.createTalkForm(5, RalrarexText.localize("おや、お目が高いですね。"), ""));
					switchTo(SubForm.createTalkForm(5, RalrarexText.localize("こちらは<co=60,100,200>現実のお金で購入する</co>ステキな商品です。"), ""));
					switchTo(SubForm.createTalkForm(5, RalrarexText.localize("ちびっこは、<co=60,100,200>保護者の方</co>に確認してから購入するようにして下さいね。フフフ。"), ""));
					system.setFlag(524288);
					
					// 保存
					try{
						system.save();
					}
					catch(Exception e)
					{
						
					}
				}
				
				// The mode-3 child carries the item and reentered = true so its update skips a new
				// fetch; holding it in pendingForm triggers the list rebuild on the next
				// handleInput.
				purchasing = true;
				pendingForm = new BillingForm(3);
				pendingForm.selectedItem = item;
				pendingForm.reentered = true;
				return switchTo(pendingForm);
			}
		} else {
			// Soft key 3 leaves the shop; flag 262144 limits the longer farewell to the first
			// exit, then close ends this form.
			if ( AppData.isSoftKeyPressed(3) ) {
				if ( system.hasFlag(262144) == false )
				{
					switchTo(SubForm.createTalkForm(5, 
							RalrarexText.localize("これからいつでもお店はありますからいつでも来て下さいね。"), ""));
					system.setFlag(262144);

					// 保存
					try{
						system.save();
					}
					catch(Exception e)
					{
						
					}
				}
				else {
					switchTo(SubForm.createTalkForm(5, RalrarexText.localize("フフフ<br>また来てくださいね。"), ""));
				}
				return close();
			}
			AppData.isSoftKeyPressed(28);
		}
		
		return true;
	}

	/**
	 * Sets the two title labels from formOffsets columns 0 and 1 for the current mode, or label 0
	 * for both while a job is outstanding.
	 */
	private void updateLayout() {
		final int labelIndex = formOffsets[mode5][0];
		final int actions = formOffsets[mode5][1];
		int titleLabel = labelIndex;
		int messageLabel = actions;
		
		if ( workState != WORK_NONE )
		{
			titleLabel = 0;
			messageLabel = 0;
		}
		
		setTitles(AppData.labels[titleLabel], AppData.labels[messageLabel]);
	}
	
	/**
	 * 表示するアイテム一覧を作成
	 */
	private void rebuildItemList() {
		// Groups items: each ungrouped timed item (duration not -1) starts a group that claims
		// later timed items with the same group name, and untimed items stay alone; durations A
		// 30, B -1, C 90 with A and C sharing a name give A = 0, B = 1, C = 0.
		final BillingItem[] temp = MyBilling.getInstance().getItemList().toArray(new BillingItem[0]);
		final int[] groups = new int[temp.length];
		
		int nextid = 0;
		{
			for (int i = 0; i < groups.length; ++i)
			{
				groups[i] = -1;
			}
		}
		for (int i = 0; i < temp.length; ++i)
		{
			if (groups[i] == -1)
			{
				if (temp[i].getDuration() != -1)
				{
					for (int j = i + 1; j < temp.length; j++)
					{
						if (temp[j].getDuration() == -1)
						{
							continue;
						}
						if (temp[i].getGroupName().equals(temp[j].getGroupName()))
						{
							groups[j] = nextid;
						}
					}
				}
				groups[i] = nextid;
				nextid++;
			}
		}
		Vector selectedlist = new Vector();
		// Per group the unsold item with the shortest duration is kept, else the sold one with the
		// longest; ties keep the first, and groups stay in the order of their first member.
		for (int i = 0; i < nextid; ++i)
		{
			int mindur = Integer.MAX_VALUE;
			int maxdur = Integer.MIN_VALUE;
			BillingItem curavail = null;
			BillingItem cursold = null;
			for (int j = 0; j < groups.length; j++)
			{
				if (groups[j] == i)
				{
					BillingItem current = temp[j];
					
					// 未購入の中で期間が最短のものを優先
					if (current.getStatus() == 0 && current.getDuration() < mindur) {
							mindur = current.getDuration();
							curavail = current;
					}
					if ((current.getStatus() != 0) && (current.getDuration() > maxdur)) {
							maxdur = current.getDuration();
							cursold = current;
					}
				}
			}
			if (curavail != null) {
				selectedlist.addElement(curavail);							
			}
			else if (cursold != null) {
				selectedlist.addElement(cursold);
			}
		}
		
		// Mode 2 keeps only the "coin" category, walking backwards so removals do not shift
		// entries still to be visited.
		if (mode5 == 2) {
			for (int j = selectedlist.size() - 1; j >= 0; j--) {
				BillingItem head = (BillingItem) selectedlist.elementAt(j);
				
				if (!head.getCategory().equals("coin")) {
					selectedlist.removeElementAt(j);
				}
			}
		}
		
		items = new BillingItem[selectedlist.size()];
		
		for (int j = 0; j < items.length; j++) {
			items[j] = (BillingItem) selectedlist.elementAt(j);
		}
		
		itemCount = items.length;
		totalItems = itemCount;
		
		// With an empty list selectedIndex ends at -1, since 0 is above items.length - 1.
		if ( selectedIndex < 0 )
		{
			selectedIndex = 0;
		}
		if ( selectedIndex > items.length - 1 )
		{
			selectedIndex = items.length - 1;
		}
	}

	/**
	 * Ceiling division of items by columns: 7 items in 3 columns make 3 rows.
	 */
	private int rowCount() {
		return (columns == 0) ? 0 : totalItems / columns + ((totalItems % columns > 0) ? 1 : 0);
	}
	
	/**
	 * Returns rowCount when cursor.x fits within the last row, otherwise rowCount - 1.
	 */
	private int lastRowIndex() {
		return (cursor.x < columnsInRow((rowCount() - 1))) ? rowCount() : rowCount() - 1;
	}
	
	private int columnsInCurrentRow() {
		return columnsInRow(cursor.y);
	}

	/**
	 * Only the bits above the low 16 of id pick the property: 1 << 17 reads selectedIndex, 1 << 18
	 * reads firstRow, and other ids reach the superclass with the low bits cleared.
	 */
	@Override
	public final int getProperty(int id, int hint) {
		final int  p2 = (id & ~0xFFFF);
		switch (p2) {
		case 1 << 17:
			return selectedIndex; 
		case 1 << 18:
			return firstRow; 
		default:
			return super.getProperty(p2, hint);
		}
	}

	/**
	 * In mode 2, list components of type 4 record the touched index and turn action 1 into a key
	 * click; components of type 17 drive drag scrolling. Returns false when it handled the event.
	 */
	@Override
	public final boolean onTouch(TouchEvent e) {
		TouchComponent target = e.component;
		if (mode5 == 2 && target.type == 4) {// List
			switch (e.action) {
			case 1:
			case 2:
				touchedIndex = target.index;
				if (e.action == 1) {
					canvas.keyClicked(2048);	
				}
				break;
			}
			return false;
		}
		else if (target.type == 17) {
			final int type = e.action;
			final int index = target.index;
			final TouchComponent touched = e.component;
			final float mx = e.x;
			final float my = e.y;
			dragOffset = 0;
			switch (type) {
			case 0:
				touchHistory.clear();
				dragging = true;
				tapEnabled = true;
				break;
			case 1:
				if (touchHistory.size() > 0 && dragging) {
					// firstElement is the most recent stored position, since entries are inserted
					// at index 0, so the fling speed is the change since the last move event.
					final int[] last = (int[]) touchHistory.firstElement();
					if (scrollAxis > 0) {
						scrollVelocity = (int) my - last[1];
					}
					else {
						scrollVelocity = (int) mx - last[0];
					}
					scrollRemainder = 0;
				}
				dragDistance = 0;
				dragging = false;
				break;
			case 5:
				if (touchHistory.size()  == 0) {
					
				}
				break;
			case 8:
				if (dragging) {
					if (scrollAxis > 0) {
						// Adds the event's y to the offset and bounds it with scrollAxis as row
						// height: 10 rows give a limit of 288 - 172 = 116.
						scrollOffset += my;
						// スクロールできる範囲を計算
						final int v = scrollAxis * visibleCount +
							spacing * (visibleCount - 1);
						final int dh = (scrollAxis * rowCount() +
							spacing * (rowCount() - 1)) - v;
						final int max = (rowCount() < visibleCount) ? 0 : dh;
						scrollOffset = AppData.clamp(scrollOffset, -max, 0);
						dragDistance += my;
					}
					else if (dragIndex > 0) {
						scrollOffset += mx;
						// スクロールできる範囲を計算
						final int v = dragIndex * columns +
							spacing * (columns - 1);
						final int dh = (dragIndex * itemCount +
								spacing * (itemCount - 1)) - v;
						final int max = (itemCount < columns) ? 0 : dh;
						scrollOffset = AppData.clamp(scrollOffset, -max, 0);
						dragDistance += mx;
					}
					// Once the drag totals more than 3 pixels either way, the release no longer
					// counts as a tap.
					if (Math.abs(dragDistance) > 3) {
						tapEnabled = false;
					}
				}

				// ドラッグ履歴を保存
				int[] event;
				// History holds at most 5 arrays: once full, the oldest array at the end is reused
				// for the new position and moved to the front.
				if (touchHistory.size() < 5) {
					event = new int[] { (int) mx, (int) my };
				}
				else {
					event = (int[]) touchHistory.lastElement();
					event[0] = (int) mx;
					event[1] = (int) my;
					touchHistory.removeElementAt(touchHistory.size() - 1);
				}
				touchHistory.insertElementAt(event, 0);

				break;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Mirrors getProperty; for 1 << 17 the cursor is rebuilt from the index when columns is
	 * positive, as a grid position when more than one row is visible and as a column alone
	 * otherwise.
	 */
	@Override
	public final void setProperty(int id, int value) {
		final int  p2 = (id & ~0xFFFF);
		switch (p2) {
		case 1 << 17:
			selectedIndex = value;
			if (columns > 0) {
				if (visibleCount > 1) {
					cursor.x = selectedIndex % columns;
					cursor.y = selectedIndex / columns;
				}
				else {
					cursor.x = selectedIndex;
				}
			}
			break;
		case 1 << 18:
			firstRow = value;
			break;
		default:
			super.setProperty(p2, value);
			break;
		}
	}

	/**
	 * Shifts by formOffsets column 2 when the first form is the game form, and centres a 240 by
	 * 240 layout on larger views: a 480 by 320 view adds 120 and 40.
	 */
	@Override
	public final void draw(Graphics g) {
		super.draw(g);
		int cx = offsetX;
		int cy = offsetY;
		
		final FormBase curform = formManager.getForm(0);
		final AppData ad = appData;
		if (curform == ad.gameForm) {
			cy += formOffsets[mode5][2];
		}
		if (gameView.getWidth() > 240 || gameView.getHeight() > 240) {
			cx += (gameView.getWidth() - 240) / 2;
			cy += (gameView.getHeight() - 240) / 2;
		}
		g.setTranslate(cx, cy);
		// Every early return still reaches finally, which resets the translation; exceptions
		// raised while drawing are caught and dropped.
		try {
			if ( suspended )
			{
				return;
			}
			
			// When another form is on top, drawing goes on only if it is a priority-4 SubForm that
			// is wide or has formType equal to mode5, and every form above this one is a wide
			// priority-4 SubForm.
			if ( AppData.isCurrentForm(this) == false )
			{
				FormBase top = formManager.getCurrentForm();
				
				if ( top.getPriority() != 4 )
				{
					return;
				}
				
				SubForm sub = (SubForm)top;
				if ( sub.isWide() == false && sub.formType != mode5 )
				{
					return;
				}
				
				// 手前のフォームが全てワイドフォームかどうか確認
				for (int i = formManager.getFormCount()-2; i >= 0; --i)
				{
					FormBase form = formManager.getForm(i);
					if (form == this)
					{
						break;
					}
					if (form.getPriority() != 4 || ((SubForm)form).isWide() == false) 
					{
						return;
					}
				}
			}
			
			// 最前面にないフォームは描画しない
			if ( isCurrentForm() == false )
			{
				return;
			}
			
			// While a job runs, ticks 0 and 1 keep drawing after a 50 ms sleep, tick 1 also
			// refreshes the form manager, and from tick 2 only ConnectForm's screen is drawn.
			if ( workState != WORK_NONE )
			{
				if ( retryCount == 1 )
				{
					FormManager.getInstance().refresh();
				}
				else if ( retryCount > 1 )
				{
					ConnectForm.render(g);
				}
				if ( retryCount > 1 )
				{
					return;
				}
				
				try
				{
					Thread.yield();
					Thread.sleep(50);
				}
				catch(Exception e)
				{
					
				}
			}
			
			else
			{
				// Mode 0 shows the notice page number as noticeIndex + 1 over the page count.
				if (mode5 == 0) {
					drawTextBox(g, 180, 180, RalrarexText.localize("購入の注意点") + " " + (noticeIndex + 1) + "/" + notices.length, 
							7, 25, 9, 3);
					AppData.drawInnerFrame(g, 37, 55, 203, 202);
					noticeLayout.paint(g, 48, 70);
				}
				
				else if (mode5 == 1) {
					AppData.drawTitleWindow(g, 190, 180, 0, RalrarexText.localize("メッセージ"));
					AppData.drawInnerFrame(g, 34, 54, 206, 181);
					noticeLayout.paint(g, 40, 68);
					layoutButton(g, RalrarexText.localize("了解"), 120, 189, true, 1, true);
					GameView.setBackKey(4);
				}
				else if (mode5 == 2) {
					drawCoinPage(g);
				}
				else if (mode5 == 3) {
					// Button 0 opens the terms and button 1 buys; their touch ids 1 << 17 and 1 |
					// (1 << 17) differ only in the lowest bit.
					int[] pos = drawTextBox(g, 222, 191, RalrarexText.localize("アイテムの購入"), 9, 21, 25, 4);

					g.setRgb(55, 55, 55);
					int lx = 5;
					int[] lp = layoutButton(g, RalrarexText.localize("利用規約を読む(必読)"), 120, pos[0] + lx,
							selectedIndex == 0, 10, selectedIndex == 0);
					GameView.addTouchArea(g, 3, lp[0], lp[1], lp[2], lp[3], 1 << 17, 
							TouchOption.create(256).setHitRect(new int[] {lp[0], lp[1], lp[2], lp[3]}).margin(20, 20, 20, 20));
					
					// 商品欄
					final int F_PURCHASE_BOX_H = 53;
					final int ITEM_TOP_ANCHOR = pos[6] + 4 + 8;
					int bx = 23;
					int w;
					// Non-Japanese layouts move the item box 2 pixels left and widen it from 193
					// to 197.
					if (!Language.isJapanese()) {
						bx = 21;
						w = 197;
					}
					else {
						w = 193;
					}
					
					g.setColor(Graphics.argb(19, 73, 130));
					g.drawRectFrame(bx, ITEM_TOP_ANCHOR, w - 1,  
							F_PURCHASE_BOX_H);
					drawGradientBand(g, bx + 1, ITEM_TOP_ANCHOR + 1,
							w - 2);
					
					// Clips the icons to the bottom of the 53-pixel item box.
					g.setClip(0, 0, gameView.getWidth(), ITEM_TOP_ANCHOR + 1 + 54 - 2);
					
					billingResources.drawSeb(g, pos[9] + 68, pos[6] + 64 + 10, 
							4);
					billingResources.drawSeb(g, pos[9] + 84, pos[6] + 64 + 10, 
							3);
					billingResources.drawFrame(g, pos[3] + 128, pos[6] + 64 + 9, 
							0, 1);
					g.resetClip();

					int tx = pos[9] + 35;
					int tc1 = Graphics.argb(79, 79, 79);
					int tc2 = Graphics.argb(236, 241, 249);
					drawColoredRect(g, tx, 87, 131, 20, tc1);
					fillColoredRect(g, tx + 1, 88, 130, 19, tc2);
				
					// ｺｲﾝのとき数値
					if (selectedItem.getCategory().equals("coin")) {
						billingResources.drawFrame(g, tx + 4 + 4, ITEM_TOP_ANCHOR + 6 + 9 + 3, 
								2, 0);
						
						String[] levels = StringUtil.splitTrimmed(selectedItem.getTitle(), "|");
						AppData.drawNumberRight(g,	selectedItem.getLevel(), tx + 4 + 18 + 3, ITEM_TOP_ANCHOR + 3 + 6 + 9 + 1);
						g.setRgb(79, 79, 79);
						TextFormat format = TextFormat.parse("10,,+2");
						final String innerMid = levels[2];
						
						int hori = (String.valueOf(selectedItem.getLevel())).length() * 9;
						
						g.drawFormattedText(format, innerMid, tx + 4 + 18 + hori + ((Language.isJapanese()) ? 3 : 5),
								ITEM_TOP_ANCHOR + 3 + 6 + 9, 1);
					}
					else {
						g.setRgb(79, 79, 79);
						TextFormat format = TextFormat.parse("10,+70,+3");
						g.drawFormattedText(format, selectedItem.getTitle(), tx + 4, ITEM_TOP_ANCHOR + 3 + 6 + 9, 1);
					}
					g.setRgb(248, 248, 251);

					if ( selectedItem.getDescription().length() > 0 )
					{
						g.drawStringStyled(selectedItem.getDescription(), pos[9] + 162, ITEM_TOP_ANCHOR + 3 + 6 + 9, Graphics.argb(29, 73, 156), 4);
					}
					
					final int KIYAKU_TOP_ANCHOR = pos[6] + 59 + 8;
					drawFramedBox(
							g,
							23,
							KIYAKU_TOP_ANCHOR,
							w,
							46,
							Graphics.argb(7, 57, 159),
							Graphics.argb(206, 217, 152),
							Graphics.argb(114, 140, 174));
					String c = RalrarexText.localize("規約に同意してﾏｰｹｯﾄへ移動");
					g.setRgb(255, 251, 240);
					TextFormat format = TextFormat.parse("10,,+1");
					g.drawFormattedText(format, c, 120, KIYAKU_TOP_ANCHOR + 8 + 14, 2);
					
					// 規約同意して買いに行く
					g.setRgb(55, 55, 55);
					
					// A form re-entered from the list shows the shorter label, since the terms
					// were offered on the list visit.
					int[] fp = layoutButton(g, 
							((reentered) ? RalrarexText.localize("買いに行く") : 
							RalrarexText.localize("規約に同意して買いに行く")), 120, pos[8] + 4 + 2,
						selectedIndex == 1, 10, selectedIndex == 1);
					GameView.addTouchArea(g, 3, fp[0], fp[1], fp[2], fp[3], 1 | (1 << 17), 
							TouchOption.create(256).setHitRect(new int[] {fp[0], fp[1], fp[2], fp[3]}).margin(20, 20, 20, 20));
				}
				else if (mode5 == 4) {
					final int[] fpos = drawTextBox(
							g,
							214,
							118,
							RalrarexText.localize("報告"),
							6,
							4,
							7,
							4);
					billingResources.drawFrame(g, fpos[9] + 4, fpos[6] + 6, 
							5, 0);
					
					// Timeline by frame: frames 4 to 19 step an overlay through frames 0 to 3 with
					// a sound at 4, sequence 7 animates from 20, the message is revealed one pixel
					// per frame from 25, and a final sprite appears at 50.
					int f = (frame >= 20) ? frame : 0;
					int f2 = f % billingResources.sebs[7].getFrameCount();
					billingResources.sebs[7].draw(g, fpos[9] + 46, fpos[6] + 70,
							billingResources.images, f2);
					
					int vIconX = fpos[9] + 14 + 10;
					final int vIconY = fpos[6] + 15;
					billingResources.drawSeb(g, vIconX + 3, vIconY + 3, 2);
					billingResources.drawSeb(g, vIconX + 20, vIconY + 3, 8);
					
					if (frame >= 4 && frame < 20) {
						int vIconY3 = (frame - 4) / 4;
						vIconX += 8;
						billingResources.drawFrame(g, vIconX, vIconY + 8,
								9, vIconY3);
						
						if (frame == 4) {
							appData.playSound(9);
						}
					}
					
					int clr = 0;
					final int priceTextY = fpos[6] + 41 - 25;
					g.setRgb(0, 128, 255);
					if (frame < 10) {
						// For the first 10 frames the price text's x is shifted by Graph.easeInt;
						// after that it sits at 167.
						clr = Graph.easeInt(-80, 0, 10, frame, -80);
					}
					
					g.setClip(117, priceTextY, 100, 16);
					
					// A single price part is drawn as it is; with two parts the text is the
					// localized first part, the quantity, then the localized second, so "A|B" with
					// quantity 3 reads A3B.
					String[] prices = StringUtil.splitTrimmed(SecureString.stringOf(applyTask.price), "|");
					if( prices.length == 1 )
					{
						// アイテムネームだけの場合
						g.drawString(prices[0], clr + 167, priceTextY, 2);
					}
					else {
						g.drawString(RalrarexText.localize(prices[0]) + applyTask.quantity + RalrarexText.localize(prices[1]), 
								clr + 167, priceTextY, 2);
					}
					g.resetClip();
					
					if (frame >= 25) {
						int textY = fpos[6] + 41;
						int h = frame - 25;
						// The reveal height is capped at the space left below textY.
						int clipH = (h > gameView.getHeight() - textY) ? gameView.getHeight() - textY : h;
						g.setClip(0,
								textY,
								gameView.getWidth(), clipH);
						
						TextLayout.draw(g, RalrarexText.localize("アイテムが無事に\n届きました"),
								fpos[9] + 102 - 4, textY,
								100,
								30,
								Graphics.argb(55, 55, 55), 4, 1);
						g.resetClip();
					}
					if (frame >= 50) {
						appData.imageResources.sebs[11].draw(g, 
								fpos[1] - 17, 
								fpos[2] - 14,
								appData.imageResources.images);
					}

					// Coin deliveries add a resource strip and a fixed note under the report.
					if (SecureString.stringOf(applyTask.category).equals("coin")) {

						int cx2 = fpos[3] - 1;
						int fx3 = fpos[2];

						Lib.drawResourceStrip(g, AppData.getInstance().imageResources, cx2,
								fx3);
						g.setColor(AppData.colorDarkGray);
						g.drawString("購入ｺｲﾝの有効期間は6ヵ月です",
								cx2 + 107,
								fx3 + 4,
								2);
					}

					GameView.setBackKey(2);
				}
				else if (mode5 == 5) {
					// Mode 5 lists two shop buttons 37 pixels apart, each with touch id (2 << 16)
					// | i.
					drawFramedBox(g, 33, 67, 174, 107, Graphics.argb(150, 153, 225), Graphics.argb(85, 87, 171), Graphics.argb(253, 253, 253));
					
					AppData.drawInnerFrame(g, 42, 91, 198, 168);
					g.setRgb(55, 55, 55);
					
					g.drawString(RalrarexText.localize("どちらに入店しますか"), 120, 75, 2);
					
					final String[] labels = {RalrarexText.localize("パンプキン商会"), RalrarexText.localize("チケットショップ")};
					int y = 102;
					for (int i = 0; i < labels.length; ++i) {
						g.setRgb(55, 55, 55);
						
						int[] pos = layoutButton(g, labels[i], 125, y + 2, selectedIndex == i, 1, selectedIndex == i);
						GameView.addTouchArea(g, 3, pos[0], pos[1], pos[2], pos[3], (2 << 16) |  i, null);
						
						// Clips each shop icon to end 4 pixels above the next button's area.
						g.setClip(0, 0, gameView.getWidth(), y + 20 - 4);
						int fy = 0 + 23 + 1;
						int iconX = 55; // x座標
						if (i == 0) {
							billingResources.drawFrame(g, iconX, y + fy, 1, 0);
						}
						else {
							int fy2 = 0 + 23;
							billingResources.drawFrame(g, 
									iconX, 
									y + fy2, 1, 1);
						}
						g.resetClip();
						y = y + 36 + 1;
					}
				}
				else if ( mode5 == 6 )
				{
					// Mode 6 draws a fixed message box; the back key is set as in mode 4.
					AppData.drawLayoutRect(g, 168, 33, 0, gameView.getHeight());
					Lib.drawNestedRects(g, 0, 0, 168, 33, Graphics.argb(150, 188, 251), Graphics.argb(4, 19, 41), Graphics.argb(5, 48, 122));

					g.setColor(AppData.colorWhite);
					g.drawString("購入しませんでした。", 84, 16, 34);
					
					GameView.setBackKey(2);
				}
			}
		} catch (Exception e) {
		} finally {
			g.setTranslate(0, 0);
		}
	}
	
	/**
	 * Per-mode setup: loads the shared resources if missing, resets frame and workState, sets
	 * titles and prepares the mode; mode 0 closes right away.
	 */
	@Override
	public final boolean update() {
		boolean result = true;
		super.update();
		if (billingResources == null) {
			try {
				billingResources = new ResourceManager().clearFlags();
				billingResources.load(Storage.readRecord(false, "billing.dat"));
			} catch (Exception e) {
				billingResources = null;
			}
		}
		frame = 0;
		workState = WORK_NONE;
		
		new Vector();

		final int labelIndex = formOffsets[mode5][0];
		final int actions = formOffsets[mode5][1];
		int titleLabel = labelIndex;
		int messageLabel = actions;
			
		setTitles(AppData.labels[titleLabel], AppData.labels[messageLabel]);
		
		// 利用規約を開く
		if ( mode5 == 0 )
		{
			String url;
			// Opens the localized terms address with Canvas.openUrl and shows a failure message if
			// that returns false; the form closes either way.
			if ( Language.isJapanese() )
			{
				url = "http://policy.example/android/policy/app_gm999_kiyaku.html";
			}
			else
			{
				url = "http://policy.example/android/policy/en/app_gm999_kiyaku.html";
			}
			if ( Canvas.openUrl(url) == false )
			{
				switchTo(SubForm.createPlainMessage(RalrarexText.localize("通信に失敗しました")));
			}
			return(close());
		}
		
		else if (  mode5 == 1 )
		{
			// Mode 1 lays out the notice in a 166 by 124 box with 6 pixels of line spacing.
			String notice = RalrarexText.localize("通信を許可し電波を確認して再起動してください。\n通信OFFの場合は一部の機能がご利用頂けない場合がございます。");
			noticeLayout = new TextLayout();
			noticeLayout.setSize(166, 124);
			noticeLayout.setLineSpacing(6);
			noticeLayout.setColor(Graphics.argb(30, 30, 30));
			noticeLayout.setText(notice);
			noticeLayout.finish();
		} 
		else if ( mode5 == 2)
		{
			// Mode 2 creates the list state; the first items arrive through handleInput's phase 1
			// fetch.
			columns =  1;
			
			visibleCount = 6;
			cursor = new Vector2D();
			
			touchHistory = new FastVector();

		}
		else if (  mode5 == 3 )
		{
			RalrarexService system = RalrarexService.getInstance();
			
			// With a pending purchase, the first visit only sets and saves flag 1048576 and
			// returns without a job; later visits grant at once.
			if ( MyBilling.getInstance().hasPendingPurchase() )
			{
				if ( system.hasFlag(1048576) == false )
				{
					system.setFlag(1048576);
					system.save();
					return result;
				}
				
				startWork(WORK_GRANT_ITEM);
			}
			else 
			{
				// The item with id 0 goes straight to granting once billingChecked is set;
				// otherwise the item list is fetched unless re-entered, and the buy button is
				// preselected.
				if (selectedItem.getId() == 0 && billingChecked) {
					startWork(WORK_GRANT_ITEM);
				}
				else {
					if ( reentered == false )
					{
						startWork(WORK_GET_ITEM);
					}
					selectedIndex = 1;
				}
			}
			
		}
		updateLayout();
		
		return result;
	}
	
	public final boolean isListMode() {
		return (mode5 == 2);
	}
	
	@Override
	public final boolean isVisible() {
		return true;
	}
	
	/**
	 * Per-tick driver: marks the form resumed, consumes any finished job, then handles the current
	 * mode's input, ending with updateLayout.
	 */
	@Override
	public final boolean isActive() {
		super.isActive();
		RalrarexService system = RalrarexService.getInstance();
		suspended = false;
		
		if ( workState != WORK_NONE )
		{
			// 取得処理の結果は開始から最低350ms待ってから反映
			if ( workState != WORK_RUNNING && requestType == WORK_GET_ITEM )
			{
				// A finished item fetch is applied no sooner than 350 ms after run started: if it
				// ended after 120 ms this blocks the caller for 230 ms.
				long d = 350 - (System.currentTimeMillis() - startTime);
				if ( d > 0 )
				{
					try
					{
						Thread.sleep(d);
					}
					catch(InterruptedException e)
					{
						// An interrupt is rethrown unchecked through rethrow, so the
						// InterruptedException itself propagates.
						throw BillingForm.<RuntimeException>rethrow(e);
					}
				}
			}
			
			// While the job runs, the tick is counted for draw and input is skipped.
			if ( workState == WORK_RUNNING )
			{
				retryCount++;
				updateLayout();
				return true;
			}
			
			// On success a fetch rebuilds the list in mode 2 and falls through to input in the
			// same tick, a grant closes the form, and an exchange queues its tasks.
			if ( workState == WORK_DONE )
			{
				workState = WORK_NONE; 
				if ( requestType == WORK_GET_ITEM )
				{
					if ( mode5 == 2 )
					{
						rebuildItemList();
					}
					
				}
				else if ( requestType == WORK_GRANT_ITEM )
				{
					close();
					updateLayout();
					return true;
				}
				else if ( requestType == WORK_GET_EXCHANGE )
				{
					BillingManager bm = BillingManager.getInstance();
					ApplyTask task;
					// Builds an ApplyTask from each code, last code first, keeps those with a
					// target, then commits them all through BillingManager.
					for (int j = taskCodes.length - 1; j >= 0; j--)
					{
						task = new ApplyTask(taskCodes[j]);
						if (task.hasTarget())
						{
							bm.addTask(task);
						}
					}
					system.onUpdate();
					bm.commit(true);
					updateLayout();
					return true;
				}
			}
			
			else if (workState == WORK_FAILED)
			{
				workState = WORK_NONE;
				
				// A failed mode-2 fetch shows four talk forms and closes, once per flag 65536; an
				// exchange failing with result code 210 shows the server's message.
				if ( (requestType == WORK_GET_ITEM) && (mode5 == 2) && (system.hasFlag(65536) == false) )
				{
					switchTo(SubForm.createTalkForm(5, RalrarexText.localize("おっと…<br>本部との<co=60,100,200>通信に失敗</co>してしまいました。"), ""));
					switchTo(SubForm.createTalkForm(5, RalrarexText.localize("電波や通信の状態を確認して<br>もう一回お店に来ると…"), ""));
					switchTo(SubForm.createTalkForm(5, RalrarexText.localize("本来のステキな商品が陳列されますよ。"), ""));
					switchTo(SubForm.createTalkForm(5, RalrarexText.localize("ということで…<br>またお待ちしています。"), ""));
					system.setFlag(65536);
					close();
				} 
				
				else if (requestType == WORK_GET_EXCHANGE && Http.takeResultCode() == 210) {
					switchTo(SubForm.createPlainMessage(Http.takeErrorMessage()));
				}
				else
				{
					// Other failures: a fetch closes and, like a failed exchange, pushes the
					// mode-1 notice; a grant closes instead, first pushing mode 6 if
					// BillingManager reports a cancel.
					if ( requestType == WORK_GET_ITEM )
					{
						close();
					}
					if ( requestType == WORK_GRANT_ITEM )
					{
						if ( BillingManager.getInstance().wasCancelled() )
						{
							switchTo(new BillingForm(6));
						}
						close();
					}
					else
					{
						switchTo(new BillingForm(1));
					}
				}

				updateLayout();
				return true;
			}
		}
		
		int next;
		// Counts the four direction keys handleInput reads as up, down, left and right; two or
		// more held at once clears all keys.
		if ( canvas.isPressed(131072) )
		{
			next = 1;
		}
		else
		{
			next = 0;
		}
		if ( canvas.isPressed(524288) )
		{
			next++;
		}
		if ( canvas.isPressed(65536) )
		{
			next++;
		}
		if ( canvas.isPressed(262144) )
		{
			next++;
		}
		
		if ( next > 1 )
		{
			canvas.clearKeys();
		}
		
		// tick and sequences 9 and 10 advance every tick in every mode.
		tick = (tick + 1) % Integer.MAX_VALUE;
		appData.imageResources.sebs[9].update();
		appData.imageResources.sebs[10].update();

		if ( mode5 == 0 )
		{
			frame = (frame + 1) % Integer.MAX_VALUE;
			
			int nowIndex = noticeIndex;
			
			// Confirm or right moves to the next page and left to the previous, both wrapping; the
			// layout is rebuilt only when the page changed.
			if ( canvas.isPressed(1 << 20) || canvas.isKeyRepeated(262144) )
			{
				noticeIndex = (noticeIndex + 1) % notices.length;
			}
			if ( canvas.isKeyRepeated(65536) )
			{
				noticeIndex = (noticeIndex - 1 + notices.length) % notices.length;
			}
			
			if ( noticeIndex != nowIndex )
			{
				noticeLayout.setText(notices[noticeIndex]);
				noticeLayout.finish();
			}
			
			if ( AppData.isSoftKeyOrKeyPressed(3, 1 << 20) )
			{
				close();
			}
		}
		else if (mode5 == 1) {
			// Confirm or soft key 3 closes the notice.
			if (!canvas.isPressed(1 << 20)) {
				if (AppData.isSoftKeyPressed(3)) {
					close();
				}
			}
			
			else {
				close();
			}
		}
		
		else if (mode5 == 2) {
			handleInput();
		}
		else if (mode5 == 3) {
			// Input is ignored while any form in the manager is a priority-4 SubForm of formType
			// 0.
			boolean bg = false;
			int count = 0;
			for (; count < formManager.getFormCount(); ++count) {
				FormBase element = formManager.getForm(count);
				if (element.getPriority() == 4 &&
						((SubForm) element).formType == 0) {
					bg = true;
					break;
				}
			}
			if (!bg) {
				// Runs only while no work is pending, because the block above returns until
				// workState is WORK_NONE again.
				// Confirm acts on the selected button: the terms page (0) or the purchase (1).
				if (canvas.isKeyRepeated(131072) || canvas.isKeyRepeated(524288)) {
					// Up or down toggles between buttons 0 and 1.
					selectedIndex = 1 - selectedIndex;
				}
				if (AppData.isSoftKeyPressed(3)) {
					close();
				} else if (canvas.isPressed(1 << 20) && selectedIndex == 0) {
					switchTo(new BillingForm(0));
				} else if (canvas.isPressed(1 << 20)) {
					startWork(WORK_GRANT_ITEM);
				}
			}
		}
		
		else if ( mode5 == 4 )
		{
			// The sound plays on the first tick; the first confirm before frame 50 skips ahead to
			// it, and the next grants the task and closes.
			if ( frame == 0 )
			{
				appData.playSound(9);
			}
			frame = (frame + 1) % Integer.MAX_VALUE;
			if ( frame >= 50 )
			{
				appData.imageResources.sebs[11].update();
			}
			
			if ( AppData.isSoftKeyOrKeyPressed(3, 1 << 20) )
			{
				if ( frame < 50 )
				{
					frame = 50;
				}
			
				else
				{
					MyBilling.getInstance().grant(applyTask);
					close(); 
				}
			}
		}
		else if ( mode5 == 5 )
		{
			if (canvas.isKeyRepeated(131072)) {
				// (i - 1 + 2) % 2 and (i + 1 + 2) % 2 both flip between 0 and 1.
				selectedIndex = (selectedIndex - 1 + 2) % 2;
			}
			else if (canvas.isKeyRepeated(524288)) {
				selectedIndex = (selectedIndex + 1 + 2) % 2;
			}
			
			if (canvas.isPressed(1 << 20)) {
				// Choosing the second shop opens the coin list in mode 2; this form closes either
				// way.
				if (selectedIndex != 0) {
					switchTo(new BillingForm(2));
				}
				close();
			}
			else if (AppData.isSoftKeyPressed(3)) {
				close();
			}

		}
		else if (mode5 == 6) 
		{	
			if (canvas.isPressed(1 << 20)) {
				close();
			}
			else if (AppData.isSoftKeyPressed(3)) {
				close();
			}
		}
		
		updateLayout();
		return true;
	}

	/**
	 * Marks billingChecked when a mode-3 form for the item with id 0 finishes; the result is
	 * always true.
	 */
	@Override
	public final boolean isFinished() {
		super.isFinished();
		if (mode5 == 3 && selectedItem.getId() == 0) {
			billingChecked = true;
		}
		return true;
	}

	/**
	 * Blocks on InputPanel until it returns, restores the titles even if the panel throws, and
	 * starts WORK_GET_EXCHANGE only for non-empty text.
	 */
	public final void promptForCode()
	{
		setTitles("", "");

		canvas.clearKeys();
		inputText = null;
		try
		{
			 inputText = new InputPanel(RalrarexText.localize("サポート専用\nｼｮｯﾌﾟｺｰﾄﾞを入力して下さい"), 
					"", 12, RalrarexText.localize("ｼｮｯﾌﾟｺｰﾄﾞ")).showAndWait(canvas);
		}
		finally
		{
			setTitles(AppData.labels[formOffsets[mode5][0]], AppData.labels[formOffsets[mode5][1]]);
			
		}
		if (inputText != null && inputText.length() > 0)
		{
			startWork(WORK_GET_EXCHANGE);
		}
	}
	
	/**
	 * Job body: records startTime, runs the requested job, and ends in WORK_DONE, or in
	 * WORK_FAILED with errorText from any Throwable; worker is cleared either way.
	 */
	@Override
	public void run() {
		startTime = System.currentTimeMillis();
		try {
			RalrarexService system = RalrarexService.getInstance();
			MyBilling bm = MyBilling.getInstance();
			if ( requestType == WORK_GET_ITEM )
			{
				 // A fetch loads the items; in mode 2 it also syncs, and a sync failure still ends
				 // in WORK_DONE.
				 bm.loadItems();
				 if (mode5 == 2) {
					 try {
						 bm.sync(true);
					 }
					 catch (Exception e) {
						
					 }
				 }
			}

			else if(requestType == WORK_GRANT_ITEM)
			{
				// 初回のみ購入前の注意を表示
				if ( system.hasFlag(524288) == false )
				{
					// These talk forms are queued from the job thread before apply runs, once per
					// flag 524288.
					switchTo(SubForm.createTalkForm(5, RalrarexText.localize("おや、お目が高いですね。"), ""));
					switchTo(SubForm.createTalkForm(5, RalrarexText.localize("こちらは<co=60,100,200>現実のお金で購入する</co>ステキな商品です。"), ""));
					switchTo(SubForm.createTalkForm(5, RalrarexText.localize("ちびっこは、<co=60,100,200>保護者の方</co>に確認してから購入するようにして下さいね。フフフ。"), ""));
					system.setFlag(524288);
					
					// 保存
					try{
						system.save();
					}
					catch(Exception e)
					{
						
					}
				}
				
				bm.apply(selectedItem);
			}
			
			else if(requestType == WORK_GET_EXCHANGE)
			{
				taskCodes = RalrarexService.getLines(inputText);
			}
			
			workState = WORK_DONE;
		} catch (Throwable t) {
			errorText = t.toString();
			workState = WORK_FAILED;
			worker = null;
		} finally {
			worker = null;
			
		}
	}
	
	@Override
	public String toString() { return "BillingForm:" + mode5; }

	// 検査例外をそのまま送出する
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * States of workState; WORK_NONE also means no job result is waiting.
	 */
	private static final int WORK_NONE = 0;
	private static final int WORK_RUNNING = 1;
	private static final int WORK_DONE = 2;
	private static final int WORK_FAILED = 3;

	/**
	 * Values of requestType, selecting the branch taken in run and in isActive.
	 */
	private static final int WORK_GET_ITEM = 0;
	private static final int WORK_GRANT_ITEM = 1;
	private static final int WORK_GET_EXCHANGE = 2;
	
	/**
	 * The task shown by mode 4, set by the ApplyTask constructor and passed to MyBilling.grant on
	 * the second confirm.
	 */
	public ApplyTask applyTask;
}
