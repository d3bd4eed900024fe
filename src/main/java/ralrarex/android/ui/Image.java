package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.zip.CRC32;

import ralrarex.android.io.Storage;

/**
 * A bitmap with a logical size. An image made at the screen's scale keeps more pixels than its
 * logical size (getScale() percent); a decoded image is drawn pixel for pixel. Images carry no part
 * tables: they are always drawn whole.
 */
public class Image {

	/** Images holding an alpha copy, so the copies can be dropped together. */
	public static Vector<Image> alphaCacheImages = new Vector<Image>();

	public Bitmap bitmap;
	/** The encoded image (PNG), decoded on first use. */
	public byte[] bitmapData;
	public Bitmap alphaBitmap;
	public int alphaBitmapLevel;

	public boolean paletted;
	public int paletteIndex;
	public int partCount;
	public int[] rectTable;
	public int[] extRectTable;
	public int[] partIndices;
	public short[] partIndicesCompact;
	public Image[] subImages;
	public int cellWidth;
	public int cellHeight;
	public int rows;
	public int columns;
	public int language;

	private int scale = 100;
	private String path;
	private String paletteName;
	private String name;

	/** An image decoded from its bytes when it is first drawn. */
	public Image(byte[] data) {
		this.bitmapData = data;
	}

	/** An image read from a packaged file, with an optional palette file, when it is first drawn. */
	public Image(String path, String paletteName) {
		this.path = path;
		this.paletteName = paletteName;
	}

	/** An image decoded at once. */
	public static Image createImage(byte[] data) {
		Image image = new Image(data);
		image.getBitmap();
		return image;
	}

	/**
	 * A blank image of the given logical size; a scaled one has the screen's resolution.
	 */
	public static Image createImage(int width, int height, boolean scaled, Bitmap.Config config) {
		Image image = new Image((byte[]) null);
		image.scale = scaled ? IApplication.getInstance().getScale() : 100;
		image.bitmap = Bitmap.createBitmap(Math.max(1, width * image.scale / 100), Math.max(1, height * image.scale / 100), config);
		return image;
	}

	/**
	 * Replaces the palette (PLTE chunk) of a PNG with the given RGB triples. Without a palette
	 * the image is returned unchanged.
	 */
	public static byte[] applyPalette(byte[] png, byte[] palette) {
		if (palette == null) {
			return png;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(png, 0, 8);
		int pos = 8;
		while (pos + 8 <= png.length) {
			int length = ((png[pos] & 0xFF) << 24) | ((png[pos + 1] & 0xFF) << 16) | ((png[pos + 2] & 0xFF) << 8) | (png[pos + 3] & 0xFF);
			String type = new String(png, pos + 4, 4);
			if (type.equals("PLTE")) {
				CRC32 crc = new CRC32();
				crc.update(png, pos + 4, 4);
				crc.update(palette);
				writeInt(out, palette.length);
				out.write(png, pos + 4, 4);
				out.write(palette, 0, palette.length);
				writeInt(out, (int) crc.getValue());
			} else {
				out.write(png, pos, length + 12);
			}
			pos += length + 12;
		}
		return out.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	/** Reads an image made from a path. */
	public void load() {
		byte[] data = Storage.readRecord(false, path);
		bitmapData = applyPalette(data, paletteName != null ? Storage.readRecord(false, paletteName) : null);
		getBitmap();
	}

	/** The options of an image are its palette: the image is decoded again with it. */
	public void applyOptions(byte[] options, Image[] images) {
		bitmapData = applyPalette(bitmapData, options);
		bitmap = null;
		getBitmap();
	}

	public Bitmap getBitmap() {
		if (bitmap == null && bitmapData != null) {
			bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
		}
		return bitmap;
	}

	public Bitmap getPaletteBitmap(int index) {
		return getBitmap();
	}

	public Graphics getGraphics() {
		return new Graphics(this);
	}

	public void fillRgb(int r, int g, int b) {
		getBitmap().eraseColor(Color.rgb(r, g, b));
	}

	public int getWidth() {
		return getPhysicalWidth() * 100 / scale;
	}

	public int getHeight() {
		return getPhysicalHeight() * 100 / scale;
	}

	public int getPhysicalWidth() {
		return getBitmap().getWidth();
	}

	public int getPhysicalHeight() {
		return getBitmap().getHeight();
	}

	public int getScale() {
		return scale;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The rectangle of a part table entry; images here carry no part tables. */
	public int[] getRect(int id) {
		return null;
	}

	public int[] getPart(int index) {
		return null;
	}

	public int[] getCellPart(int column, int row, int part) {
		return null;
	}

	public void dispose() {
		if (bitmap != null) {
			bitmap.recycle();
		}
		if (alphaBitmap != null) {
			alphaBitmap.recycle();
		}
		bitmap = null;
		alphaBitmap = null;
		alphaCacheImages.remove(this);
	}

	@Override
	public String toString() {
		return name != null ? name : super.toString();
	}
}
