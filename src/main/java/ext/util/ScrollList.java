/*
 * Keeps selection and scroll state for a grid of itemCount cells laid out in columns, showing
 * visibleRows rows at a time. Each frame, update reads the triggered keys and moves the selection
 * with wraparound. It also applies any fling velocity left by onTouchEvent, clamps scrollPixels
 * and recomputes the gauge alpha. Drags move scrollPixels directly. The drawing side asks for
 * clip, touch areas and gauge using the same geometry. After update or a drag, scrollPixels lies
 * between -maxScroll and 0.
 */
package ext.util;

import java.util.Vector;

import ralrarex.android.graph.Graph;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

import main.AppData;

import surface.GameView;

public class ScrollList {

	private static GameView gameView;
	private static Canvas canvas;

	private int selectedRow;
	private int selectedColumn;
	private int columns;
	private int visibleRows;
	private int totalRows;
	private int itemCount;

	private int cellSize;
	private int cellGap;

	private int firstRow;
	private int flingSpeed;
	private int scrollPixels;

	/**
	 * scrollVelocity is set when a drag ends and decays in update; scrollRemainder holds
	 * fractional pixels not yet applied.
	 */
	private float scrollVelocity;
	private float scrollRemainder;
	private float dragDistance;
	private int touchPointer;
	private boolean dragging;
	private boolean tapEnabled;
	/**
	 * Up to five recent touch points, newest at index 0.
	 */
	private Vector<int[]> touchHistory;

	/**
	 * fadeStep runs from -10 while scrolling up to 10 when idle; alpha is derived from it for
	 * drawGauge.
	 */
	private int alpha;
	private int fadeStep;

	public static void popClip(Graphics g) {
		g.popClip();
	}

	public static void setClipRect(Graphics g, int ax, int ay, int w, int h) {
		g.setClipRect(ax, ay, w, h);
	}

	public static void endClip(Graphics g) {
		g.resetClip();
	}

	/**
	 * Returns rowCount() when selectedColumn still fits in the last row, else rowCount() - 1, so
	 * comparing with rowCount() detects a column the shorter last row lacks. With 10 items in 4
	 * columns the last row has 2 cells, so column 3 is caught.
	 */
	private int getLastRowIndex() {
		if (selectedColumn < columnsInRow(rowCount() - 1)) {
			return rowCount();
		}
		return rowCount() - 1;
	}

	private void addRowArea(Graphics g, int ax, int ay, int w, int h, int top, int viewHeight,
			int flags, int mode) {
		if (!this.tapEnabled) {
			return;
		}
		// Trim the bar to the visible area
		int overTop = ay - (top - 2);
		int overBottom = ay + h - (top - 2 + viewHeight + 4);
		if (overTop < 0) {
			h += overTop;
			ay = top - 2;
		} else if (overBottom > 0) {
			h -= overBottom;
		}
		// A bar wholly outside the band ends with h of zero or less and registers nothing.
		if (h > 0) {
			GameView.addTouchArea(g, 10, ax, ay, w, h, 0x20000 | flags,
					TouchOption.create().setFlags(mode).margin(0, 0, 0, 0));
		}
	}

	/**
	 * Every row but the last is full; the last holds the remainder, or a full row when itemCount
	 * divides evenly. For example, 10 items in 4 columns give 4, 4 and 2.
	 */
	private int columnsInRow(int r) {
		if (r < rowCount() - 1) {
			return this.columns;
		}
		int l = this.itemCount % this.columns;
		if (l == 0) {
			return this.columns;
		}
		return l;
	}

	/**
	 * Rounds itemCount / columns up, so 10 items in 4 columns make 3 rows; zero columns yields
	 * zero rows instead of dividing by zero.
	 */
	private int rowCount() {
		if (this.columns == 0) {
			return 0;
		}
		int num = this.itemCount / this.columns;
		if ((this.itemCount % this.columns) > 0) {
			return num + 1;
		}
		return num;
	}

	private int getSelectedRowColumns() {
		return columnsInRow(this.selectedRow);
	}

