/*
 * Translates UI strings through a table of key/value rows and picks a language index from the
 * configured choice or the default locale. setPairs stores rows for a linear search, and
 * buildLengthBuckets groups rows by key length so localize first searches only keys of the input's
 * length, then falls back to the linear scan. Backslashes become '¥' in both inputs and stored
 * rows, so both sides compare in the same form. The language index is computed once and cached, so
 * later changes to Config.selectedIndex or the locale have no effect.
 */
package ralrarex.android.util;

import java.util.Locale;
import java.util.Vector;

import ralrarex.common.cfg.Config;

public class Language
{
	/**
	 * Rows for the linear fallback search: element 0 is the key, element 1 the translation.
	 */
	protected static String[][] pairs = null;
	/**
	 * lengthBuckets[n] holds every row whose key has n characters, or null when no key has that
	 * length.
	 */
	protected static String[][][] lengthBuckets = null;
	/**
	 * Stays -1 until detectLanguageIndex first runs; afterwards 0 means Japanese and 1 English,
	 * matching the order of lprojNames.
	 */
	protected static int languageIndex = -1;
	
	protected static final String[] lprojNames = new String[] {"Japanese.lproj", "English.lproj"};
	
	public static String translate(String key)
	{
		return localize(key, true);
	}
	
	/**
	 * A string containing a backspace is not translated; its backspaces are only removed. While no
	 * buckets are built, only the backslash replacement applies. With byFields, tab-separated text
	 * is trimmed and looked up field by field, so "Yes\tNo" becomes two lookups joined by a tab.
	 */
	public static String localize(String s, boolean byFields)
	{
		s = StringUtil.replaceAll(s, "\\", "¥");
		if (s.indexOf('\b') != -1)
		{
			s = StringUtil.replaceAll(s, "\b", "");
		}
		else if (null != lengthBuckets)
		{
			if (s.contains("\t"))
			{
				if (byFields)
				{
					String[] fields = StringUtil.splitTrimmed(s, "\t");
					s = "";
					for (int i = 0; i < fields.length; i++)
						s += (i == 0 ? "" : "\t") + lookupByLength(fields[i]);
				}
				else
				{
					// Tabs are turned into an escaped tab, with its backslash in the '¥' form of
					// the keys, so the whole line can match one key, then turned back afterwards.
					s = StringUtil.replaceAll(s, "\t", "¥t");
					String translated = lookupByLength(s);
					s = StringUtil.replaceAll(translated, "¥t", "\t");
				}
			}
			else
			{
				String translated = lookupByLength(s);
				// Reference comparison works because lookupByLength hands back the same object on
				// a miss; on a miss, retry with newlines written as <br> in case the key stores
				// line breaks that way.
				if (translated != s)
					s = translated;
				else
				{
					String withBreaks = StringUtil.replaceAll(s, "\n", "<br>");
					translated = lookupByLength(withBreaks);
					if (translated != withBreaks)
						s = translated;
				}
			}
		}
		return s;
	}
	
	/**
	 * Linear scan that returns the value of the first row whose key equals s, or s itself when
	 * nothing matches or no pairs are set.
	 */
	public static String lookup(String s)
	{
		if (pairs != null)
		{
			for (int i = 0; i < pairs.length; i++)
			{
				if (s.equals(pairs[i][0]))
				{
					s = pairs[i][1];
					break;
				}
			}
		}
		return s;
	}

	/**
	 * Keeps the caller's array and rewrites its rows in place, so the caller also sees the '¥'
	 * form afterwards.
	 */
	public static void setPairs(String[][] pairs)
	{
		Language.pairs = pairs;
		if (pairs != null)
		{
			for (int i = 0; i < Language.pairs.length; i++)
			{
				Language.pairs[i][0] = StringUtil.replaceAll(Language.pairs[i][0], "\\", "¥");
				Language.pairs[i][1] = StringUtil.replaceAll(Language.pairs[i][1], "\\", "¥");
			}
		}
	}
	
	/**
	 * The bucket array has the longest key length plus one slots, so a key of length n lands at
	 * index n. Null pairs leave lengthBuckets null, which turns off translation in localize.
	 */
	public static void buildLengthBuckets(String[][] pairs)
	{
		lengthBuckets = null;
		if (pairs != null)
		{
			int maxLength = 0;
			for (int i = 0; i < pairs.length; i++)
				if (maxLength < pairs[i][0].length())
					maxLength = pairs[i][0].length();	
			
			Vector[] vectors = new Vector[maxLength+1];
			for (int i = 0; i < pairs.length; i++)
			{
				int index = pairs[i][0].length();
				if (vectors[index] == null)
					vectors[index] = new Vector();
				vectors[index].add(pairs[i]);
				if (!isJapanese())
				{
					pairs[i][0] = StringUtil.replaceAll(pairs[i][0], "\\", "¥");
					pairs[i][1] = StringUtil.replaceAll(pairs[i][1], "\\", "¥");
				}
			}
			
			lengthBuckets = new String[vectors.length][][];
			for (int i = 0; i < lengthBuckets.length; i++)
			{
				if (vectors[i] != null)
				{
					lengthBuckets[i] = new String[vectors[i].size()][];
					for (int j = 0; j < lengthBuckets[i].length; j++)
						lengthBuckets[i][j] = (String[])vectors[i].elementAt(j);
				}
			}
		}
	}

	/**
	 * Returns s itself when its length is past the last bucket or its bucket is null, without
	 * trying the linear table; otherwise the first equal key in the bucket wins, and only a miss
	 * there falls back to lookup.
	 */
	private static String lookupByLength(String s)
	{
		int index = s.length();
		if (lengthBuckets.length <= index || null == lengthBuckets[index])
			return s;

		for (int j = 0; j < lengthBuckets[index].length; j++)
		{
			if (s.equals(lengthBuckets[index][j][0]))
			{
				s = lengthBuckets[index][j][1];
				return s;
			}
		}
		return lookup(s);
	}
	
	private static int detectLanguageIndex()
	{
		if (languageIndex != -1)
		{
			return languageIndex;
		}
		
		// -1 in Config means no explicit choice, so the default locale decides: ja_JP or plain ja
		// gives 0, anything else, including ja with another country, gives 1.
		if (Config.selectedIndex == -1)
		{
			Locale locale = Locale.getDefault();
			languageIndex = (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) ? 0 : 1;
		}
		else
		{
			languageIndex = Config.selectedIndex;
		}
		return languageIndex;
	}

	public static boolean isJapanese()
	{
		return 0 == detectLanguageIndex();
	}

	public static boolean isEnglish()
	{
		return 1 == detectLanguageIndex();
	}
	
	/**
	 * Indexes lprojNames directly, so a configured index outside 0 to 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getLprojName()
	{
		return lprojNames[detectLanguageIndex()];
	}
}
