/*
 * Represents one data row read from a string-array stream. Per-language arrays use index 0 for
 * Japanese and 1 for any other language, and kinds and requirements are indexed by requirement
 * index. Only status is persisted through readFrom and save. The class chooses language-specific
 * text and image files, tests rows against weekday requirements and derives a bonus into an ExInt.
 */
package system.install.ui;

import data.BaseData;

import ext.util.ExByte;
import ext.util.ExInt;
import ext.util.StringArrayStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.ui.Image;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Language;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import main.AppData;

public class InstallData extends BaseData {
	/**
	 * Used in place of a row image whenever the image file cannot be read.
	 */
	public static Image defaultImage = null;
	public int imageIndex;
	public int order;
	public String[] names;
	public String[] aliases;
	public byte status = 0;
	public byte mode = 1;
	/**
	 * Stored inverted: byte 0 means flagged, and the starting value 1 means not flagged.
	 */
	private ExByte flagged = new ExByte((byte) 1);
	private ExInt[] baseValues;
	private byte[] availability;
	private String[] titles;
	private String[] packageNames;
	public Image image = null;
	private int[] kinds;
	private int[] requirements;
	private ExInt bonus = new ExInt(0);

	/**
	 * Bubble sort, ascending by order. It swaps only when the left entry is strictly greater, so
	 * rows with equal order keep their relative positions.
	 */
	public static void sortByOrder(Vector<InstallData> instGms) {
		int size = instGms.size();
		for (int i = 0; i < size - 1; i++) {
			for (int j = size - 1; j > i; j--) {
				InstallData v1 = instGms.elementAt(j - 1);
				InstallData v2 = instGms.elementAt(j);
				if (v1.order > v2.order) {
					instGms.setElementAt(v2, j - 1);
					instGms.setElementAt(v1, j);
				}
			}
		}
	}

	/**
	 * Kinds 0 and 1 return the language's base value unchanged, and any other kind is added to it.
	 * Example: base 100 with kind 20 gives 120.
	 */
	private int resolveBaseValue(int requirementIndex) {
		ExInt base = this.baseValues[(Language.isJapanese() ? 0 : 1)];
		int value = 0;
		if (this.kinds[requirementIndex] == 1) {
			value = base.getIntValue();
		} else if (this.kinds[requirementIndex] == 0) {
			value = base.getIntValue();
		} else {
			value = base.getIntValue() + this.kinds[requirementIndex];
		}
		return value;
	}

	public final String getPackageName(int lang) {
		return this.packageNames[lang];
	}

	@Override
	public final void load(StringArrayStream in) {
		// Fields are read positionally, so this order must match the row layout of the stream.
		this.rowIndex = in.nextInt();
		this.baseValues = in.nextExIntArray();
		this.imageIndex = in.nextInt();
		this.order = in.nextInt();
		this.availability = in.nextByteArray();
		this.titles = in.nextStringArray();
		this.packageNames = in.nextStringArray();
		this.names = in.nextStringArray();
		this.aliases = in.nextStringArray();
		this.kinds = in.nextIntArray();
		this.requirements = in.nextIntArray();

		// Loops over titles, so packageNames needs at least as many entries as titles.
		for (int i = 0; i < this.titles.length; i++) {
			// Every "|" is removed from the titles and package names; names and aliases are left
			// as read.
			this.titles[i] = StringUtil.replaceAll(this.titles[i],
					"|", "");
			this.packageNames[i] = StringUtil.replaceAll(
					this.packageNames[i], "|", "");
		}
	}

	@Override
	public final void readFrom(InputStream in) {
		this.status = StreamUtil.readByte(in);
	}

	@Override
	public final void save(OutputStream out) throws IOException {
		StreamUtil.writeByte(out, this.status);
	}

	// Prefers the English image when present, falls back to the default image.
	public final void loadImage(JarInflater inflater) {
		// The previous image is disposed first so that reloading does not keep two images.
		releaseImage();

		byte[] data;
		if ((Language.isEnglish())
				&& (inflater.contains("gm" + this.imageIndex + "_en.png"))) {
			data = inflater.read("gm" + this.imageIndex + "_en.png");
			this.image = (data == null ? defaultImage : Image.createImage(data));
		} else {
			data = inflater.read("gm" + this.imageIndex + ".png");
			this.image = (data == null ? defaultImage : Image.createImage(data));
		}
	}

