/*
 * Draws a virtual keypad beneath the game view and turns touches on it into key events on the
 * shared Canvas. Each frame, draw paints the backgrounds, buttons, clock and battery for the
 * current layoutMode, and each drawTouchButtonFull call both paints one button and registers its
 * touch area through addTouchArea. onTouch then switches on the touched component's type, which
 * uses the same numbers as the touchSize rows, and forwards presses, releases and clicks to the
 * canvas, runs the long-press timers and flips the hidden, shifted and layout state. Tag buttons
 * 12 and 13 set layoutMode to 1 and save it; enterSpecialMode sets it to 2, where only touch areas
 * are registered.
 */
package surface;

import android.os.Build;
import android.provider.Settings;

import form.FormManager;
import form.SpForm;
import form.TitleForm;

import java.util.Calendar;

import ralrarex.android.form.FormBase;
import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Language;
import ralrarex.common.cfg.Config;

import main.AppData;

import system.form.BillingForm;

public class GamePad extends SurfaceBase
{
  protected static GamePad instance;

  protected static final String[] paths = {
      "keypad01.png", "keypad02.png",
      "battery.png"};

  protected static Image[] images;
  /**
   * Nominal widths of the three images, in the units the sprite table uses; paint divides each
   * loaded image's real width by its entry here to scale source rectangles, so a sheet loaded at
   * twice the width still maps the same sprites.
   */
  protected static int[] imageSizes = new int[] { 512, 320, 128};
  // 画像番号, 描画オフセット x y, 元画像の x y w h
  protected static final int[][] sprites = new int[][] {
      /*  0 */ {0, 0, 0, 0, 0, 0, 0},
      /*  1 */ {1, 0, 0, 0, 0, 320, 65},
      /*  2 */ {1, 0, 0, 0, 67, 320, 50}, // 上部の背景
      /*  3 */ {1, 0, 0, 0, 117, 320, 90}, // 下部の背景
      /*  4 */ {0, 0, 0, 1, 1, 73, 37},
      /*  5 */ {0, -5, -7, 75, 1, 81, 47},
      /*  6 */ {0, -1, 1, 237, 1, 73, 34},
      /*  7 */ {0, 0, 0, 0, 38, 75, 20},
      /*  8 */ {0, -5, -2, 320, 70, 82, 22},
      /*  9 */ {0, -1, 0, 237, 36, 73, 17},
      /* 10 */ {0, 0, 0, 322, 1, 109, 57},
      /* 11 */ {0, 0, 0, 322, 59, 109, 57},
      /* 12 */ {0, 0, 0, 322, 117, 56, 109},
      /* 13 */ {0, 0, 0, 379, 117, 56, 109},
      /* 14 */ {0, 0, 0, 157, 1, 78, 78},
      /* 15 */ {0, 0, 0, 432, 13, 21, 19}, // 点滅アイコン
      /* 16 */ {0, 0, 0, 454, 13, 20, 19}, // 点滅アイコン
      /* 17 */ {0, 0, 0, 432, 0, 52, 12}, // タグ (日本語)
      /* 18 */ {0, 0, 0, 432, 53, 52, 12}, // タグ (日本語以外)
      /* 19 */ {0, 0, 0, 432, 65, 22, 12}, // ボタン12のサブタグ
      /* 20 */ {0, 0, 0, 453, 65, 22, 12}, // ボタン13のサブタグ
      /* 21 */ {1, -1, 0, 320, 0, 85, 46},
      /* 22 */ {1, 1, 0, 320, 46, 85, 46},
      /* 23 */ {2, 0, 0, 106, 1, 10, 5}, // AM
      /* 24 */ {2, 0, 0, 106, 7, 10, 5}, // PM
      /* 25 */ {2, 0, 0, 2, 1, 8, 10}, // 0
      /* 26 */ {2, 0, 0, 12, 1, 8, 10}, // 1
      /* 27 */ {2, 0, 0, 22, 1, 8, 10}, // 2
      /* 28 */ {2, 0, 0, 32, 1, 8, 10}, // 3
      /* 29 */ {2, 0, 0, 42, 1, 8, 10}, // 4
      /* 30 */ {2, 0, 0, 52, 1, 8, 10}, // 5
      /* 31 */ {2, 0, 0, 62, 1, 8, 10}, // 6
      /* 32 */ {2, 0, 0, 72, 1, 8, 10}, // 7
      /* 33 */ {2, 0, 0, 82, 1, 8, 10}, // 8
      /* 34 */ {2, 0, 0, 92, 1, 8, 10}, // 9
      /* 35 */ {2, 0, 0, 102, 1, 3, 10}, // :
      /* 36 */ {2, 0, 0, 0, 15, 21, 11}, // バッテリー残量 (36～49)
      /* 37 */ {2, 0, 0, 21, 15, 21, 11},
      /* 38 */ {2, 0, 0, 42, 15, 21, 11},
      /* 39 */ {2, 0, 0, 63, 15, 21, 11},
      /* 40 */ {2, 0, 0, 84, 15, 21, 11},
      /* 41 */ {2, 0, 0, 0, 27, 21, 11},
      /* 42 */ {2, 0, 0, 21, 27, 21, 11},
      /* 43 */ {2, 0, 0, 42, 27, 21, 11},
      /* 44 */ {2, 0, 0, 63, 27, 21, 11},
      /* 45 */ {2, 0, 0, 84, 27, 21, 11},
      /* 46 */ {2, 0, 0, 0, 39, 21, 11},
      /* 47 */ {2, 0, 0, 21, 39, 21, 11},
      /* 48 */ {2, 0, 0, 42, 39, 21, 11},
      /* 49 */ {2, 0, 0, 63, 39, 21, 11},
      /* 50 */ {2, 0, 0, 84, 39, 21, 11}, // 充電中
      /* 51 */ {0, 0, 0, 0, 0, 0, 0},};