	public ScrollList(int columns, int visibleRows, int totalRows, int itemCount, int cellSize,
			int cellGap) {
		this.columns = columns;
		this.visibleRows = visibleRows;
		this.totalRows = totalRows;
		this.itemCount = itemCount;
		this.cellSize = cellSize;
		this.cellGap = cellGap;
		gameView = GameView.getInstance();
		canvas = Canvas.getInstance();

		this.selectedColumn = 0;
		this.selectedRow = 0;
		this.firstRow = 0;
		this.scrollPixels = 0;
		this.flingSpeed = 0;
		this.scrollVelocity = 0f;
		this.scrollRemainder = 0f;
		this.dragDistance = 0f;
		this.dragging = false;
		this.tapEnabled = true;
		this.touchHistory = new Vector<int[]>();
		this.alpha = 255;
		this.fadeStep = -10;
		this.touchPointer = -1;
	}

	/**
	 * Returns the key bits handled this frame: an up or down bit replaces result, and a left or
	 * right bit is ORed in.
	 */
	public final int update() {
		if (!gameView.isTouching()) {
			// While no touch is held, flingSpeed keeps 70 percent per frame, so 100 becomes 70,
			// then 49.
			this.flingSpeed = (this.flingSpeed * 70) / 100;
		}

		int maxScroll;
		int result = 0;
		int rowStride = this.cellSize + this.cellGap;
		// With cellSize 40, cellGap 4 and 5 visible rows, rowStride is 44 and viewHeight is 216,
		// the same as getViewHeight.
		int viewHeight = (this.cellSize * this.visibleRows) + (this.cellGap * (this.visibleRows - 1));
		int contentHeight = (this.cellSize * rowCount()) + (this.cellGap * (rowCount() - 1));
		// scrollPixels is zero or negative, so its magnitude divided by the stride gives the top
		// row; -100 with stride 44 gives row 2.
		int topRow = Math.abs(this.scrollPixels) / rowStride;
		boolean downPressed = canvas.isKeyTriggered(524288);
		boolean upPressed = canvas.isKeyTriggered(131072);
		boolean rightPressed = canvas.isKeyTriggered(262144);
		boolean leftPressed = canvas.isKeyTriggered(65536);

		if (downPressed || upPressed) {
			if (downPressed) {
				result = 524288;
				this.selectedRow++;
				if (this.selectedRow > rowCount() - 1) {
					this.selectedRow = 0;
				}
				if (rowCount() > this.visibleRows) {
					if (this.selectedRow > ((this.firstRow + this.visibleRows) - 1)) {
						this.firstRow = (this.firstRow + 1)
								% ((rowCount() - this.visibleRows) + 1);
					} else if (this.selectedRow == 0) {
						this.firstRow = 0;
					}
				}

				// Landing on a short last row pulls selectedColumn back onto that row's final
				// cell.
				if (this.selectedRow == (rowCount() - 1)) {
					if (getLastRowIndex() < rowCount()) {
						this.selectedColumn = getSelectedRowColumns() - 1;
					}
				}

				// A selection below the window scrolls so it becomes the bottom visible row; row 5
				// with 5 visible rows and stride 44 gives -44. A selection above the window
				// becomes the top row.
				if ((this.selectedRow - topRow) > (this.visibleRows - 1)) {
					this.scrollPixels = -rowStride * (this.selectedRow - this.visibleRows + 1);
				} else if (this.selectedRow < topRow) {
					this.scrollPixels = -rowStride * this.selectedRow;
				}
			} else if (upPressed) {
				result = 131072;
				this.selectedRow--;
				if (this.selectedRow < 0) {
					this.selectedRow = Math.max(rowCount() - 1, 0);

					if (getLastRowIndex() < rowCount()) {
						this.selectedColumn = getSelectedRowColumns() - 1;
					}
				}

				if (rowCount() > this.visibleRows) {
					if (this.selectedRow < this.firstRow) {
						this.firstRow = (this.firstRow - 1 + (rowCount() - this.visibleRows + 1))
								% (rowCount() - this.visibleRows + 1);
					} else if (this.selectedRow == (rowCount() - 1)) {
						this.firstRow = rowCount() - this.visibleRows;
					}
				}
				if (this.selectedRow < topRow) {
					this.scrollPixels = -rowStride * this.selectedRow;
				}
				if (this.selectedRow > (this.visibleRows + topRow - 1)) {
					this.scrollPixels = -rowStride * (this.selectedRow - this.visibleRows + 1);
				}
			}
			// The first and last rows snap fully to the top or bottom. For the last row, with
			// fewer rows than visibleRows the value is positive, and the clamp below returns it to
			// 0.
			if (this.selectedRow == 0) {
				this.scrollPixels = 0;
				this.firstRow = 0;
				topRow = 0;
			} else if (this.selectedRow == (rowCount() - 1)) {
				this.scrollPixels = -rowStride * (rowCount() - this.visibleRows);
				topRow = rowCount() - this.visibleRows;
			}
			this.scrollVelocity = 0f;
		} else if (this.scrollVelocity != 0f) {
			// Velocity shrinks by a factor of 1.2 per frame and stops below 0.5. Only whole pixels
			// are applied, and the fraction carries over: 6 moves 6 pixels, then 5, then 4.17
			// moves 4 and keeps 0.17.
			this.scrollRemainder += this.scrollVelocity;
			this.scrollVelocity /= 1.2f;
			if (Math.abs(this.scrollVelocity) < 0.5f) {
				this.scrollVelocity = 0f;
			}
			int step = (int) this.scrollRemainder;
			this.scrollRemainder += -step;
			this.scrollPixels -= step;
		}

		// Moving right past a row's end goes to column 0 of the next row, and from the last row
		// back to row 0. Moving left before column 0 goes to the previous row's final cell,
		// wrapping from row 0 to the last row.
		if (rightPressed || leftPressed) {
			if (rightPressed) {
				result |= 262144;
				this.selectedColumn++;
				if (this.selectedColumn > (getSelectedRowColumns() - 1)) {
					this.selectedRow++;
					if (this.selectedRow >= rowCount()) {
						this.selectedRow = 0;
					}
					this.selectedColumn = 0;
				}
			} else if (leftPressed) {
				result |= 65536;
				this.selectedColumn--;
				if (this.selectedColumn < 0) {
					this.selectedRow--;
					if (this.selectedRow < 0) {
						this.selectedRow = rowCount() - 1;
					}
					this.selectedColumn = getSelectedRowColumns() - 1;
				}
			}
		}
		// firstRow is taken from topRow and kept between 0 and totalRows - visibleRows.
		this.firstRow = AppData.clamp(topRow, 0, this.totalRows - this.visibleRows);
		// When every row fits, maxScroll is 0 and nothing scrolls. With 8 rows at stride 44,
		// content 348 minus view 216 allows 132 pixels.
		if (rowCount() < this.visibleRows) {
			maxScroll = 0;
		} else {
			maxScroll = contentHeight - viewHeight;
		}
		this.scrollPixels = AppData.clamp(this.scrollPixels, -maxScroll, 0);
		// Any fling, drag or held up or down key restarts the fade; otherwise fadeStep advances
		// one per frame, up to 10.
		if ((this.scrollVelocity != 0f) || this.dragging || canvas.isPressed(524288)
				|| canvas.isPressed(131072)) {
			this.fadeStep = -10;
		} else {
			this.fadeStep++;
			if (this.fadeStep > 10) {
				this.fadeStep = 10;
			}
		}
		this.alpha = Graph.easeInt(255, 128, 10, this.fadeStep, -80);
		return result;
	}