	/**
	 * Writes the inverted byte that isFlagged reads.
	 */
	public final void setFlagged(boolean value) {
		if (value) {
			this.flagged.setByteValue((byte) 0);
		} else {
			this.flagged.setByteValue((byte) 1);
		}
	}

	public final void calculateBonus(ExInt[][] baseValues, int requirementIndex) {
		this.bonus.setIntValue(0);
		int lang = -1;
		// Row 1 of the table is used when the row is unavailable or the resolved base is non-zero;
		// otherwise row 0 is used.
		if ((!isAvailable()) || (resolveBaseValue(requirementIndex) != 0)) {
			lang = 1;
		} else {
			lang = 0;
		}
		ExInt baseVal = baseValues[lang][0];
		ExInt ratio = baseValues[lang][1];
		// Requirement index 5 yields 0, which the final check raises to 1.
		if (requirementIndex == 5) {
			this.bonus.setIntValue(0);
		} else if (lang == 0) {
			this.bonus.setIntValue(ratio.getIntValue() / 100);
		} else {
			// Integer division runs left to right. Example: resolved 250, base 100, ratio 300
			// gives 250/100 = 2, then 2×300/100 = 6. On this path baseValues[1][0] must be
			// non-zero.
			this.bonus.setIntValue(resolveBaseValue(requirementIndex)
					/ baseVal.getIntValue() * ratio.getIntValue() / 100);
		}
		// The bonus is never left below 1.
		if (this.bonus.getIntValue() <= 0)
			this.bonus.setIntValue(1);
	}

	public final boolean isAvailableFor(int requirementIndex, int imageIndex) {
		// Uses today's weekday number from AppData as the expected day.
		return isMatching(requirementIndex, imageIndex,
				AppData.getDayOfWeekNumber());
	}

	public final boolean isMatching(int requirementIndex, int imageIndex,
			int expectedDay) {
		// All four must hold: the kind is not 1, the image index differs, the name for the current
		// language is non-empty, and the requirement is 0 (any day) or equals the expected day.
		return (this.kinds[requirementIndex] != 1)
				&& (imageIndex != this.imageIndex)
				&& (this.names[(Language.isJapanese() ? 0 : 1)].length() > 0)
				&& ((this.requirements[requirementIndex] == 0) || (expectedDay == this.requirements[requirementIndex]));
	}

	public final int getRequirement(int requirementIndex) {
		return this.requirements[requirementIndex];
	}

	public final boolean matchesRequirement(int expectedRequirement,
			int requirementIndex) {
		// A requirement of 0 matches any expected value.
		return (this.requirements[requirementIndex] == 0)
				|| (expectedRequirement == this.requirements[requirementIndex]);
	}

	public final boolean hasText() {
		boolean hasText = true;
		int lang = -1;
		if (Language.isJapanese()) {
			lang = 0;
		} else {
			lang = 1;
		}
		// Text counts as present only when both the title and the package name for the language
		// are non-empty.
		if ((this.titles[lang].length() <= 0)
				|| (this.packageNames[lang].length() <= 0)) {
			hasText = false;
		}
		return hasText;
	}

	public final int getBonusPercent(int requirementIndex) {
		// Never returns less than 100; a resolved value of 80 gives 100 and 150 gives 150.
		return Math.max(resolveBaseValue(requirementIndex), 100);
	}

	public final String getPackageName() {
		return this.packageNames[(Language.isJapanese() ? 0 : 1)];
	}

	public final String getTitle() {
		return this.titles[(Language.isJapanese() ? 0 : 1)];
	}

	public final void releaseImage() {
		if (this.image != null) {
			this.image.dispose();
			this.image = null;
		}
	}

	public final boolean isActiveRound() {
		// Row index 0 lines up with day 1 of the month, so row 4 is active on the 5th, and only
		// while the row is unavailable.
		return (!isAvailable())
				&& (this.rowIndex + 1 == AppData.getDayOfMonth());
	}

	public final int getBonus() {
		return this.bonus.getIntValue();
	}

	public final boolean isFlagged() {
		return this.flagged.getByteValue() == 0;
	}

	public final boolean isAvailable() {
		// An availability byte of 0 means available for the current language.
		return this.availability[(Language.isJapanese() ? 0 : 1)] == 0;
	}
}