  // 左、右、上、下の余白、ボタン画像、押下時の枠、無効時の画像 (sprites の番号)
  protected static final int[][] touchSize = new int[][] {
      /*  0 */ {10, -7, 10, 10, 4, 5, 6},
      /*  1 */ {-6, 10, 10, 10, 4, 5, 6},
      /*  2 */ {10, -7, 10, 10, 4, 5, 6},
      /*  3 */ {25, 29, 0, -9, 10, 10, -1},
      /*  4 */ {27, 27, -5, 20, 11, 11, -1},
      /*  5 */ {30, -8, 27, 27, 12, 12, -1},
      /*  6 */ {-7, 30, 25, 26, 13, 13, -1},
      /*  7 */ {-16, -15, -16, -15, 14, 14, -1},
      /*  8 */ {2, 2, 5, 5, 7, 8, 9}, // debug
      /*  9 */ {2, 2, 5, 5, 7, 8, 9}, // skip
      /* 10 */ {2, 2, 5, 5, 7, 8, 9}, // dialog
      /* 11 */ {2, 2, 5, 5, 7, 8, 9}, // hittest
      /* 12 */ {10, 10, 10, 10, 7, 8, 9},
      /* 13 */ {10, -7, 10, 10, 7, 8, 9},
      /* 14 */ {2, 2, 5, 5, 7, 8, 9}, // hide
  };

  public static final int compactHeight = Config.debug ? 65 : 90;
  public static int compactHeightValue = Config.debug ? 65 : 90;

  protected IApplication application;
  protected Canvas canvas;
  protected TouchEffectManager touchEffects;

  /**
   * Left soft-key labels, compared ignoring case, that switch draw to the menu arrangement: button
   * 2 with its blinking icon and a language tag instead of button 0.
   */
  protected static String[] screenNames = new String[] {"ｻｲﾄ", "site", "web"};

  /**
   * Created on the first frame in layout mode 0 and reused; it is only reset to the current time
   * when a new minute starts.
   */
  private static Calendar calendar;

  /**
   * Bounds of the minute the clock last read. For example, at 10:15:42.300 the start is 42,300 ms
   * earlier (10:15:00.000) and the end is 60,000 ms after that.
   */
  private static long transitionStartMS;
  private static long transitionEndMS;

  // 見た目のレイアウトモード
  // 0=通常、1=タグを押した後、2=enterSpecialMode() の後
  protected int layoutMode;

  /**
   * Flipped by each click on button 11.
   */
  protected boolean shifted;

  /** ボタン2を押した時間（タイトル画面の長押し判定用） */
  protected long titlePressTime;

  /**
   * Flipped by clicks on button 14; while set, button 14 shows its disabled image but keeps its
   * touch area, so it can still be clicked to flip back.
   */
  protected boolean hidden;

