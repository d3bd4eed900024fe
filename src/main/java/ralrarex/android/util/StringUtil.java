/*
 * Splits, substitutes, pads and decodes strings. split drives splitTrimmed, splitNonEmpty,
 * localize and readLines, and localize chains split with replaceAll to fill numbered placeholders.
 * decodeBytes relies on detectCharset, which guesses a charset name from raw bytes by trial
 * decoding, control-byte checks, escape sequences and multi-byte scoring. When that guess fails,
 * decodeBytes falls back to the platform default. Checked exceptions from stream reading are
 * rethrown unchecked.
 */
package ralrarex.android.util;

import java.io.InputStream;

public class StringUtil {
  private StringUtil() {
    // prevent instantiation
  }

  /**
   * Splits on every occurrence of delim, and a trailing delimiter yields a final empty part, e.g.
   * "a,,b," with "," gives a, empty, b, empty. With checkEmptyParts it gives just a and b, and
   * that test runs after trimming.
   */
  public static String[] split(final String value, final String delim, final boolean trimParts, final boolean checkEmptyParts) {
    if (value == null || value.length() == 0) {
      return new String[0];
    } else {
      final FastVector<String> vec = new FastVector<String>();

      int offset = 0;
      while (true) {
        // delim is matched as plain text, not as a pattern.
        final int find = value.indexOf(delim, offset);
        String part;
        // With no more delimiters, the rest of the string is the last part, and the loop ends
        // after storing it.
        if (find == -1) {
          part = "" + value.substring(offset);
        } else {
          part = "" + value.substring(offset, find);
          offset = find + delim.length();
        }
        if (trimParts) {
          part = part.trim();
        }
        if (checkEmptyParts == false || part.length() > 0) {
          vec.add(part);
        }
        if (find == -1) {
          break;
        }
      }

      final String[] myArray = new String[vec.size()];
      for (int i = 0; i < myArray.length; i++) {
        myArray[i] = vec.get(i);
      }
      return myArray;

    }
  }

  public static String decodeBytes(final byte[] bytes) {
    // Falls back to the default charset both when detection returns null and when the String
    // constructor rejects the detected name.
    final String charset = detectCharset(bytes);
    if (charset != null) {
      try {
        return new String(bytes, charset);
      } catch (final Exception ex) {

      }
    }
    return new String(bytes);
  }

  public static String replaceAll(String value, final String match, final String replace) {
    int from = 0;
    while (true) {
      // An empty match is found nowhere, so it replaces nothing.
      final int index = match.length() == 0 ? -1 : value.indexOf(match, from);

      if (index == -1) {
        break;
      }

      // The search goes on after the replacement, e.g. "<0>-<0>" with "x" gives "x-x", and "a" with
      // "aa" gives "aa".
      value = value.substring(0, index) + replace + value.substring(index + match.length());
      from = index + replace.length();
    }

    return value;
  }

  /**
   * replace holds tab-separated values, and item i is passed through Language.localize and put in
   * place of each "<i>", e.g. "<0>/<1>" with a tab b fills <0> from a and <1> from b. Items are
   * not trimmed, and a null or empty replace leaves value unchanged.
   */
  public static String localize(String value, final String replace) {
    final String[] items = split(replace, "\t", false, false);

    for (int i = 0; i < items.length; i++) {
      value = replaceAll(value, "<" + i + ">", Language.localize(items[i], false));
    }

    return value;
  }

  public static String[] readLines(final JarInflater jarFile, final String path) {
    return readLines(jarFile, path, false);
  }

