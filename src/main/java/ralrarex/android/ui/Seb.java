package ralrarex.android.ui;

import ralrarex.android.util.StringUtil;

/**
 * A sprite set: numbered frames, each made of parts cut from the manager's images. The file is
 * text, one frame a line, parts separated by ';', each part
 * "image,sx,sy,sw,sh,dx,dy[,flip]": the image index, the source rectangle, where its top-left
 * lands from the drawing point, and flip bits (1 horizontal, 2 vertical). Lines starting with '#'
 * are comments.
 */
public class Seb {

	public ResourceManager manager;

	/** frames[frame][part] = {flip, image, sx, sy, sw, sh, dx, dy} */
	private int[][][] frames;
	private int frame;
	private int flip;
	private int calcFilesize;
	private String name;

	public Seb(byte[] data) {
		String[] lines = StringUtil.split(new String(data), "\n", true, true);
		int count = 0;
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].startsWith("#")) {
				lines[count++] = lines[i];
			}
		}
		frames = new int[count][][];
		for (int i = 0; i < count; i++) {
			String[] parts = StringUtil.split(lines[i], ";", true, true);
			frames[i] = new int[parts.length][];
			for (int j = 0; j < parts.length; j++) {
				String[] v = StringUtil.splitTrimmed(parts[j], ",");
				int[] part = new int[8];
				part[0] = (v.length > 7) ? Integer.parseInt(v[7]) : 0;
				for (int k = 0; k < 7; k++) {
					part[k + 1] = (k < v.length) ? Integer.parseInt(v[k]) : 0;
				}
				frames[i][j] = part;
			}
		}
	}

	/** A copy sharing the frames, with its own current frame and flips. */
	public Seb(Seb source) {
		frames = source.frames;
		flip = source.flip;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Mirrors every frame horizontally (u) and vertically (v). */
	public void setFlip(boolean u, boolean v) {
		flip = (u ? 1 : 0) | (v ? 2 : 0);
	}

	public void setCalcFilesize(int size) {
		calcFilesize = size;
	}

	public void release() {
		frames = new int[0][][];
	}

	public int getFrame() {
		return frame;
	}

	public int getFrameCount() {
		return frames.length;
	}

	public int getPartCount(int frame) {
		return frames[frame].length;
	}

	/** One part of a frame: {flip, image, sx, sy, sw, sh, dx, dy}. */
	public int[] getFrame(int frame, int part) {
		return frames[frame][part];
	}

	/** The bounds of a frame from the drawing point: {x, y, width, height}. */
	public short[] getFrameRect(int frame) {
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < frames[frame].length; i++) {
			int[] p = frames[frame][i];
			left = Math.min(left, p[6]);
			top = Math.min(top, p[7]);
			right = Math.max(right, p[6] + p[4]);
			bottom = Math.max(bottom, p[7] + p[5]);
		}
		if (left > right) {
			return new short[4];
		}
		return new short[] {(short) left, (short) top, (short) (right - left), (short) (bottom - top)};
	}

	/** Advances the animation by one frame, looping. */
	public void update() {
		if (frames.length > 0) {
			frame = (frame + 1) % frames.length;
		}
	}

	public void draw(Graphics g, float x, float y, Image[] images) {
		draw(g, x, y, images, frame);
	}

	public void draw(Graphics g, float x, float y, Image[] images, int frame) {
		drawTransformed(g, x, y, images, frame, 0);
	}

	/** Draws a frame mirrored about the drawing point by the transform bits (1 horizontal, 2 vertical). */
	public void drawTransformed(Graphics g, float x, float y, Image[] images, int frame, int transform) {
		int[][] parts = frames[frame];
		for (int i = 0; i < parts.length; i++) {
			int[] p = parts[i];
			int bits = p[0] ^ flip ^ transform;
			float px = ((bits & 1) != 0) ? x - p[6] - p[4] : x + p[6];
			float py = ((bits & 2) != 0) ? y - p[7] - p[5] : y + p[7];
			g.setFlipMode(bits);
			g.drawImageFrame(images[p[1]], px, py, p[2], p[3], p[4], p[5]);
		}
		g.setFlipMode(0);
	}

	@Override
	public String toString() {
		return name != null ? name : super.toString();
	}
}