	public final void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	/**
	 * Type 0 starts a drag and re-enables taps, and type 8 moves by ev.dy and records the point.
	 * Type 1 ends the drag and turns the gap between the final dy and the oldest recorded dy into
	 * scrollVelocity.
	 */
	public final void onTouchEvent(int type, TouchEvent ev) {
		float fWidth = ev.dx;
		float fHeight = ev.dy;

		switch (type) {
		case 0:
			this.touchHistory.removeAllElements();

			this.dragging = true;
			this.tapEnabled = true;
			break;

		case 1:
			if ((this.touchHistory.size() > 0) && this.dragging) {
				this.scrollVelocity = (int) fHeight - this.touchHistory.lastElement()[1];
				this.scrollRemainder = 0f;
			}

			this.dragDistance = 0f;
			this.dragging = false;

			break;

		case 5:
			if (this.touchHistory.size() == 0) {

			}
			break;

		case 8:
			if (this.dragging) {
				// The drag clamps to the same range as update, so the content stops at either end.
				this.scrollPixels = (int) (this.scrollPixels + fHeight);

				int viewHeight = (this.cellSize * this.visibleRows)
						+ (this.cellGap * (this.visibleRows - 1));
				int contentHeight = (this.cellSize * rowCount()) + (this.cellGap * (rowCount() - 1));

				int maxScroll;
				if (rowCount() < this.visibleRows) {
					maxScroll = 0;
				} else {
					maxScroll = contentHeight - viewHeight;
				}
				this.scrollPixels = AppData.clamp(this.scrollPixels, -maxScroll, 0);
				this.dragDistance += fHeight;
				// Moving more than 3 pixels cancels the tap, so addRowArea stops registering
				// its area.
				if (Math.abs(this.dragDistance) > 3.0f) {
					this.tapEnabled = false;
				}
			}

			int[] point;
			// Until five points are stored a new array is made; after that the oldest array is
			// reused for the newest point.
			if (this.touchHistory.size() < 5) {
				point = new int[] { (int) fWidth, (int) fHeight };
			} else {
				point = this.touchHistory.lastElement();
				point[0] = (int) fWidth;
				point[1] = (int) fHeight;
				this.touchHistory.removeElementAt(this.touchHistory.size() - 1);
			}
			this.touchHistory.insertElementAt(point, 0);
			break;

		default:
			break;
		}
	}