  /**
   * Returns null when the path can't be opened. Otherwise it decodes the whole stream with the
   * platform default charset rather than decodeBytes and splits on \n only, so lines from CRLF
   * text keep their trailing \r.
   */
  public static String[] readLines(final JarInflater jarFile, final String path, final boolean checkEmptyLines) {
    InputStream is = null;
    try {
      try {
        is = jarFile.openStream(path);
        if (is == null) {
          return null;
        }

        final byte[] bytes = StreamUtil.readRemaining(is);
        return split(new String(bytes), "\n", false, checkEmptyLines);
      } finally {
        // The stream is closed even when reading fails, before the failure is rethrown unchecked.
        if (is != null) {
          is.close();
        }
      }
    } catch (final Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private static String detectCharset(final byte[] input) {

    // 事前定義の文字コード
    final String[] charset = { "UTF-8", "Shift_JIS" };

    // Empty input gets UTF-8 at once, without trying any decode.
    if (input.length == 0) {
      return charset[0]; // 例外発生は未然に対処
    }

    // 事前定義の文字コードでデコードし、妥当性をチェック
    outer: for (int i = 0; i < charset.length; i++) {
      try {
        final String s = new String(input, charset[i]);
        if (s.length() == 0)
          continue;
        for (int j = 0; j < s.length(); j++) {
          if (s.charAt(j) == '\ufffd') {
            continue outer;
          }
        }
        return charset[i];
      } catch (final Exception ex) {
      }
    }

    // バイナリファイルとおぼしき場合は抜ける
    boolean binary = false;
    final int len = input.length;
    for (int i = 0; i < len; i++) {
      final int b = input[i] & 0xff;
      // Any such byte marks the input binary. A zero byte followed by one at or below 0x7F, as in
      // 00 41, is taken as UTF-16 right away, while binary input without that pair ends with null.
      if (b <= 0x06 || b == 0x7f || b == 0xff) {
        // control characters 0x00-0x06, DEL or 0xFF
        binary = true;
        if (b == 0x00 && i < len - 1 && (input[i + 1] & 0xff) <= 0x7f) {
          return "UTF-16";
        }
      }
    }
    if (!binary) {
      boolean ascii = true;
      for (int i = 0; i < len; i++) {
        final int b = input[i] & 0xff;
        // ESC or any byte at 0x80 and above rules out plain ASCII.
        if (b == 0x1b || 0x80 <= b) {
          ascii = false;
          break;
        }
      }
      if (ascii) {
        return "ASCII";
      }

      // Checking for 'IS0-2022-JP'
      for (int i = 0; i < len - 2; i++) {
        final int c0 = input[i] & 0xff;
        final int c1 = input[i + 1] & 0xff;
        final int c2 = input[i + 2] & 0xff;
        if (c0 == 0x1b) //ESC Escape
        {
          if (c1 == 0x24 && c2 == 0x40) //$@ kanji set
          {
            return "JIS";
          }
          if (c1 == 0x24 && c2 == 0x42) //$B kanji set
          {
            return "JIS";
          }
          if (c1 == 0x28 && (c2 == 0x42 || c2 == 0x4A)) {
            return "JIS"; //(B (J ASCII / JIS X 0201 Roman
          }
          if (c1 == 0x28 && c2 == 0x49) // (I JIS X 0201 (HANKANA)
          {
            return "JIS";
          }
          if (i < len - 3) {
            final int c3 = input[i + 3] & 0xff;
            if (c1 == 0x24 && c2 == 0x28 && c3 == 0x44) //$(D JIS X 0212 (Hojo Kanji)
            {
              return "JIS";
            }
            if (i < len - 5 && c1 == 0x26 && c2 == 0x40 && c3 == 0x1B && (input[i + 4] & 0xff) == 0x24 && (input[i + 5] & 0xff) == 0x42) {
              return "JIS";
            }
          }
        }
      }

      // Count bytes that look like Shift_JIS and UTF-8 multi-byte sequences
      int sjis = 0;
      for (int i = 0; i < len - 1; i++) {
        final int b0 = input[i] & 0xFF;
        final int b1 = input[i + 1] & 0xFF;
        // A Shift_JIS lead byte (0x81-0x9F or 0xE0-0xFC) with a valid trail byte counts 2 and
        // skips the trail, so pairs never overlap.
        if ((0x81 <= b0 && b0 <= 0x9F || 0xE0 <= b0 && b0 <= 0xFC) && (0x40 <= b1 && b1 <= 0x7E || 0x80 <= b1 && b1 <= 0xFC)) {
          sjis += 2;
          i++;
        }
      }
      int utf8 = 0;
      for (int i = 0; i < len - 1; i++) {
        final int b0 = input[i] & 0xFF;
        final int b1 = input[i + 1] & 0xFF;
        // UTF-8 counting covers 2-byte sequences (lead 0xC0-0xDF) and 3-byte sequences (lead
        // 0xE0-0xEF) with continuation bytes in 0x80-0xBF; longer sequences add nothing.
        if (0xC0 <= b0 && b0 <= 0xDF && 0x80 <= b1 && b1 <= 0xBF) {
          // 2-byte sequence
          utf8 += 2;
          i++;
        }
        else if (i < len - 2) {
          final int b2 = input[i + 2] & 0xFF;
          if (0xE0 <= b0 && b0 <= 0xEF && 0x80 <= b1 && b1 <= 0xBF && 0x80 <= b2 && b2 <= 0xBF) {
            utf8 += 3;
            i += 2;
          }
        }
      }
      final int score[] = { (utf8 * 10), (sjis * 10) };
      final String[] typeText = { "UTF-8", "Shift_JIS" };

      // The extra point breaks ties toward UTF-8, e.g. 6 counted bytes each gives scores 61
      // against 60.
      score[0]++; // シフトJISとの優先関係を確立するための暫定処理

      // スコアの降順に並べ替える
      for (int i = 0; i < score.length - 1; i++) {
        for (int j = score.length - 1; j > i; j--) {
          if (score[j - 1] < score[j]) {

            // スコアと文字コードテキストの入れ替えを行う
            final int tmpScore = score[j];
            score[j] = score[j - 1];
            score[j - 1] = tmpScore;

            final String tmpText = typeText[j];
            typeText[j] = typeText[j - 1];
            typeText[j - 1] = tmpText;
          }
        }
      }

      // 正しく文字コードに対応できたかをチェック(おまけとして)
      check: for (int i = 0; i < typeText.length; i++) {
        try {
          final String str = new String(input, typeText[i]);
          for (int j = 0; j < str.length(); j++) {
            if (str.charAt(j) == '\ufffd') {
              continue check;
            }
          }
          return typeText[i];
        } catch (final Exception ex) {
        }
      }
    }

    // わからん。
    return null;

  }

  public static String padZero(final String value) {
    return padLeft(value, 2, '0');
  }

  public static String padLeft(final String item) {
    return padLeft(item, 2, ' ');
  }

  /**
   * Lengths are measured in bytes of the platform default charset, not in chars, and nothing is
   * cut when item is already long enough, e.g. padZero("7") gives "07" while "123" stays "123".
   * Each pad step counts the pad's own byte length, so a multi-byte pad fills fewer chars.
   */
  public static String padLeft(final String item, final int len, final char pad) {
    String result = "";

    final int padLen = ("" + pad).getBytes().length;
    final int padAmount = len - item.getBytes().length;
    for (int i = 0; i < padAmount; i += padLen) {
      result += pad;
    }
    result += item;

    return result;
  }

  public static String[] splitTrimmed(final String value, final String delim) {
    return split(value, delim, true, false);
  }

  /**
   * Parts are trimmed first, so whitespace-only parts are dropped too, e.g. " a , ,b" with ","
   * gives a and b.
   */
  public static String[] splitNonEmpty(final String value, final String delim) {
    return split(value, delim, true, true);
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so checked exceptions pass without a
    // throws clause; the call never returns normally.
    throw (T) thrown;
  }

}
