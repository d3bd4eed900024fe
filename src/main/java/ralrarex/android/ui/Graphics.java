/*
 * Wraps an Android Canvas, either the display or an Image's bitmap, and draws rectangles, lines,
 * text and images through a viewport, a translation, a percent scale, a stack of clip rectangles,
 * flip modes and a blend state. applyTransform turns the viewport origin, scale and translation
 * into the canvas matrix, while clips are kept in untransformed device pixels. Each primitive is
 * bracketed by beginLayer and endLayer. Those two either tint the shared paint or draw into a
 * static work image that endLayer blends pixel by pixel into the bound image. Image drawing
 * resolves part tables or cell grids into pieces that all end in drawImageAlpha and
 * drawImageRegion. Many helpers return shared arrays that the next call overwrites.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.Display;
import android.view.WindowManager;

import ralrarex.android.util.Language;
import ralrarex.common.cfg.Config;

public class Graphics {

	/**
	 * Scratch objects shared by every instance and reused on each call: tmpSrcRect and tmpDstRect
	 * serve drawImageRegion, tmpRect and tmpPaint serve drawBitmapScaled, and tmpFloatPair and
	 * tmpIntPair are the arrays alignPosition and alignX return, so their contents must be read
	 * before the next call.
	 */
	private static RectF tmpRectA = new RectF();
	private static RectF tmpRectB = new RectF();
	private static RectF tmpRectC = new RectF();
	private static int[] tmpIntPair = new int[2];
	private static float[] tmpFloatPair = new float[2];
	private static Rect tmpSrcRect = new Rect();
	private static RectF tmpDstRect = new RectF();
	private static Rect tmpRect = new Rect();
	private static Paint tmpPaint = new Paint();
    private static int[] tmpInts = new int[4];
	
	
	/** 超解像度描画用イメージ */
	protected static Image layerImage;
	/** 超解像度描画用のグラフィックス */
	protected static Graphics layerGraphics;
	/** ブレンド処理用の作業イメージ (倍率100%とそれ以外) */
	protected static Image[] cacheImages = new Image[2];
	/** 作業イメージ用のグラフィックス */
	protected static Graphics[] cacheGraphics = new Graphics[2];
	/** 作業イメージ用ピクセルバッファ */
	protected static int[][] cachePixels = new int[2][];
	/** ブレンド処理用ピクセルバッファ */
	protected static int[][] cacheDstPixels = new int[2][];
	/** 転送位置・サイズ */
	protected static int[] cacheRegion = new int[4];


	/** グラフィックスが接続されているイメージ */
	protected Image image;
	/** 画像が拡大縮小されているかどうか */
	protected boolean scaled;
	/** 拡大縮小描画を行う際のキャッシュ画像生成用超解像度モード(0:なし, n:n+1倍) */
	protected int supersampling;
	/** 描画先のAndroid Canvas */
	public android.graphics.Canvas canvas;
	/** 描画に使用するフォント */
	protected Font font;
	/** 取得したフォントを格納するためのフォント */
	protected Font secondaryFont;
	/** クリッピング領域のスタック */
	protected float[][] clipStack;
	/** スタックの深さ */
	protected int clipDepth;
	/** ステータスのスタック */
	protected int[][] stateStack;
	/** スタックの深さ */
	protected int stateDepth;
	/** 現在の座標の平行移動量 X */
	protected int translateX;
	/** 現在の座標の平行移動量 Y */
	protected int translateY;
	/** 座標変換前のクリッピング領域 [x, y, 幅, 高さ] */
	protected int[] clipRect = new int[4];
	/** 描画先の幅 */
	protected int screenWidth;
	/** 描画先の高さ */
	protected int screenHeight;
	/** ブレンドモード (0:通常, 1:合成, 2:減算) */
	protected int blendMode;
	/** ブレンド係数 0 - 255 */
	protected int alpha;
	/** ブレンド係数 0 - 255 */
	protected int alphaRest;
	/** 反転モード (bit0:水平, bit1:垂直) */
	protected int flipMode;
	/** フィルターが有効かどうか */
	protected boolean filterEnabled;
	/** 文字の横幅格納用 */
	protected float[] charWidths;
	/** クリッピング領域 */
	protected Region clipRegion = new Region();
	/** スケール変換の倍率 (%) */
	protected int scalePercent = 100;
	protected int spareStepX = 1, spareStepY = 1;
	/** 変換用行列 */
	protected Matrix matrix = new Matrix();
	/** 拡大縮小時に個別のフィルタ処理を行う転送元サイズの上限 */
	protected int[] filterSize = new int[2];
	/** ブラシ */
	protected Paint paint;
	
    /**
     * Builds an opaque color through Color.argb with alpha 255, e.g. argb(255, 0, 0) gives
     * 0xFFFF0000.
     */
    public static int argb(final int r, final int g, final int b) {
        return Color.argb(255, r, g, b);
    }

    /**
     * Takes alpha last but passes it first, as Color.argb expects, e.g. (0, 0, 0, 0x80) gives
     * 0x80000000.
     */
    public static int argbWithAlpha(final int r, final int g, final int b, final int a) {
        return Color.argb(a, r, g, b);
    }
	
	/**
	 * Returns 0, which alignPosition treats as no adjustment, i.e. top-left anchoring.
	 */
	public static int getDefaultFlags() {
            return 0;
        }

        //
        // コンストラクタ
        //
	
	/**
	 * コンストラクタ
	 * @param canvas グラフィックスを取得するAndroid Canvas 
	 */
	public Graphics(android.graphics.Canvas canvas) {
		// Binds to a canvas with no Image, so bind sizes the viewport from the default display and
		// uses scale 100.
		bind(canvas, null);
	}

	/**
	 * 通常のコンストラクタ
	 * @param src
	 */
	public Graphics(Image src) {
		// Draws into the Image's bitmap through a new Canvas; bind then takes the physical size
		// and the scale from the image.
		bind(new android.graphics.Canvas(src.getBitmap()), src);
	}
	
	//
	// 内部メソッド
	//

	private void drawImageRegion(
		Bitmap src, 
		float x, 
		float y, 
		float w, 
		float h,
		int sx, 
		int sy, 
		int sw, 
		int sh) {       
        // Canvas here resolves to the class of this package, not android.graphics.Canvas; only its
        // isFiltering() result is used, to choose the temporary filter below.
        final Canvas iCanvas = Canvas.getInstance();
		// Trims the source rectangle to the bitmap bounds, e.g. sx -3 with sw 10 becomes sx 0 with
		// sw 7; only the source is trimmed, x, y, w and h stay as given.
		if (sx < 0) {
			sw += sx;
			sx = 0;
		}
		if (sx + sw > src.getWidth()) {
			sw = src.getWidth() - sx;
		}
		if (sy < 0) {
			sh += sy;
			sy = 0;	
		}
		if (sy + sh > src.getHeight()) {
			sh = src.getHeight() - sy;
		}
		// An empty source after trimming draws nothing and skips beginLayer and endLayer entirely.
		if (sw > 0 && sh > 0) {
            // g is either this object or a work graphics translated by the layer origin, so the
            // same x and y work on both canvases.
            Graphics g = beginLayer(x, y, w, h);
            Rect srcRect = tmpSrcRect;
            RectF dstRect = tmpDstRect;
            srcRect.set(sx, sy, sx + sw, sy + sh);
            // Pushes the destination slightly past its bounds, e.g. x 10 and w 20 give 9.995 to
            // 30.01.
            dstRect.set(x - 0.005f, y - 0.005f, x + w + 0.010f, y + h + 0.01f);
            // Remainder of the scaled output size over the source size. Example: scalePercent 150,
            // w 20, sw 20 gives 30 % 20 = 10, which lies strictly between 1 and 19, so filtering
            // is turned on; at scalePercent 200 the remainder is 0 and filtering is off.
            int restX = (int)(scalePercent * w / 100.0f) % sw;
            int restY = (int)(scalePercent * h / 100.0f) % sh;
            // 拡大縮小後のサイズに端数が出る場合だけフィルターを一時的に切り替える
            final boolean before = filterEnabled;
            final boolean filter;
            // Because && binds tighter than ||, isFiltering() must hold and then either axis may
            // have the in-between remainder.
            if (iCanvas.isFiltering() && (1 < restX && restX < sw - 1 || 1 < restY && restY < sh - 1)) {
                filter = true;
            } else {
                filter = false;
            }
            // setFilter changes this.paint, which drawBitmapScaled uses; the original filter value
            // is put back after drawing.
            if (before != filter) {
                setFilter(filter);
            }
	        if (flipMode == 0) {
                drawBitmapScaled(g.canvas, src, srcRect, dstRect, paint);
	        } else {
                // Mirrors about the centre of the destination so the image stays in place; the
                // saved matrix is set back after drawing so later calls are not flipped.
                Matrix m = g.canvas.getMatrix();
                // flipMode values other than 1, 2 and 3 leave the matrix unchanged.
                switch(flipMode) {
                case 1: // 水平方向反転
                    g.canvas.scale(-1, 1, dstRect.left + dstRect.width() / 2, dstRect.top + dstRect.height() / 2);
                    break;
                case 2: // 垂直方向反転
                        g.canvas.scale(1, -1, dstRect.left + dstRect.width() / 2, dstRect.top + dstRect.height() / 2);
                        break;
                case 3: // 両方向反転
                        g.canvas.scale(-1, -1, dstRect.left + dstRect.width() / 2, dstRect.top + dstRect.height() / 2);
                        break;
                default:
                        break;
	            }
                drawBitmapScaled(g.canvas, src, srcRect, dstRect, paint);
                g.canvas.setMatrix(m);
	        }
	        if (before != filter) {
	            setFilter(before);
	        }
	        // endLayer reads this object's blend state and image, not g's, so it composites
	        // whatever beginLayer set up for this object.
	        endLayer();
		}
	} 

	/**
	 * Draws the source rectangle into dstRect. When the special scaling condition holds it draws
	 * either straight with a filtering Paint, or through an enlarged intermediate copy when
	 * supersampling is set; otherwise it draws with this.paint.
	 */
	private void drawBitmapScaled(
		                   final android.graphics.Canvas c,
		                   final Bitmap src,
		                   final Rect srcRect,
		                   final RectF dstRect,
		                   final Paint paint) {
        // A null canvas, e.g. after clearCanvas, or a null bitmap makes the call a no-op.
        if (c == null || src == null) { return; }

        // Taken only with scaled set, a scale that is not a multiple of 100, and a source no
        // larger than filterSize, e.g. filterSize 16 by 16 accepts sources up to 16 by 16.
        if (scaled && scalePercent % 100 != 0 && srcRect.width() < filterSize[0] + 1.0 && srcRect.height() < filterSize[1] + 1.0) {
            Rect rect = tmpRect;
            Paint sub = tmpPaint;
            // Supersampling n draws the source unfiltered at n+1 times its size, e.g. n 1 turns a
            // 10 by 8 source into 20 by 16, and then draws that copy filtered into dstRect.
            if (supersampling != 0) {
                int w = (supersampling + 1) * srcRect.width();
                int h = (supersampling + 1) * srcRect.height();
        		// layerImage is static and shared by all instances; it is replaced only when it is
        		// too small, and the old graphics loses its canvas before the new one is taken.
        		if (layerImage == null || layerImage.getWidth() < w || layerImage.getHeight() < h) {
        		    if (layerImage != null) {
        		        layerImage.dispose();
        		    }
        		    layerImage = Image.createImage(w, h, false, Bitmap.Config.ARGB_8888);
        			if (layerGraphics != null) {
        				layerGraphics.canvas = null;
        			}
                	layerGraphics = layerImage.getGraphics();
        		}
                sub.setFilterBitmap(false);
                rect.set(0, 0, w, h);
                // The whole layer image is filled with RGB 255,255,255 first, so areas the source
                // leaves transparent show that fill in the intermediate copy.
                layerImage.fillRgb(255, 255, 255);
                // rect covers only the top-left w by h part, since the shared layer image may be
                // larger than this draw needs.
                layerGraphics.canvas.drawBitmap(src, srcRect, rect, sub);
                sub.setFilterBitmap(true);
                // sub is a separate Paint, so the color filter or alpha that beginLayer put on
                // paint is not used on this path.
                c.drawBitmap(layerImage.getBitmap(), rect, dstRect, sub);
            } else {
                sub.setFilterBitmap(true);
                c.drawBitmap(src, srcRect, dstRect, sub);
            }
        } else {
            // The default path uses this.paint with its filter bit, color filter and alpha from
            // beginLayer.
            c.drawBitmap(src, srcRect, dstRect, paint);
        }
	}
		
	/**
	 * Loads an image lazily when it has neither raw bitmap data nor a bitmap; any Exception from
	 * load() is caught and ignored, and drawing then goes on with the image as it is.
	 */
	private static void loadImage(Image image) {
		if (image != null && image.bitmapData == null && image.bitmap == null) {
			try {
				image.load();
			} catch (Exception e) {}
		}
	}

    /**
     * アンカーに合わせて描画位置を補正する
     * @param flags アンカー (2:水平中央, 4:右, 0x20:垂直中央, 0x40:下)
     */
    public static float[] alignPosition(float x, float y, float w, float h, int flags) {
        // Horizontal centring wins over right alignment, e.g. x 100 with w 40 becomes 80 for flag
        // 2 and 60 for flag 4; vertical works the same with 0x20 and 0x40.
        if ((flags & 2) != 0) {
            x -= w / 2;
        } else if ((flags & 4) != 0) {
            x -= w;
        }
        if ((flags & 0x20) != 0) {
            y -= h / 2;
        } else if ((flags & 0x40) != 0) {
            y -= h;
        }
	    tmpFloatPair[0] = x;
	    tmpFloatPair[1] = y;
        return tmpFloatPair;
    }
    

    /**
     * Centres horizontally with integer division, e.g. srcX 100 and w 41 give 80; the returned
     * pair is the shared tmpIntPair.
     */
    public static int[] alignX(int srcX, int srcY, int w) {
        int rtv = srcX - w / 2;
        tmpIntPair[0] = rtv;
        tmpIntPair[1] = srcY;
        return tmpIntPair;
    }


	/**
	 * Draws the text eight times in the border color at offsets of 0.7 around the position, then
	 * once at the position in the previous color, so the fill covers the middle of the outline.
	 */
	private void drawStringOutlined(final String text, final float x, final float y, final int color, final int anchor) {
		Language.isJapanese();
        // The previous color is saved because setColor changes the paint shared by every draw; it
        // is restored before the centre pass.
        int beforeColor = paint.getColor();
        setColor(color);
		drawString(text, x - 0.7f, y - 0.7f, anchor);
		drawString(text, x + 0.0f, y - 0.7f, anchor);
		drawString(text, x + 0.7f, y - 0.7f, anchor);
		drawString(text, x - 0.7f, y + 0.0f, anchor);
		drawString(text, x + 0.7f, y + 0.0f, anchor);
		drawString(text, x - 0.7f, y + 0.7f, anchor);
		drawString(text, x + 0.0f, y + 0.7f, anchor);
		drawString(text, x + 0.7f, y + 0.7f, anchor);
		setColor(beforeColor);
		drawString(text, x, y, anchor);
	}
	
    /**
     * Converts the source rectangle from logical to physical pixels by the image scale, e.g. scale
     * 150 turns sx 10 and sw 21 into 15 and 31.
     */
    private void drawImageAlpha(Image src, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
    	int ds = src.getScale();
    	if (ds != 100) {
    		sx = sx * ds / 100;
    		sy = sy * ds / 100;
    		sw = sw * ds / 100;
    		sh = ds * sh / 100;
    	}
        // For normal blending with alpha below 255 on a non-paletted image, draws a cached
        // ARGB_4444 copy whose RGB channels are multiplied by alpha/255 through a
        // LightingColorFilter, instead of blending through the layer.
        if (Config.enabled && blendMode == 0 && alpha < 255 && !src.paletted) {
			try {
				// The copy is cached on the image per alpha level; a different alpha recycles it
				// and builds a new one.
				if (src.alphaBitmap == null || src.alphaBitmapLevel != alpha) {
					if (src.alphaBitmap != null) {
						src.alphaBitmap.recycle();
					}
					src.alphaBitmap = null;
					Bitmap srcImage = src.getBitmap();
					src.alphaBitmapLevel = alpha;
					src.alphaBitmap = Bitmap.createBitmap(srcImage.getWidth(), srcImage.getHeight(), Bitmap.Config.ARGB_4444);
					Image.alphaCacheImages.add(src);
					android.graphics.Canvas c = new android.graphics.Canvas(src.alphaBitmap); 
					// cachedAlpha and alphaFilter are shared with beginLayer, so the filter object
					// is rebuilt only when the level changes.
					if (src.alphaBitmapLevel != cachedAlpha) {
						cachedAlpha = src.alphaBitmapLevel;
						alphaFilter = new LightingColorFilter(Color.rgb(cachedAlpha, cachedAlpha, cachedAlpha), 0);
					}
					paint.setColorFilter(alphaFilter);
					c.drawBitmap(srcImage, 0, 0, paint);
					paint.setColorFilter(null);
				}
				// resetBlend makes beginLayer take no blend path for the darkened copy; setBlend
				// afterwards brings back mode 0 with the same alpha, with alphaRest set to 255 by
				// setBlend.
				resetBlend();
				drawImageRegion(src.alphaBitmap, dx, dy, dw, dh, sx, sy, sw, sh);
				setBlend(0, src.alphaBitmapLevel);
				return;
			} catch (Throwable t) {
			}
		}
        // Reached when the cached-copy path is not taken or threw anything; paletted images draw
        // the bitmap of their current paletteIndex, and blending is left to beginLayer and
        // endLayer.
        drawImageRegion(src.paletted ? src.getPaletteBitmap(src.paletteIndex) : src.getBitmap(), dx, dy, dw, dh, sx, sy, sw, sh);
    }

    /**
     * Draws at 1:1, with the destination size equal to the source size in logical units.
     */
    private void drawImageSimple(Image image, float dx, float dy, int sx, int sy, int sw, int sh) {
    	drawImageAlpha(image, dx, dy, sw, sh, sx, sy, sw, sh);
    }

    /**
     * clipRectTmp is the array getClipRect returns while the clip stack is not empty.
     */
    private int[] clipRectTmp = new int[4];
    private int cachedAlpha = 255;
    /**
     * Multiplies each RGB channel by cachedAlpha/255 and adds nothing, e.g. at 128 a red of 200
     * becomes about 100; the initial level 255 leaves colors unchanged.
     */
    private LightingColorFilter alphaFilter = new LightingColorFilter(Color.rgb(cachedAlpha, cachedAlpha, cachedAlpha), 0);
    
    /**
     * 親クリップ領域の範囲に収めたクリップ領域をスタックに積み、Canvasに設定する
     */
    private void pushClip(float x, float y, float w, float h) {
    	// Intersects with the parent in device pixels. Example: parent (0, 0, 100, 100) and
    	// request (80, 90, 50, 50) give (80, 90, 20, 10); a request outside the parent ends with
    	// zero width or height. At depth 0 the rectangle is stored as given.
    	if (clipDepth > 0) {
    		float[] parent = clipStack[clipDepth - 1];
    		float right = x + w;
    		if (right > parent[0] + parent[2]) {
    			right = parent[0] + parent[2];
    		}
    		float bottom = y + h;
    		if (bottom > parent[1] + parent[3]) {
    			bottom = parent[1] + parent[3];
    		}
    		if (x < parent[0]) {
    			x = parent[0];
    		}
    		if (y < parent[1]) {
    			y = parent[1];
    		}
    		w = right - x;
    		h = bottom - y;
    		if (w < 0) {
    			w = 0;
    		}
    		if (h < 0) {
    			h = 0;
    		}
    	}
        // The stack holds 32 entries, so more than 32 pushes without a reset index past its end.
        float[] array = clipStack[clipDepth];
        array[0] = x;
        array[1] = y;
        array[2] = w;
        array[3] = h;
        clipDepth++;
        // The matrix is removed while clipping so the clip is applied in device pixels, then set
        // back.
        canvas.getMatrix(matrix);
        canvas.setMatrix(null);
        // Adds 0.01 before truncating so values just below an integer round up, e.g. 9.999 becomes
        // 10.
        clipRegion.set((int)(x + 0.01f), (int)(y + 0.01f), (int)(x + w + 0.01f), (int)(y + h + 0.01f));
        replaceClip();
        canvas.setMatrix(matrix);
    }
    
    /**
     * Sets clipRegion's bounds as the canvas' clip in place of the one before. Canvas.clipRegion
     * does nothing, and clips only narrow, so the canvas goes back to its unclipped state first.
     */
    private void replaceClip() {
        // restoreToCount(1) drops every saved state on this canvas, including the matrix, which is
        // why callers read the matrix before and set it again after; save() then keeps a base to
        // return to next time.
        canvas.restoreToCount(1);
        canvas.save();
        canvas.clipRect(clipRegion.getBounds());
    }

    /**
     * clipCopy is the array getClipCopy returns, overwritten on each call.
     */
    private int[] clipCopy = new int[4];

	/**
	 * ブレンド描画の準備を行い、必要なら個別に描画するための作業イメージを用意する
	 * @param x 描画開始点
	 * @param y 描画開始点
	 * @param w 描画サイズ幅
	 * @param h 描画サイズ高さ
	 * @return 作業イメージを使う場合にはそのgraphicsを、使わない場合には自身を返す
	 */
	private Graphics beginLayer(float x, float y, float w, float h) {
        Graphics rtv = this;
        // Integer layer bounds use the same 0.01 rounding as the clip code.
        int ix = (int)(x + 0.01f);
        int iy = (int)(y + 0.01f);
        int iw = (int)(w + 0.01f);
        int ih = (int)(h + 0.01f);
		// Any non-normal mode or any alpha below 255 needs layer handling; endLayer repeats this
		// test, so the blend state must not change between the two calls.
		boolean cacheMode = blendMode != 0 || alpha < 255;
		if (cacheMode) {
			// Normal mode tints through the color filter, which darkens RGB rather than making
			// pixels translucent.
			if (blendMode == 0) {
				if (alpha != cachedAlpha) {
					cachedAlpha = alpha;
					alphaFilter = new LightingColorFilter(Color.rgb(cachedAlpha, cachedAlpha, cachedAlpha), 0);
				}
				paint.setColorFilter(alphaFilter);
			} else if (blendMode == 1 && alpha + alphaRest == 255) {
				paint.setAlpha(alpha);
			} else {
				// Other modes work only on a bound image; with no image this object is returned,
				// the draw goes straight to the canvas, and endLayer does nothing.
				if (image != null) {
					int type = 0;
					if (image.getScale() != 100) {
						type = 1;
					}
					// Work image 0 serves images at 100% and work image 1 serves the others; each
					// is rebuilt when missing, at a different scale or too small, together with
					// its pixel buffers sized to the physical area.
					if (cacheImages[type] == null || cacheImages[type].getScale() != image.getScale() || cacheImages[type].getWidth() < iw || cacheImages[type].getHeight() < ih) {
						if (cacheImages[type] != null) {
							cacheGraphics[type].canvas = null;
							cacheImages[type].dispose();
						}
						cacheImages[type] = Image.createImage(iw, ih, image.getScale() != 100, Bitmap.Config.ARGB_8888);
						cacheGraphics[type] = cacheImages[type].getGraphics();
						cachePixels[type] = new int[cacheImages[type].getPhysicalWidth() * cacheImages[type].getPhysicalHeight()];
						cacheDstPixels[type] = new int[cachePixels[type].length];
					} 
					// reset clears the work graphics' viewport, blend and clip, and the fill
					// clears any earlier content before this draw.
					cacheGraphics[type].reset();
					cacheImages[type].fillRgb(0, 0, 0);
					cacheRegion[0] = ix;
					cacheRegion[1] = iy;
					cacheRegion[2] = iw;
					cacheRegion[3] = ih;	
					// Translating by the layer origin maps the caller's coordinates onto the work
					// image's origin; cacheRegion keeps that origin for endLayer.
					cacheGraphics[type].setTranslate(-ix, -iy);
					// The work graphics has its own paint, so the current color is copied over.
					cacheGraphics[type].setColor(paint.getColor());
                    rtv = cacheGraphics[type];
				}
			} 
        } 
        return rtv;
    }
    
    /**
     * A point p maps to viewport origin + (translation + p) × scale. Example: viewport x 10, scale
     * 150, translateX 4 and p 2 give 10 + 6 × 1.5 = 19; setClipRect uses the same formula.
     */
    private void applyTransform() {
       canvas.setMatrix(null);
       canvas.translate(clipRect[0], clipRect[1]);
       canvas.scale(scalePercent / 100f, scalePercent / 100f);
       canvas.translate(translateX, translateY);
    }

	/**
	 * ブレンド描画の後処理を行い、作業イメージの内容を接続先イメージに合成する
	 */
	private void endLayer() {
		boolean cacheMode = blendMode != 0 || alpha < 255;
		if (cacheMode) {
			if (blendMode == 0) {
				// Undoes the tint or the paint alpha that beginLayer set for the first two cases.
				paint.setColorFilter(null);
			} else if (blendMode == 1 && alpha + alphaRest == 255) {
				paint.setAlpha(255);
			} else {
				if (image != null) {
					int type = 0;
					if (image.getScale() != 100) {
						type = 1;
					}
					// Equal to the bound image's scale, since beginLayer rebuilds the work image
					// whenever the scales differ.
					int percent = cacheImages[type].getScale();
					Bitmap layerBitmap = cacheImages[type].getBitmap();
					Bitmap targetBitmap = image.getBitmap();
					// Compositing is limited to the current clip, or to the viewport when the
					// stack is empty, in physical pixels.
					int[] clip = getClipRect();
					int x = clip[0];
					int y = clip[1];
					int w = clip[2];
					int h = clip[3];
					// cacheRegion is in logical units. The translation is added before scaling to
					// physical pixels, then the viewport origin. Example: percent 150, region x
					// 10, translateX 4, viewport x 0 gives ax = 21.
					int ax = clipRect[0] + (cacheRegion[0] + translateX) * percent / 100;
					int ay = clipRect[1] + (cacheRegion[1] + translateY) * percent / 100;
					int aw = cacheRegion[2] * percent / 100;
					int ah = percent * cacheRegion[3] / 100;
					// Cuts the area to the clip and remembers how far in the work image it starts,
					// e.g. ax -5 with clip x 0 gives offsetX 5, aw smaller by 5 and ax 0.
					int offsetX = 0, offsetY = 0;
					if (ax < x) {
						offsetX = x - ax;
						aw -= (x - ax);
						ax = x;						
					}
					if (ay < y) {
						offsetY = y - ay;
						ah -= (y - ay);
						ay = y;						
					}
					if (ax + aw > x + w) {
						aw = x + w - ax;
					}
					if (ay + ah > y + h) {
						ah = y + h - ay;
					}
					
					if (aw > 0 && ah > 0) {
						int[] px = cachePixels[type];
						int[] dstpx = cacheDstPixels[type];
	
						// Both reads use stride aw, so the rows of the two areas lie packed and
						// the same index refers to the same pixel in both buffers.
						layerBitmap.getPixels(px, 0, aw, offsetX, offsetY, aw, ah);
						targetBitmap.getPixels(dstpx, 0, aw, ax, ay, aw, ah);
						int size = ah * aw;
						// Each side is premultiplied by its pixel alpha and factor over 65025,
						// i.e. 255 × 255. Example: source red 200 with pixel alpha 255 and alpha
						// 128 gives 100, and destination red 100 with alphaRest 127 gives 49.
						// Pixels whose source alpha is 0 are skipped.
						if (blendMode == 1) {
							for (int i = 0; i < size; i++) {
								int p = (px[i] >> 24) & 0xff;
								if (p != 0) {
									int a1 = p * alpha;
									int a2 = ((dstpx[i] >> 24) & 0xff) * alphaRest;
									int col1 = (((px[i] >> 16) & 0xff) * a1 / 65025 << 16) | 
										        (((px[i] >> 8) & 0xff) * a1 / 65025 << 8) | 
										        (((px[i] >> 0) & 0xff) * a1 / 65025);
									int col2 = (((dstpx[i] >> 16) & 0xff) * a2 / 65025 << 16) | 
										        (((dstpx[i] >> 8) & 0xff) * a2 / 65025 << 8) | 
										        (((dstpx[i] >> 0) & 0xff) * a2 / 65025);
									// 成分ごとの飽和加算
									int mask = (col1 & col2) + (((col1 ^ col2) >> 1) & 0x7F7F7F7F) & 0x80808080;
									// mask marks the top bit of each byte whose sum reaches 256;
									// (mask << 1) - (mask >> 7) turns each marked byte into 0xFF,
									// which removes the carry and forces that channel to 255, e.g.
									// 200 + 100 gives 255. The result is always opaque.
									dstpx[i] = col1 + col2 - ((mask << 1) - (mask >> 7)) | 0xff000000 | ((mask << 1) - (mask >> 7));
								}
							}
                        } else if (blendMode == 2) {
    						// Destination minus source, each premultiplied as in the additive
    						// case, clamped to 0..255 and written opaque, e.g. 100 minus 100 gives
    						// 0.
    						for (int i = 0; i < size; i++) {
                                int p = (px[i] >> 24) & 0xff;
                                if (p != 0) {
                                    int a1 = p * alpha;
                                    int a2 = ((dstpx[i] >> 24) & 0xff) * alphaRest;
                                    int r = (((dstpx[i] >> 16) & 0xff) * a2 / 65025 - 
                                        ((px[i] >> 16) & 0xff) * a1 / 65025);
                                    int g = (((dstpx[i] >> 8) & 0xff) * a2 / 65025 - 
                                        ((px[i] >> 8) & 0xff) * a1 / 65025);
                                    int b = (((dstpx[i] >> 0) & 0xff) * a2 / 65025 - 
                                        ((px[i] >> 0) & 0xff) * a1 / 65025);
                                    if (r < 0) { r = 0; }
                                    if (r > 255) { r = 255; }
                                    if (g < 0) { g = 0; }
                                    if (g > 255) { g = 255; }
                                    if (b < 0) { b = 0; }
                                    if (b > 255) { b = 255; }
                                    dstpx[i] = (0xff000000 | (r << 16) | (g << 8) | b);
                                }
                            }
                        }
                        // The pixels are written straight into the bitmap, outside the canvas clip
                        // and matrix; for mode values other than 1 and 2 the destination pixels go
                        // back unchanged.
                        targetBitmap.setPixels(dstpx, 0, aw, ax, ay, aw, ah);
					}
				}
			}
		}
	}	

	//
	// 通常のメソッド
	//

	/**
	 * グラフィックスを取得する
	 * @return android.graphics.Canvas
	 */
	public final Object getCanvas() {
		// Returns the field as it is, which is null after clearCanvas.
		return canvas;
	}

	/** 
	 * ラインを描画する
	 * @param top
	 * @param bottom
	 */
    public final void drawLine(final float top, final float bottom) {
    	// Spans a fixed logical width of 0 to 240 with stroke width 2; the layer starts at the
    	// lower of the two y values so it covers a line drawn in either direction.
    	final float MAX = 240;
        float h = bottom - top;
        float y = top;
        if (h < 0) {
        	h = -h;
        	y = bottom;
        }
        Graphics g = beginLayer(0, y, MAX, h);
        float before = paint.getStrokeWidth();
        paint.setStrokeWidth(2);
        g.canvas.drawLine(0, top, MAX, bottom, paint);
        // The stroke width is put back because the paint is shared by all draws.
        paint.setStrokeWidth(before);
        endLayer();
    }

	/**
	 * 描画領域を設定する
	 * @param ax
	 * @param ay
	 * @param aw
	 * @param ah
	 */
    public final void setClip(float ax, float ay, float aw, float ah) {
		// Rebuilds the stack with the viewport as its base and then pushes the requested
		// rectangle, which is transformed and cut to the viewport; depth becomes 2.
		clipDepth = 0;
       	pushClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    	setClipRect(ax, ay, aw, ah);
    }

    /**
     * 色を設定する
     * @param color ARGB整数で表される色
     */
	public final void setColor(final int color) {
        paint.setColor(color);
    }

    /**
     * 描画の平行移動位置を変化させる
     * @param translateX
     * @param translateY
     */
    public final void setTranslate(final int translateX, final int translateY) {
    	// Only the canvas matrix changes; clips already pushed keep their device-pixel bounds.
    	this.translateX = translateX;
    	this.translateY = translateY;
    	applyTransform();
    }
	
	/**
	 * グラフィックスを結合する
	 * @param canvas
	 * @param src
	 */
	protected final void bind(android.graphics.Canvas canvas, Image src) {
		this.canvas = canvas;
		this.image = src; 
		IApplication application = IApplication.getInstance();
		// The display size is used only when no image is bound.
		Display display = ((WindowManager)application.getSystemService("window")).getDefaultDisplay();
		int ds = application.getScale();
		if (src != null) {
			ds = src.getScale();
		}

		// Text widths of monospaced text are read into this array, which has room for 1024
		// characters.
		if (charWidths == null) {
		    charWidths = new float[1024];
		}

		if (src == null) {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		} else {
			screenWidth = src.getPhysicalWidth();
			screenHeight = src.getPhysicalHeight();
		}
		clipRect[0] = 0;
		clipRect[1] = 0;
		clipRect[2] = screenWidth;
		clipRect[3] = screenHeight;
		if (font == null) {
            font = new Font();
        }
		if (secondaryFont == null) {
            secondaryFont = new Font();
        }
		// font is a per-object copy, so reset and setFont change this object's state and not the
		// caller's Font.
		font.reset();
		setFont(font);
        if (paint == null) {
            paint = new Paint();
        }
        filterEnabled = ds % 100 != 0;
        filterEnabled = true;
        // Bitmap filtering starts enabled on the paint.
        paint.setFilterBitmap(filterEnabled);
        paint.setLinearText(true);
		// setScale also builds the canvas matrix from the viewport set just above.
		if (src != null) {
			setScale(src.getScale());
		} else {
			setScale(100);
		}
		// The clip and state stacks each hold 32 entries and are reused when the object is bound
		// again.
		if (clipStack == null) {
			clipStack = new float[32][4];
		}
		// No base clip is pushed here, so until a reset getClipRect returns the viewport and the
		// part drawing in drawImageRect draws every part without a clip test.
		clipDepth = 0;
		if (stateStack == null) {
			stateStack = new int[32][3];
		}
		stateDepth = 0;
		// Starts with normal, fully opaque blending.
		blendMode = 0;
		alpha = 255;
		alphaRest = 0;
	}

	/**
	 * 指定された文字列を描画する。
	 * @param textLayout 描画する文字列
	 */
    public final void drawTextLayout(final String textLayout, final float y) {
        // Draws with a fixed x of 120 and the current paint color.
        TextLayout.drawWithFormat(null, this, textLayout, 120.0f, y, paint.getColor());
    }

	/**
	 * 指定された文字列を左上基準で描画する
	 * @param str 描画する文字列
	 * @param x 描画座標 x
	 * @param y 描画座標 y
	 */
    public final void drawString(final String str, final float x, final float y) {
        // Anchor 17 is 0x11, which sets none of the bits 2, 4, 0x20 or 0x40, so the text is placed
        // top-left.
        drawFormattedText(null, str, x, y, 17);
    }

	/**
	 * 指定された文字列を描画する
	 * @param str 描画する文字列
	 * @param x 描画座標 x
	 * @param y 描画座標 y
	 * @param anchor アンカー 
	 */
    public final void drawString(final String str, final float x, final float y, final int anchor) {
       drawFormattedText(null, str, x, y, anchor);
    }
    /**
     * 指定された文字列を境界線付きで描画する
     * @param str 描画する文字列
     * @param x 描画座標 x
     * @param y 描画座標 y
     * @param borderColor 境界線の色
     * @param anchor アンカー
     */
    public final void drawStringStyled(final String str, final float x, final float y, final int borderColor, final int anchor) {
        // Draws the border with borderColor and the text in the current color.
        drawStringOutlined(str, x, y, borderColor, anchor);
    }

	/**
	 * フォントを設定する
	 * @param font フォント
	 */
    public final void setFont(final Font font) { 
        // Copies the argument into this object's own Font and scales it by the current
        // scalePercent.
        this.font.copyFrom(font);
        this.font.setScale((float)scalePercent);
    }

	/**
	 * 指定した位置に画像全体を描画する
	 * @param src 描画する画像
	 * @param x 描画座標 X軸
	 * @param y 描画座標 Y軸
	 */ 
    public final void drawImage(Image src, float x, float y) {
    	loadImage(src);
    	// Images without parts, or with a rect table, are drawn whole through the alpha path.
    	if (src.partCount == 0 || src.rectTable != null) {
    		drawImageAlpha(src, x, y, src.getWidth(), src.getHeight(), 0, 0, src.getWidth(), src.getHeight());
			src.language = Config.language;
    	} else {
	        // Otherwise each part of cell (0, 0) is drawn; a part location holds a sub-image index
	        // or -1, the offset in the cell, the source position and the size.
	        for (int i = 0; i < src.partCount; i++) {
				int[] location = src.getCellPart(0, 0, i);
				if (location != null) {
					Image frame = src;
					if (location[0] != -1) {
						frame = src.subImages[location[0]];
						loadImage(frame);
					}
					float offsetX = location[1] + x;
					// A horizontal flip mirrors the part within the cell, e.g. cellWidth 32 with a
					// part at 4 of width 10 puts it at 18.
					if ((flipMode & 1) != 0) {
						offsetX = frame.cellWidth - (location[1] + location[5]) + x;
					}
                    drawImageSimple(frame, offsetX, location[2] + y, location[3], location[4], location[5], location[6]); 
					frame.language = Config.language;
				}
	        }
    	}
    }
    
    /**
     * 画像内の指定した矩形を拡大縮小して描画する。
   	 * @param image 描画する画像
   	 * @param dx 描画座標 X軸
   	 * @param dy 描画座標 Y軸
   	 * @param dw 描画サイズ 幅
   	 * @param dh 描画サイズ 高さ
   	 * @param sx 画像内のX軸
   	 * @param sy 画像内のY軸
   	 * @param sw 画像内サイズ幅
   	 * @param sh 画像内サイズ高さ
     */
    public final void drawImageRect(
        Image image, 
        final float dx, 
        final float dy, 
        final float dw, 
        final float dh, 
        final int sx, 
        final int sy, 
        final int sw, 
        final int sh) {
		loadImage(image);
        if (image.partCount != 0) {
        	// Ratios from source to destination size; float division gives infinity rather than an
        	// exception when sw or sh is 0.
        	final float scaleW = dw / sw;
        	final float scaleH = dh / sh;
	        float x, y;
        	// Finds the first table entry equal to the requested rectangle. An entry starting with
        	// -1 points into extRectTable through its second value, and other entries are compared
        	// on their low 8 bits. With no match nothing is drawn.
        	if (image.rectTable != null) {
        		int id = -1;
        		int max = image.rectTable.length / 4;
        		for (int i = 0; i < max; i++) {
        			if (image.rectTable[i * 4 + 0] == -1) {
        				if (image.extRectTable[image.rectTable[i * 4 + 1] * 4 + 0] == sx &&
        					image.extRectTable[image.rectTable[i * 4 + 1] * 4 + 1] == sy &&
        					image.extRectTable[image.rectTable[i * 4 + 1] * 4 + 2] == sw &&
        					image.extRectTable[image.rectTable[i * 4 + 1] * 4 + 3] == sh) {
        					id = i;
        					break;
        				}        				
        			} else {
        				if ((image.rectTable[i * 4 + 0] & 0xff) == sx &&
        					(image.rectTable[i * 4 + 1] & 0xff) == sy &&
        					(image.rectTable[i * 4 + 2] & 0xff) == sw &&
        					(image.rectTable[i * 4 + 3] & 0xff) == sh) {
        					id = i;
        					break;
        				}
        			}
        		}
        		if (id != -1) {
                    int[] rect = image.getRect(id);
                    // The part list for entry id starts at partCount × id; the compact index
                    // table, when present, is read as short.
                    for (int j = 0; j < image.partCount; j++) {
                        int index = image.partCount * id + j;
                        int[] location = image.getPart(image.partIndicesCompact != null ? (short)image.partIndicesCompact[index] : image.partIndices[index]);
                        if (location != null) {
                            Image frame = image;
                            if (location[0] != -1) {
                                frame = image.subImages[location[0]];
                                loadImage(frame);
                            }
                            // Flips mirror each part within the size of the matched rectangle from
                            // getRect, scaled.
                            x = location[1] * scaleW + dx;
                            if ((flipMode & 1) != 0) {
                                x = (rect[2] - (location[1] + location[5])) * scaleW + dx;
                            }
                            y = location[2] * scaleH + dy;
                            if ((flipMode & 2) != 0) {
                                y = (rect[3] - (location[2] + location[6])) * scaleH + dy;
                            }
                            // クリップ領域外のパーツは描画しない
                            if (clipDepth == 0 ||
                                clipStack[clipDepth - 1][0] <= x + location[5] * scaleW &&
                                clipStack[clipDepth - 1][1] <= y + location[6] * scaleH &&
                                clipStack[clipDepth - 1][0] + clipStack[clipDepth - 1][2] >= x &&
                                clipStack[clipDepth - 1][1] + clipStack[clipDepth - 1][3] >= y) {
                                // Parts are scaled with the rectangle, e.g. dw 64 over sw 32 draws
                                // a part of width 10 at width 20.
                                drawImageAlpha(frame, x, y, location[5] * scaleW, location[6] * scaleH, location[3], location[4], location[5], location[6]);
                            }
                            frame.language = Config.language;
                        }
                    }
        		}
        	} else {
		        // Picks the grid cell holding (sx, sy), e.g. cellWidth 32 and sx 70 give column 2
		        // with offset 6; a cell outside the grid draws nothing.
		        int xid = sx / image.cellWidth;
		        int yid = sy / image.cellHeight;
		        if (yid < 0 || image.rows <= yid || xid < 0 || image.columns <= xid) {
		        	return;
	        	}
		        int xo = sx % image.cellWidth;
		        int yo = sy % image.cellHeight;
		        for (int i = 0; i < image.partCount; i++) {
					int[] location = image.getCellPart(xid, yid, i);
					if (location != null) {
						Image frame = image;
						if (location[0] != -1) {
							frame = image.subImages[location[0]];
							loadImage(frame);
						}
						x = location[1] * scaleW + dx;
						if ((flipMode & 1) != 0) {
							// Mirrors the part within dw after removing the cell offset xo; the
							// draw below then moves back by xo.
							x = dw - (location[1] - xo + location[5]) * scaleW + dx + xo * scaleW;
						}
						y = location[2] * scaleH + dy;
						if ((flipMode & 2) != 0) {
							y = dh - (location[2] - yo + location[6]) * scaleH + dy + yo * scaleH;
						}
                        // クリップ領域外のパーツは描画しない
                        if (clipDepth == 0 ||
                            clipStack[clipDepth - 1][0] <= x - xo * scaleW + location[5] * scaleW &&
                            clipStack[clipDepth - 1][1] <= y - yo * scaleH + location[6] * scaleH &&
                            clipStack[clipDepth - 1][0] + clipStack[clipDepth - 1][2] >= x - xo * scaleW &&
                            clipStack[clipDepth - 1][1] + clipStack[clipDepth - 1][3] >= y - yo * scaleH) {
						    drawImageAlpha(frame, x - xo * scaleW, y - yo * scaleH, location[5] * scaleW, location[6] * scaleH, location[3], location[4], location[5], location[6]);
                        }
						frame.language = Config.language;
					}
		        }
        	}
        } else {
        	// Images without parts are scaled straight through the alpha path.
        	drawImageAlpha(image, dx, dy, dw, dh, sx, sy, sw, sh);
			image.language = Config.language;
        }
    }
    
    /**
     * 画像内の指定した矩形を等倍で描画する
     * @param image 描画するイメージ
     * @param x 描画座標 X軸
     * @param y 描画座標 Y軸
     * @param sx 画像内のX軸
     * @param sy 画像内のY軸
     * @param sw 画像内サイズ幅
     * @param sh 画像内サイズ高さ
     */
    public final void drawImageFrame(Image image, float x, float y, int sx, int sy, int sw, int sh) {
		loadImage(image);
        if (image.partCount != 0) {
        	if (image.rectTable != null) {
        		int id = -1;
        		int max = image.rectTable.length / 4;
        		for (int i = 0; i < max; i++) {
        			if (image.rectTable[i * 4 + 0] == -1) {
        				if (image.extRectTable[image.rectTable[i * 4 + 1] * 4 + 0] == sx &&
        					image.extRectTable[image.rectTable[i * 4 + 1] * 4 + 1] == sy &&
        					image.extRectTable[image.rectTable[i * 4 + 1] * 4 + 2] == sw &&
        					image.extRectTable[image.rectTable[i * 4 + 1] * 4 + 3] == sh) {
        					id = i;
        					break;
        				}        				
        			} else {
        				if ((image.rectTable[i * 4 + 0] & 0xff) == sx &&
        					(image.rectTable[i * 4 + 1] & 0xff) == sy &&
        					(image.rectTable[i * 4 + 2] & 0xff) == sw &&
        					(image.rectTable[i * 4 + 3] & 0xff) == sh) {
        					id = i;
        					break;
        				}
        			}
        		}
        		if (id != -1) {
                    int[] rect = image.getRect(id);
                    for (int j = 0; j < image.partCount; j++) {
                        int index = image.partCount * id + j;
                        int[] location = image.getPart(image.partIndicesCompact != null ? (short)image.partIndicesCompact[index] : image.partIndices[index]);
                        if (location != null) {
                            Image frames = image;
                            if (location[0] != -1) {
                                frames = image.subImages[location[0]];
                                loadImage(frames);
                            }
                            float x2 = location[1] + x;
                            if ((flipMode & 1) != 0) {
                                x2 = rect[2] - (location[1] + location[5]) + x;
                            }
                            float y2 = location[2] + y;
                            if ((flipMode & 2) != 0) {
                                y2 = rect[3] - (location[2] + location[6]) + y;
                            }
                            drawImageSimple(frames, x2, y2, location[3], location[4], location[5], location[6]);
                            frames.language = Config.language;
                        }
                    }
        		}
        	} else {
		        int xid = sx / image.cellWidth;
		        int yid = sy / image.cellHeight;
		        if (yid < 0 || image.rows <= yid || xid < 0 || image.columns <= xid) {
		        	return;
	        	}
		        // A request smaller than a cell pushes a clip to the requested area and pops it
		        // after the parts are drawn, so every push here has its pop; the rect-table path
		        // above draws without one.
		        if (sw != image.cellWidth || sh != image.cellHeight) {
		        	setClipRect(x, y, sw, sh);
		        }
		        int xo = sx % image.cellWidth;
		        int yo = sy % image.cellHeight;
		        for (int i = 0; i < image.partCount; i++) {
					int[] location = image.getCellPart(xid, yid, i);
					if (location != null) {
						Image frames = image;
						if (location[0] != -1) {
							frames = image.subImages[location[0]];
							loadImage(frames);
						}
						float x2 = location[1] + x;
						if ((flipMode & 1) != 0) {
							// Flips mirror within the requested size sw or sh rather than the cell
							// size.
							x2 = sw - (location[1] - xo + location[5]) + x + xo;
						}
						float y2 = location[2] + y;
						if ((flipMode & 2) != 0) {
							y2 = sh - (location[2] - yo + location[6]) + y + yo;
						}
						drawImageSimple(frames, x2 - xo, y2 - yo, location[3], location[4], location[5], location[6]); 
						frames.language = Config.language;
					}
		        }
		        if (sw != image.cellWidth || sh != image.cellHeight) {
		        	popClip();
		        }
        	}
        } else {
        	// Images without parts draw the source rectangle at 1:1.
        	drawImageSimple(image, x, y, sx, sy, sw, sh);
			image.language = Config.language;
        }
    }
    
    /**
     * 指定したフォーマットで文字列を左上基準で描画する
     * @param textFormat テキストフォーマット
     * @param str 描画する文字列
     */
    public final void drawFormattedText(TextFormat textFormat, final String str, final float x, final float y) {
    	// Anchor 17 keeps the text top-left, as in drawString.
    	drawFormattedText(textFormat, str, x, y, 17);
    }

    /**
     * 指定したフォーマットで文字列を描画する
     * @param textFormat テキストフォーマット
     * @param str 描画する文字列
     * @param anchor アンカー (2:水平中央, 4:右, 0x20:垂直中央, 0x40:下)
     */
    public final void drawFormattedText(TextFormat textFormat, final String str, float x, float y, int anchor) {
        int beforeSize = -1;
        // Only non-Japanese text with a format takes its size, position and anchor from the
        // format. A changed font size is put back at the end.
        if (!Language.isJapanese() && textFormat != null) {
        	if (textFormat.getSize() != -1 && textFormat.getSize() != font.getHeight()) {
	        	beforeSize = font.getHeight();
	        	font.setSize(textFormat.getSize());
	        }
	        x = textFormat.formatX(x);
	        y = textFormat.formatY(y);
	        anchor = textFormat.formatAnchor(anchor);
        } else {
        	beforeSize = -1;
        }
        String text = Language.translate(str);
        // Uses the same anchor bits as alignPosition, measured with the font's string width and
        // height; vertical centring uses integer division of the height.
        if ((anchor & 2) != 0) {
            x -= font.stringWidth(text) / 2.0f;
        } else if ((anchor & 4) != 0) {
            x -= font.stringWidth(text);
        }
        if ((anchor & 0x20) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & 0x40) != 0) {
            y -= font.getHeight();
        }
        int textSize = font.getHeight();
        font.getCharWidth();
        paint.setTextSize(textSize);
        paint.setTypeface(font.getPaint().getTypeface());
        // Turns the top edge into a baseline: ascent is negative, so with ascent -18 and y 10 the
        // text is drawn at 27.1.
        y = y - paint.ascent() - 0.9f;
        paint.setAntiAlias(true);
        // Proportional fonts draw the whole string in one call.
        if (font.getType() == Font.TYPE_PROPORTIONAL) {
            canvas.drawText(text, x, y, paint);
        } else {
            // 等幅で1文字ずつ配置する
            font.getHeight();
            // Positions are kept in tenths of a pixel, e.g. a char width of 12 gives step 120.
            int step = (int)(font.getCharWidth() * 10 + 0.01f);
            int length = font.getPaint().getTextWidths(text, charWidths);
            int lastPosition = 0;
            float pos = x * 10;
            for (int index = 0; index < length; index++) {
                // A character narrower than about twice the char width takes one cell: with step
                // 120 widths up to 22 give sz at most 120. Wider characters collect into a run.
                int sz = (int)((charWidths[index] * 10 + 10) / step) * step;
                if (sz <= step) {
                    int runLength = index - lastPosition;
                    if (runLength > 0) {
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.setStrokeWidth(0.2f);
                        canvas.drawText(text.substring(lastPosition, index), pos / 10, y, paint);
                        // Each character of a wide run advances two cells.
                        pos += runLength * step * 2;
                    }
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(0.1f);
                    paint.setTextScaleX(0.9f);
                    // Squeezes the character to 90% and centres it in its cell, e.g. cell 12 and
                    // width 6 give an offset of (12 - 5.4) / 2 = 3.3.
                    canvas.drawText(text.substring(index, index + 1), pos / 10 + (step / 10f - charWidths[index] * 0.9f) / 2, y, paint);
                    paint.setTextScaleX(1.0f);
                    pos += (float)step;
                    lastPosition = index + 1;
                }
            }
            // Draws the wide run still open after the last narrow character; the style and stroke
            // width set here stay on the paint after return.
            if (lastPosition < text.length()) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(0.2f);
                canvas.drawText(text.substring(lastPosition, text.length()), pos / 10, y, paint);
            }
        }
        // Anti-aliasing is on only for text, and a font size taken from the format is put back.
        paint.setAntiAlias(false);
        if (beforeSize != -1) {
        	font.setSize(beforeSize);
        }
    }
    
    /**
     * ビットマップフィルターの有効化
     * @param enabled
     */
    public final void setFilter(boolean enabled) {
        // Changes the paint shared by every draw of this object.
        filterEnabled = enabled;
        paint.setFilterBitmap(filterEnabled);
    }
    

    /**
     * クリップ領域をスタックから一つ戻し、親クリップ領域をCanvasに設定する
     */
    public final void popClip() {
		// Never pops the base entry, so at least one clip stays; the parent's bounds are set on
		// the canvas again.
		if (clipDepth > 1) {
			clipDepth--;
			float[] parent = clipStack[clipDepth - 1];
	        canvas.getMatrix(matrix);
	        canvas.setMatrix(null);
	        clipRegion.set((int)(parent[0] + 0.01f), (int)(parent[1] + 0.01f), (int)(parent[0] + parent[2] + 0.01f), (int)(parent[1] + parent[3] + 0.01f));
	        replaceClip();
	        canvas.setMatrix(matrix);
		}
    }

    /**
     * 描画クリップ領域をスタックに積んで設定する
     * @param x 描画クリップ領域RECT:x
     * @param y 描画クリップ領域RECT:y
     * @param w 描画クリップ領域RECT:幅
     * @param h 描画クリップ領域RECT:高さ
     */
    public final void setClipRect(float x, float y, float w, float h) {
        // Maps the rectangle to device pixels like applyTransform, e.g. viewport x 10, translateX
        // 4, x 2 and scale 150 give 19, with w 20 becoming 30; pushClip then cuts it to the
        // current clip.
        float scale = scalePercent / 100f;
        pushClip(clipRect[0] + (translateX + x) * scale, clipRect[1] + (translateY + y) * scale, w * scale, scale * h);
    }

	/**
	 * 反転を設定する
	 * <ul>
	 * <li> 反転なし : 0
	 * <li> 水平方向反転 : 1
	 * <li> 垂直方向反転 : 2
	 * <li> 水平方向、垂直方向の両方の反転 : 3
	 * </ul>
	 * @param mode 反転モード
	 */
	public final void setFlipMode(final int mode) {
		// Used as values 1 to 3 by drawImageRegion and as bits 1 and 2 by the part drawing.
		flipMode = mode;
	} 

    /**
     * 同時にブレンドモードとアルファ値を設定する
     * @param blendMode ブレンドモード
     * @param alpha アルファ値
     */
    public final void setBlend(final int blendMode, final int alpha) {
    	// Additive mode gets alphaRest 255 - alpha, e.g. setBlend(1, 100) gives 155, so beginLayer
    	// takes the paint-alpha path; other modes get 255.
    	setBlendState(blendMode, alpha, blendMode == 1 ? 255 - alpha : 255);
    }

    /**
     * 描画領域を設定する
     * @param x 描画領域 x
     * @param y 描画領域 y
     * @param w 描画領域 幅
     * @param h 描画領域 高さ
     */
    public final void setViewport(final int x, final int y, final int w, final int h) {
        // Resets everything first, then scales the viewport to device pixels, e.g. scale 150 turns
        // x 10 into 15, rebuilds the matrix at the new origin and pushes it as the base clip.
        resetViewport();
        clipRect[0] = scalePercent * x / 100;
        clipRect[1] = scalePercent * y / 100;
        clipRect[2] = scalePercent * w / 100;
        clipRect[3] = scalePercent * h / 100;
        setTranslate(0, 0);
        resetClip();
    }

	/**
	 * 文字列をアウトライン付きで左上基準で描画する
	 * @param str 描画する文字列
	 * @param x 描画座標 X軸
	 * @param y 描画座標 Y軸
	 * @param color アウトラインの色
	 */
    public final void drawStringOutlined(final String str, final float x, final float y, final int color) {
        // Anchor 17 keeps it top-left.
        drawStringOutlined(str, x, y, color, 17);
    }
    
    /**
     * 描画クリップ領域を初期化する
     */
    public final void resetClip() {
        // Leaves exactly the viewport on the stack.
        clipDepth = 0;
       	pushClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

	/** 
	 * ラインを描画する
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
    public final void drawSegment(final float left, final float top, final float right, final float bottom) {
        // Normalises the bounding box so the layer covers the segment in either direction.
        float w = right - left;
        float h = bottom - top;
        float x = left;
        float y = top;
        if (w < 0) {
        	w = -w;
        	x = right;
        }
        if (h < 0) {
        	h = -h;
        	y = bottom;
        }
        // A segment thinner than 1 on either axis is filled as a rectangle, e.g. (5, 5) to (5, 20)
        // becomes fillRect(5, 5, 1, 16).
        if (Math.abs(w) < 1 || Math.abs(h) < 1) {
        	fillRect(x, y, w + 1, h + 1);
        } else {
        	Graphics g = beginLayer(x, y, w, h);
            g.canvas.drawLine(left, top, right, bottom, paint);
            endLayer();
        }
    }

    /**
     * スケールを設定する
     * @param scalePercent 拡大率(%)
     */
    public final void setScale(int scalePercent) {
    	// Only the canvas matrix changes; clipRect and the font keep their values.
    	this.scalePercent = scalePercent;
    	applyTransform();
    }

    /**
     * 色を設定する
     * @param r intの色コード成分赤
     * @param g intの色コード成分緑
     * @param b intの色コード成分青
     */
	public final void setRgb(final int r, final int g, final int b) {
        // Always opaque.
        setColor(argb(r, g, b));
    }

    /**
	 * 指定された矩形のアウトラインをペンの幅1で塗りつぶす
	 * @param x 領域を表す矩形:x
	 * @param y 領域を表す矩形:Y
	 * @param w 領域を表す矩形:幅
	 * @param h 領域を表す矩形:高さ
	 */
	public final void drawRectFrame(final float x, final float y, final float w, final float h) {
        // Draws four filled bars of width 1 around a box whose outer size is w + 1 by h + 1, e.g.
        // x 0 and w 10 give a left bar from about 0 to 1 and a right bar from about 10 to 11.
        final int pw = 1;
        final int ph = 1;
        Graphics g = beginLayer(x, y, w + pw, h + ph);

        final float left = x - 0.005f;
        final float right = x + w + pw + 0.010f;
        final float top = y - 0.005f;
        final float bottom = y + h + ph + 0.01f;
        // FILL is set because text drawing leaves the shared paint at FILL_AND_STROKE.
        paint.setStyle(Paint.Style.FILL);
        g.canvas.drawRect(left, top,            right, top + ph, paint);
        g.canvas.drawRect(left, bottom - ph,    right, bottom,   paint);
        g.canvas.drawRect(left, top,            left + pw, bottom, paint);
        g.canvas.drawRect(right - pw, top, right, bottom, paint);    
        endLayer();
	}


    /**
     * 関連する3つのパラメータをセットで設定する
     * @param blendMode ブレンドモード
     * @param alpha アルファ係数 0-255
     * @param alphaRest 描画先側のアルファ係数 0-255
     */
    public final void setBlendState(final int blendMode, final int alpha, final int alphaRest) {
        this.blendMode = blendMode;
        this.alpha = alpha;
        // Example: alpha 128 with alphaRest 128 is stored as alphaRest 127, so endLayer and
        // beginLayer take the paint-alpha path. The state stack is emptied by reset() only.
        this.alphaRest = blendMode == 1 && alpha + alphaRest == 256 ? alphaRest - 1: alphaRest;
    }

    /**
	 * クリッピング領域を取得する
	 * @return int[] 配列の構成 [x, y, width, height]
	 */
    public final int[] getClipRect() {
    	// At depth 0 the viewport array itself is returned, so writing into it changes the
    	// viewport; otherwise the top clip is truncated into the shared clipRectTmp.
    	if (clipDepth == 0) {
    	   return clipRect;
    	}
        clipRectTmp[0] = (int)clipStack[clipDepth - 1][0];
        clipRectTmp[1] = (int)clipStack[clipDepth - 1][1];
        clipRectTmp[2] = (int)clipStack[clipDepth - 1][2];
        clipRectTmp[3] = (int)clipStack[clipDepth - 1][3];
    	return clipRectTmp;
    }

	/** Fills the clip area with black. */
	public final void clear() {
		// drawColor ignores the matrix and the blend state and honours only the canvas clip.
		canvas.drawColor(0xFF000000);
	}

	public final void clearCanvas() {
		// With no canvas, drawing waits until bind is called again.
		canvas = null;
    }

	/**
	 * 指定された矩形のアウトラインをペンの幅1で塗りつぶす
	 * @param x 領域を表す矩形:x
	 * @param y 領域を表す矩形:y
	 * @param w 領域を表す矩形:幅
	 * @param h 領域を表す矩形:高さ
	 */
	public final void drawRectInset(final float x, final float y, final float w, final float h) {
    	// Shrinks by one so the frame's outer size is exactly w by h, e.g. x 0 and w 10 cover 0 to
    	// 10.
    	drawRectFrame(x, y, w - 1, h - 1);
	}

    /**
     * Saves the current three values and sets the new ones directly, without setBlendState's 256
     * adjustment; the stack holds 32 entries.
     */
    public final void pushState(int blendMode, int alpha, int alphaRest) {
        int[] state = stateStack[stateDepth];
        state[0] = this.blendMode;
        state[1] = this.alpha;
        state[2] = this.alphaRest;
        stateDepth++;
        this.blendMode = blendMode;
        this.alpha = alpha;
        this.alphaRest = alphaRest;
    }

    /**
     * Canvasへの参照を破棄する
     */
	public final void clearCanvasRef() {
		canvas = null;
    }

    /** 指定された矩形を塗りつぶす
     * @param x 領域を表す矩形:x
     * @param y 領域を表す矩形:y
     * @param w 領域を表す矩形:幅
     * @param h 領域を表す矩形:高さ
     */
    public final void fillRect(final float x, final float y, float w, float h) {
        // The paint style is set to FILL because text drawing leaves it at FILL_AND_STROKE; the
        // rectangle is widened by the same small amounts as image destinations.
        Graphics g = beginLayer(x, y, w, h);
        paint.setStyle(Paint.Style.FILL);
        g.canvas.drawRect(x - 0.005f, y - 0.005f, x + w + 0.010f, y + h + 0.01f, paint);
        endLayer();
	}

    /**
     * 半透明の黒を描画色に設定する
     */
	public final void dimScreen() {
		// Sets 0x80000000, so the following fills are drawn in black at half paint alpha.
		setColor(Color.argb(0x80, 0x00, 0x00, 0x00));
    }

    /**
     * 色を取得する
     * @return 色
     */
    public final int getColor() {
    	return paint.getColor();
    }
    
    /**
     * フォントを取得する
     * @return フォント
     */
	public final Font getFont() {
		// Returns the same secondaryFont object on each call, refilled from the current font.
		secondaryFont.copyFrom(font);
		return secondaryFont;
	}
	
	public final void reset() {
		// resetViewport uses the current scale; the scale from the image is applied only at the
		// end.
		resetViewport();
		resetBlend();
		stateDepth = 0;
		flipMode = 0;
		setColor(argb(0, 0, 0));
		resetClip();
		translateY = 0;
		translateX = 0;
		scalePercent = 100;
		// The matrix is cleared and then rebuilt by setScale from the viewport, translation and
		// scale.
		if (canvas != null) {
			canvas.setMatrix(null);			
		}
		if (image == null) {
			setScale(100);			
		} else {
			setScale(image.getScale());
		}
	}

	/**
	 * 描画領域の平行移動値を取得する。
	 * @return translateX 描画領域の平行移動値x
	 */
	public final int getTranslateX() {
		return translateX;
	}

	/**
	 * 描画領域の平行移動値を取得する。
	 * @return int translateY 描画領域の平行移動値y
	 */
	public final int getTranslateY() { 
		return translateY;
	}
	
	/**
	 * Normal mode, fully opaque, destination factor 0.
	 */
	public final void resetBlend() {
        setBlendState(0, 255, 0);
	}

    public final int getBlendMode() {
        return blendMode;
    }

    public final int getAlpha() {
        return alpha;
    }

    /**
     * An empty stack leaves the state unchanged; restoring goes through setBlendState, so its 256
     * adjustment applies.
     */
    public final void popState() {
        if (stateDepth > 0) {
            stateDepth--;
            int[] state = stateStack[stateDepth];
            setBlendState(state[0], state[1], state[2]);
        }
    }

    public final int getScale() {
    	return scalePercent;
    }

    /**
     * Copies the viewport, not the top clip, into the shared clipCopy array.
     */
    public final int[] getClipCopy() {
    	System.arraycopy(clipRect, 0, clipCopy, 0, clipCopy.length);
    	return clipCopy;
    }

    /**
     * Sets the viewport to the whole screen or bitmap in device pixels, clears the translation and
     * pushes the viewport as the only clip.
     */
    public final void resetViewport() {
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = screenWidth;
        clipRect[3] = screenHeight;
        setTranslate(0, 0);
        resetClip();
    }
}
