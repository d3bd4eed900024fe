/*
 * Finds and reads app assets by trying density-specific and language-specific folders in turn.
 * getCandidatePaths builds the ordered list, and findStream opens the first candidate that exists.
 * readBytes reads that asset fully, checks it against the optional checksum table and decrypts it.
 * The density bucket, language and country are filled lazily on first use, which is signalled by
 * country still being null.
 */
package ralrarex.android.io;

import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.CRC64;
import ralrarex.android.util.Encrypter;
import ralrarex.android.util.IllegalFileException;
import ralrarex.android.util.Language;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

public class AssetReader {

  protected static String language;
  protected static String country;
  protected static int densityBucket;

  protected static final String[] densityFolders = {
    "drawable-ldpi",
    "drawable-mdpi",
    "drawable-hdpi",
    "drawable-xhdpi"
  };

  private static long[] crcPairs;
  private static boolean crcChecked;


  private AssetReader () {
    return;
  }

  /**
   * Returns null when the asset can't be opened, so findStream moves on to the next candidate.
   */
  private static InputStream openAsset (AssetManager mgr, String path) {
    InputStream is = null;
    try {
      is = mgr.open(Config.toResourceName(path));
    } catch (Exception e) {
    }
    return is;
  }

  public static InputStream openStream (String path) {
    // A missing asset gives null, as readBytes does.
    byte[] bytes = readBytes(path);
    return bytes == null ? null : new ByteArrayInputStream(bytes);
  }

  private static void initLocale () {
    
    IApplication ia = IApplication.getInstance();
    DisplayMetrics metrics = new DisplayMetrics();
    ia.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Rounds dots per inch from the density scale: density 1.5 gives 240, so bucket 2
    // (drawable-hdpi).
    int densityDpi = (int)((metrics.density * 160f) + 0.5f);
    
    if (0 <= densityDpi && densityDpi < 140) {
      densityBucket = 0;
      
    } else if (140 <= densityDpi && densityDpi < 180) {
      densityBucket = 1;
      
    } else if (180 <= densityDpi && densityDpi < 250) {
      densityBucket = 2;
      
    } else if (250 <= densityDpi) {
      densityBucket = 3;
    }
    
    Locale lo = Locale.getDefault();
    AssetReader.language = lo.getLanguage().toLowerCase();
    AssetReader.country = lo.getCountry().toLowerCase();
  }

  /**
   * Setting a table, even null, turns on decryption for every later read; a non-null table also
   * turns on checksum checks.
   */
  public static void setCrcTable (long[] t) {
    AssetReader.crcPairs = t;
    crcChecked = true;
  }
  
  // Lookup order: own density and higher, then lower densities, then the plain folder;
  // each with the language folder first.
  public static String[] getCandidatePaths (String name) {
    if (country == null) {
      initLocale();
    }
    String[] token = StringUtil.splitTrimmed(Config.toResourceName(name), "/");
    String tempname = token[token.length - 1];
    String temppath = "";
    
    for (int i = 0; i < token.length - 1; ++i) {
      temppath += token[i] + "/";
    }

    // Ten slots: the two loops cover all four density folders twice each, plus two plain entries,
    // so every slot is filled.
    int size = densityFolders.length * 2 + 2;
    String[] ary = new String[size];
    int index = 0;
    
    // With bucket 2 and img/a.png, the order is hdpi then xhdpi, then mdpi then ldpi, each with
    // the language folder first, then the language folder alone, then img/a.png.
    for (int i = densityBucket; i < densityFolders.length; ++i) {
      ary[index++] = temppath + densityFolders[i] + "/" +
          Language.getLprojName() + "/" + tempname;
      ary[index++] = temppath + densityFolders[i] + "/" + tempname;
    }

    for (int i = densityBucket - 1; i >= 0; --i) {
      ary[index++] = temppath + densityFolders[i] + "/" +
          Language.getLprojName() + "/" + tempname;
      ary[index++] = temppath + densityFolders[i] + "/" + tempname;
    }

    ary[index++] = temppath + Language.getLprojName() + "/" + tempname;

    ary[index++] = temppath + tempname;
    
    return ary;
  }
  
  public static byte[] readBytes (String path) {
    if (country == null) {
      initLocale();
    }

    InputStream is = null;
    byte[] bs = null;

    try {
      is = findStream(path);

      // A missing asset leaves bs null and skips the checks.
      if (is != null) {
        bs = StreamUtil.readRemaining(is);
        
        // The first entry for this path decides whether the content checksum matches
        if (crcPairs != null) {
          boolean isMatch = false;
          // The table holds pairs: a CRC64 of the path bytes, then one of the content; a path with
          // no entry fails like a mismatch.
          long crc = CRC64.compute(path.getBytes());
          for (int i = 0; i < crcPairs.length; i += 2) {
            if (crcPairs[i + 0] == crc) {
              if (CRC64.compute(bs) == crcPairs[i + 1]) {
                isMatch = true;
              }
              break;
            }
          }
          if (!isMatch) {
            throw new IllegalFileException();
          }
        }
        // Decryption works in place on the read bytes, after the checksum check.
        if (crcChecked) {
          Encrypter.decrypt(bs);
        }
      }
    } catch (Throwable t) {
      // Any throwable leaves unchanged and undeclared; rethrow's return type only lets this line
      // compile as a throw.
      throw AssetReader.<RuntimeException>rethrow(t);
    } finally {
      // The stream is closed whether the read succeeded or threw.
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception e) {
      }
    }
    return bs;
  }

  public static boolean exists (String path) {
    if (country == null) {
      initLocale();
    }

    InputStream is = null;
    boolean b = false;

    // Any failure while searching counts as not found.
    try {
      is = findStream(path);
      if (is != null) {
        b = true;
      }
    } catch (Exception e) {
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception e) {
      }
    }
    return b;
  }
  
  private static InputStream findStream (String path) {
    AssetManager mgr = IApplication.getInstance().getAssets();
    
    String[] ady = getCandidatePaths(Config.toResourceName(path));
    for (int i = 0; i < ady.length; ++i) {
      InputStream is = openAsset(mgr, ady[i]);
      if (is != null) {
        return is;
      }
    }
    return null;
  }

  // Passes any throwable on without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable t) throws T {
    throw (T)t;
  }
}