  /** ボタン0を押した時間（課金画面の長押し判定用） */
  protected long billingPressTime;

  protected Font font;

  private GamePad()
  {
    application = IApplication.getInstance();
    canvas = Canvas.getInstance();
    touchEffects = TouchEffectManager.getInstance();

    // Integer steps giving three quarters of the display width: a 720-wide display gives 720 * 240
    // / 100 = 1728, then 172800 / 320 = 540.
    setHeight(application.getDisplayWidth() * 240 / 100 * 100 / 320);

    font = new Font();
    font.setSize(14);

    layoutMode = 0;

    // SDK 11=3.0 ~ 13=3.2
    if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13) {
      // On these SDK levels the left margin of row 5 and the right margin of row 6 (both 30)
      // become 0, narrowing those two touch areas; touchSize is a shared static array, so the
      // change holds for every later frame.
      touchSize[5][0] = touchSize[6][1] = 0;
    }
  }

  /**
   * The destination rectangle is used as given, while the sprite's source rectangle is scaled by
   * the loaded image's zoom and rounded. For example, with keypad01 loaded 1024 wide the zoom is 2
   * and sprite 4's source (1, 1, 73, 37) becomes (2, 2, 146, 74).
   */
  private static void paint(Graphics g, float offset_x, float offset_y, float offset_w, float offset_h, int index)
  {
    int p[] = sprites[index];
    Image img = images[p[0]];
    float zoom = (float) img.getWidth() / imageSizes[p[0]];
    g.drawImageRect(img,
        offset_x + p[1] + 0, offset_y + p[2] + 0, // dst x y
        offset_w, offset_h, // dst w h
        (int) (p[3] * zoom + 0.5f), // src x
        (int) (p[4] * zoom + 0.5f), // src y
        (int) (p[5] * zoom + 0.5f), // src w
        (int) (p[6] * zoom + 0.5f)); // src h
  }

  /**
   * Draws the sprite at its nominal width and height, shifted by its own offset.
   */
  private static void paint(Graphics g, float offset_x, float offset_y, int index)
  {
    int p[] = sprites[index];
    paint(g, offset_x + 0, offset_y + 0, p[5], p[6], index);
  }

  private void drawTouchButton(Graphics g, int offset_x, int offset_y, int argStatus, int argArea) {
    drawTouchButtonFull(g, offset_x, offset_y, argStatus, argArea, true);
  }

  /**
   * With g null only the touch area is registered; with paint false the button is drawn with its
   * disabled image (when it has one) and no touch area is added.
   */
  private void drawTouchButtonFull(Graphics g, int offset_x, int offset_y, int argStatus, int argArea, boolean paint) {
    final int p[] = touchSize[argStatus];
    final int pp[] = sprites[touchSize[argStatus][4]];
    final int buttonImgNo = touchSize[argStatus][4];
    int originX = 0, originY = 0;

    // 描画前の原点を記録
    if (g != null) {
      // The current translation is folded into the offsets and reset to zero, so both drawing and
      // the registered touch area use absolute pad coordinates; finally restores it even if
      // drawing throws.
      originX = g.getTranslateX();
      originY = g.getTranslateY();

      offset_x += originX;
      offset_y += originY;
      g.setTranslate(0, 0);
    }

    try {

      if (g != null) {

        String setText = null;
        boolean active = false;

        switch (argStatus) {
        // Rows 3 to 7 draw nothing at rest: only the pressed sprite appears while held, which for
        // these rows is the same sprite as the button image.
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          if (paint) {
            active = isPressed(argStatus);
            // 押されている場合は枠を描画
            if (active && p[5] != -1) {
              paint(g, offset_x, offset_y, p[5]);
            }
          }
          break;
        default:
          // Only button 14 while hidden counts as inactive here; it falls through to the
          // disabled-image branch below.
          final boolean isHideActive = (argStatus == 14 && hidden) ? false : true;
          if (paint && isHideActive) {

            // ボタンを描画
            paint(g, offset_x, offset_y, buttonImgNo);

            // 押されている場合は枠を描画
            active = isPressed(argStatus);
            if (active && p[5] != -1) {
              paint(g, offset_x, offset_y, p[5]);
            }

            // Buttons 0 and 2 show the canvas's left soft-key label and button 1 the right one;
            // the debug buttons use fixed words that go through Language.lookup.
            if (argStatus == 0 || argStatus == 2) {
              setText = canvas.getLeftLabel();
            } else if (argStatus == 1) {
              setText = canvas.getRightLabel();
            } else if (argStatus == 8) {
              setText = "debug";
            } else if (argStatus == 9) {
              setText = "skip";
            } else if (argStatus == 10) {
              setText = "dialog";
            } else if (argStatus == 11) {
              setText = "hittest";
            } else if (argStatus == 14) {
              setText = "hide";
            }

            // サブタグ
            if (argStatus == 12) {
              paint(g, offset_x + 26, offset_y + 4, 19);
            } else if (argStatus == 13) {
              paint(g, offset_x + 26, offset_y + 4, 20);
            }

            if (setText != null) {
              // Center of the button sprite: for sprite 4 (73 by 37, no offset) this is offset_x +
              // 35, offset_y + 17.
              final int centerX = offset_x + (pp[5] + pp[1]) / 2 - 1;
              final int centerY = offset_y + (pp[6] + pp[2]) / 2 - 1;
              int drawMarginX = 0;
              // ボタン2は文字の左に点滅アイコンを表示
              if (argStatus == 2) {
                final boolean filtering = canvas.isFiltering();
                canvas.setFiltering(true);
                // The icon alternates between sprites 15 and 16 every 400 ms of the clock, and
                // filtering is forced on only for this sprite and then put back; the label then
                // moves 12 right to clear the icon.
                paint(g, centerX - 12 - 15, centerY - 10, System.currentTimeMillis() % 800 < 400 ? 15 : 16);
                canvas.setFiltering(filtering);
                drawMarginX = 12;
              }
              g.setRgb(255, 255, 255);
              g.drawString(Language.lookup(setText), centerX + drawMarginX, centerY, 34);
            }
            break;
          }
          // 描画しない場合は無効時の画像を表示
          if (!((argStatus == 2 || argStatus == 8 || argStatus == 9 || argStatus == 10 || argStatus == 11)
              && layoutMode == 0)) {
            if (p[6] != -1) {
              paint(g, offset_x, offset_y, p[6]);
            }
          }
          break;
        }

      }

      // 押下時の枠の大きさに余白を足してタッチ領域を求める
      if (paint && p[5] != -1) {
        // The touch rectangle is the pressed sprite grown by the row's margins. For row 0 (pressed
        // sprite 5 at offset -5, -7, size 81 by 47; margins 10, -7, 10, 10) this gives w = 81 + 10
        // - 7 + 5 = 89, h = 47 + 10 + 10 + 7 = 74, x = offset_x - 15, y = offset_y - 17; negative
        // margins shrink the area, as in row 7.
        final int pressed[] = sprites[p[5]];
        int w = pressed[5] + p[0] + p[1] - pressed[1];
        int h = pressed[6] + p[2] + p[3] - pressed[2];
        int x = offset_x - p[0] + pressed[1];
        int y = offset_y - p[2] + pressed[2];

        TouchOption option = null;
        // The direction rows 3 to 6 and button 10 always get the SLIDE option; button 9 only in
        // layout mode 0.
        if (argStatus == 3 || argStatus == 4 || argStatus == 5 || argStatus == 6 || argStatus == 10) {
          option = TouchOption.create(TouchOption.SLIDE);
        }
        if (argStatus == 9 && layoutMode == 0) {
          option = TouchOption.create(TouchOption.SLIDE);
        }

        // ボタン1の領域を画面によって調整
        final String scName = canvas.getRightLabel();

        final FormBase form = FormManager.getInstance().getCurrentForm();
        // Only button 1, only when the right label equals AppData.labels[3]: in layout mode 2 with
        // a form of priority 3 or 4 the area grows 10 left and 30 up; with priority 6 its left
        // edge moves 30 right. The current form is read without a null check.
        if (layoutMode == 2 && argStatus == 1 && scName.equals(AppData.labels[3])
            && (form.getPriority() == 4 || form.getPriority() == 3)) {
          x -= 10;
          y -= 30;
          w += 10;
          h += 30;
        }
        if (argStatus == 1 && scName.equals(AppData.labels[3])
            && form.getPriority() == 6) {
          x += 30;
          w -= 30;
        }

        final TouchComponent com = addTouchArea(argStatus, x, y, w, h, argArea, option);
        // The component keeps the button's drawing origin, which onTouch uses to place the touch
        // effect.
        if (com != null) {
          com.setPosition(offset_x, offset_y);
        }
      }
    }
    finally {
      // 原点を戻す
      if (g != null) {
        g.setTranslate(originX, originY);
      }
    }
  }

  /**
   * Created on the first call and the same object returned afterwards.
   */
  public static GamePad getInstance() {
    if (GamePad.instance == null) {
      GamePad.instance = new GamePad();
    }
    return GamePad.instance;
  }

  // //////////////////////////////////////////////////////////////////////////
  // SurfaceBase states

  @Override
  public final boolean isOpaque() {
    return false;
  }

  @Override
  public final void update() {
  }

  // //////////////////////////////////////////////////////////////////////////
  // SurfaceBase routines

  @Override
  protected final void onTouch(final TouchEvent event) {
    // Action 0 starts a press, 6 and 10 end it, 5 is a click, and 13 is handled only while
    // isPressed still holds for the component.
    final TouchComponent component = event.component;

    final int compNo = event.component.type;
    final int action = event.action;

    switch (compNo) {
    case 0:
      if (action == 5) {
        canvas.keyClicked(component.keyCode);
      }

      // 課金画面では長押しでコード入力
      boolean showLongClick = false;
      final FormBase f = FormManager.getInstance().getCurrentForm();
      if (f instanceof BillingForm && ((BillingForm) f).isListMode()) {
        showLongClick = true;
      }
      if (showLongClick && canvas.getLeftLabel().equals(AppData.labels[28])) {
        if (action == 0) {
          billingPressTime = System.currentTimeMillis();
        }
        if (action == 13 && billingPressTime > 0 && isPressed(compNo) && System.currentTimeMillis() - billingPressTime > 5000) {
          billingPressTime = 0;
          ((BillingForm) f).promptForCode();
        }
        if (action == 10 || action == 6) {
          billingPressTime = 0;
        }
      }
      break;

    case 2:
      if (action == 5) {
        canvas.keyClicked(component.keyCode);
      }

      final FormManager manager = FormManager.getInstance();
      final FormBase f2 = manager.getCurrentForm();
      // タイトル画面での長押し判定
      if (action == 0) {
        titlePressTime = System.currentTimeMillis();
      }
      // Same 5-second rule on button 2, but only on a form of priority 1, which is cast to
      // TitleForm, marked as exiting and replaced by an SpForm.
      if (action == 13 && titlePressTime > 0 && isPressed(compNo) && f2.getPriority() == 1
          && System.currentTimeMillis() - titlePressTime > 5000) {
        titlePressTime = 0;
        ((TitleForm) f2).exiting = true;
        manager.changeForm(new SpForm());
      }
      if (action == 10 || action == 6) {
        titlePressTime = 0;
      }
      break;
    // Press and release are forwarded separately, so a held direction stays held on the canvas
    // until the touch ends.
    case 3:
    case 4:
    case 5:
    case 6:
      if (action == 0) {
        canvas.keyPressed(component.keyCode);
      }

      if (action == 6 || action == 10) {
        canvas.keyReleased(component.keyCode);
      }
      break;
    case 9:
      // && binds tighter than ||: a key press is sent on action 0, or on action 13 when the area
      // still counts as pressed but the canvas key is up, so the key goes down again after it was
      // released.
      if (action == 0 || action == 13 && !canvas.isPressed(component.keyCode)
          && isPressed(compNo)) {
        canvas.keyPressed(component.keyCode);
      }

      if (action == 6 || action == 10) {
        canvas.keyReleased(component.keyCode);
      }
      break;
    case 10:
      if (action == 0 || action == 13 && !canvas.isPressed(component.keyCode)
          && isPressed(compNo)) {
        canvas.keyPressed(component.keyCode);
      }

      if (action == 6 || action == 10) {
        canvas.keyReleased(component.keyCode);
      }
      break;
    case 11:
      // hittest の切り替え
      if (action == 5) {
        shifted = !shifted;
      }
      break;
    case 12:
    case 13:
      // タグを押したらレイアウトを切り替えて保存
      if (action == 5) {
        // The layout switches to 1 at once and is stored in systemProperty.ints[15]; a failing
        // save is ignored, so the layout still changes for this run.
        final AppData data = AppData.getInstance();
        this.layoutMode = 1;
        data.systemProperty.ints[15] = 1;
        try {
          data.saveSystemData();
        }
        catch (final Exception e) {
        }
      }
      break;
    case 14:
      if (action == 5) {
        // Redraws so button 14 switches between its normal and disabled image.
        hidden = !hidden;
        invalidate();
      }
      break;
    default:
      if (action == 5) {
        canvas.keyClicked(component.keyCode);
      }
      break;
    }

    // タッチエフェクトを追加 (タグのボタンを除く)
    if (action == 5) {
      // Only clicks on components with a real position and a pressed sprite get an effect. The
      // effect context holds the image plus the sprite's nominal size and its zoomed source
      // rectangle, placed at the button origin shifted by the sprite offset.
      if (component.x != Integer.MAX_VALUE && touchSize[compNo][5] != -1 && compNo != 12 && compNo != 13) {
        final int img[] = sprites[touchSize[compNo][5]];
        final float zoom = (float) images[img[0]].getWidth() / imageSizes[img[0]];
        final float basePosition[] = new float[] { img[5], img[6], img[3] * zoom, img[4] * zoom, img[5] * zoom,
            img[6] * zoom};
        final Object[] ctx = new Object[] { images[img[0]], basePosition};
        touchEffects.obtain(this, component.x + img[1], component.y + img[2], component, ctx);
      }
    }
  }

  @Override
  public final void draw(final Graphics g) {

    // The game view's position decides how much of the pad shows above and below it.
    final SurfaceBase s = SurfaceManager.gameView;
    final FormManager form = FormManager.getInstance();
    final Font oldFont = g.getFont();
    try {
      g.setClip(getX(), getY(), getWidth(), getHeight());
      g.setScale(getScalePercent());
      g.setFont(font);

      final String scName = canvas.getLeftLabel();
      boolean menuactive = false;
      for (int c = 0; c < GamePad.screenNames.length; c++) {
        if (GamePad.screenNames[c].equalsIgnoreCase(scName)) {
          menuactive = true;
          break;
        }
      }

      final int gw = getWidth();
      final int gh = getScalePercent();

      // アクティブ部分の割合計算
      final int activePer = getHeight() * 100 / getScalePercent();
      int top = (s.getY() - getY()) * 100 / getScalePercent();
      int bottom = (getY() + getHeight() - (s.getY() + s.getHeight())) * 100 / getScalePercent();

      // 上部の余白に背景を描画
      if (top > 0) {
        // Sprite 2 is 50 high: a gap of at least 50 is filled by stretching it, while a smaller
        // gap, such as 30, shows it at full height from y = -20 so only its lower edge is visible.
        final int h = sprites[2][6];
        if (h <= top) {
          paint(g, 0, 0, sprites[2][5], top, 2);
        } else {
          paint(g, 0, top - h, sprites[2][5], h, 2);
        }
      }

      if (layoutMode == 0) {
        // Moves the origin to where the lower gap begins, 300 - 200 = 100 in the example above, so
        // the buttons sit right under the game view.
        g.setTranslate(0, activePer - bottom);

        // 背景画像描画
        paint(g, 0 , 0 , 0);

        // The last argument is the area value handed to addTouchArea for each button.
        drawTouchButton(g, 104, 0, 3, 131072);
        drawTouchButton(g, 106, 107, 4, 524288);
        drawTouchButton(g, 79, 27, 5, 65536);
        drawTouchButton(g, 186, 25, 6, 262144);
        drawTouchButton(g, 121, 41, 7, 1048576);

        if (menuactive) {
          drawTouchButton(g, 5, 7, 2, 2097152);
          // The right soft key is painted and touchable only when its label is non-empty;
          // otherwise it shows its disabled image and gets no touch area.
          drawTouchButtonFull(g, 243, 7, 1, 4194304, canvas.getRightLabel().length() > 0);
          if (Language.isJapanese()) {
            paint(g, 15, 48, 17);
          } else {
            paint(g, 15, 48, 18);
          }
        } else {
          drawTouchButtonFull(g, 5, 7, 0, 2097152, canvas.getLeftLabel().length() > 0);
          drawTouchButtonFull(g, 243, 7, 1, 4194304, canvas.getRightLabel().length() > 0);
        }

        // 時計 (分が変わった時だけ時刻を取り直す)
        if (calendar == null) {
          calendar = Calendar.getInstance();
        }
        final Calendar cal = calendar;

        final long nowMs = System.currentTimeMillis();
        // The calendar is reset only when the time leaves the stored minute; within it, the hour
        // and minute it already holds are still right.
        if ((nowMs < transitionStartMS) || (transitionEndMS <= nowMs)) {
          cal.setTimeInMillis(nowMs);
          int seconds = cal.get(Calendar.SECOND);
          int msecond = cal.get(Calendar.MILLISECOND);
          transitionStartMS = nowMs - seconds * 1000 - msecond;
          transitionEndMS = transitionStartMS + 60000;
        }
        int value = cal.get(Calendar.HOUR_OF_DAY);
        final String des = Settings.System.getString(application.getContentResolver(), Settings.System.TIME_12_24);
        // An unset 12/24 setting counts as 12-hour: AM or PM is drawn and the hour wraps, so 14
        // shows as 2 and midnight as 0.
        if (des == null || des.equals("12")) {
          if (value < 12) {
            paint(g, 239, 143, 23);
          } else {
            paint(g, 239, 148, 24);
          }
          value %= 12;
        }
        // Hour digits go right to left, ones at x 259 and tens at 250, and a zero tens digit is
        // left out: 9 shows as "9" and 14 in 24-hour mode as "14".
        for (int c = 0; c < 2; c++) {
          if (value > 0 || c == 0) {
            paint(g, 259 - c * 9, 143, 25 + value % 10);
          } else {
            break;
          }
          value /= 10;
        }
        paint(g, 268, 143, 35); // collon

        value = cal.get(Calendar.MINUTE);
        // Minutes always show two digits, so 5 shows as "05".
        for (int c = 0; c < 2; c++) {
          paint(g, 282 - c * 9, 143, 25 + value % 10);
          value /= 10;
        }

        // バッテリー
        if (application.isCharging()) {
          paint(g, 292, 142, 50);
        } else {
          final int percent = application.getBatteryLevel();
          // 0 to 99 percent maps to sprites 36 to 49, and a full battery shows as 99. For example,
          // 57 * 14 / 100 = 7 gives sprite 43.
          paint(g, 292, 142, 36 + Math.min(percent, 99) * 14 / 100);
        }
      } else if (layoutMode == 1) {
        // Layout 1 keeps the same origin but draws only the soft keys over sprite 3 (90 high),
        // stretched to fill a larger gap or drawn at full height from the top of a smaller one,
        // where the clip cuts it off.
        g.setTranslate(0, activePer - bottom);
        if (bottom > 0) {
          final int p[] = sprites[3];
          final int h = p[6];

          if (h <= bottom) {
            paint(g, 0, 0, p[5], bottom, 3);
          } else {
            paint(g, 0, 0, p[5], h, 3);
          }
        }

        // タッチパネルの表示
        if (menuactive) {
          drawTouchButton(g, 5, 7, 2, 2097152);
          drawTouchButtonFull(g, 243, 7, 1, 4194304, canvas.getRightLabel().length() > 0);
          if (Language.isJapanese()) {
            paint(g, 15, 48, 17);
          } else {
            paint(g, 15, 48, 18);
          }
        } else {
          drawTouchButtonFull(g, 5, 7, 0, 2097152, canvas.getLeftLabel().length() > 0);
          drawTouchButtonFull(g, 243, 7, 1, 4194304, canvas.getRightLabel().length() > 0);
        }
      } else {
        // Layout 2 paints nothing and only registers the soft-key touch areas.
        updateRegions(menuactive);
      }
    }
    catch (final Exception e) {
    }
    finally {
      // Scale, clip and font are put back even when drawing failed and the exception was
      // swallowed.
      g.setScale(100);
      g.resetClip();
      g.setFont(oldFont);
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // GamePad routines

  /**
   * レイアウトモードを 2 にする
   */
  public final void enterSpecialMode() {
    // Unlike the tag buttons, this change is not saved.
    layoutMode = 2;
  }

  /**
   * Layout mode 2 draws no buttons: the soft keys are touch areas only, at the places the buttons
   * take in the pad's own coordinates (its top corners), registered anew with each frame's areas.
   */
  private void updateRegions(boolean menuactive) {
    drawTouchButtonFull(null, 5, 7, menuactive ? 2 : 0, 2097152, canvas.getLeftLabel().length() > 0);
    drawTouchButtonFull(null, 243, 7, 1, 4194304, canvas.getRightLabel().length() > 0);
  }

  public final int getLayoutMode() {
    return layoutMode;
  }
}