	/**
	 * Fixed layout: x 18, width 210, height of one cell stride, band top 10, mode 5.
	 */
	public final void addRowArea(Graphics g, int y, int flags) {
		addRowArea(g, 18, y, 210, getCellStride(), 10, getViewHeight(), flags, 5);
	}

	public final void clipToView(Graphics g, int ax, int ay, int w) {
		setClipRect(g, ax, ay, w, getViewHeight() + 1);
	}

	public final void addRowArea(Graphics g, int ax, int ay, int w, int h, int top, int flags,
			int mode) {
		addRowArea(g, ax, ay, w, h, top, getViewHeight(), flags, mode);
	}

	/**
	 * Clears selection, scroll and fling, then runs update once so firstRow, the clamp and alpha
	 * are recomputed; a key triggered in that frame is also handled.
	 */
	public final void reset() {
		this.scrollPixels = 0;
		this.firstRow = 0;
		this.selectedColumn = 0;
		this.selectedRow = 0;
		this.scrollVelocity = 0f;
		this.scrollRemainder = 0f;
		update();
	}

	public final void setItemCount(int items) {
		this.itemCount = items;
	}

	public final void trackPointer(int type, TouchEvent t) {
		switch (type) {
		case 0:
			this.touchPointer = t.pointer.id & 0xffff;
			break;

		case 2:
			this.touchPointer = t.pointer.id & 0xffff;
			break;

		default:
			break;
		}
	}

	public final void drawGauge(Graphics g, int x, int y) {
		AppData.getInstance();
		AppData.drawGauge(g, x, y, getViewHeight(), rowCount(), this.visibleRows, this.firstRow,
				this.alpha);
	}

	public final void addDragArea(Graphics g, int ax, int ay, int w) {
		// While area 17 is held, it is registered over a 2000 by 2000 square with CAPTURE;
		// otherwise it covers only the list with SLIDE.
		if (gameView.isPressed(17)) {
			GameView.addTouchArea(g, 17, -1000, -1000, 2000, 2000, 0, TouchOption.create().setFlags(TouchOption.CAPTURE));
		} else {
			GameView.addTouchArea(g, 17, ax, ay, w, this.getViewHeight(), 0, TouchOption.create().setFlags(TouchOption.SLIDE));
		}
	}

	public final int getCellStride() {
		return this.cellSize + this.cellGap;
	}

	/**
	 * Splits a flat index by columns: index 9 in 4 columns gives row 2, column 1. getSelectedIndex
	 * reverses this. columns must be nonzero.
	 */
	public final void setSelectedIndex(int selectedIndex) {
		this.selectedColumn = selectedIndex % this.columns;
		this.selectedRow = selectedIndex / this.columns;
	}

	public final int getCellSize() {
		return this.cellSize;
	}

	public final int getViewHeight() {
		return (((this.cellSize + this.cellGap) * this.visibleRows) - this.cellGap);
	}

	public final int getScrollPixels() {
		return this.scrollPixels;
	}

	public final int getColumns() {
		return this.columns;
	}

	public final int getVisibleRows() {
		return this.visibleRows;
	}

	public final int getSelectedIndex() {
		return this.selectedColumn + (this.selectedRow * this.columns);
	}
}
