/*
 * Reads named records as bytes. With the type each new instance gets, the data comes from
 * AssetReader. The static key and value lists act as an in-memory cache, searched only when the
 * type is 2.
 */
package ralrarex.android.io;

import ralrarex.android.util.FastVector;
import ralrarex.common.cfg.Config;

public class Storage {

	protected static int mode = 0;

	protected static int cacheSize = 0;

	private static String rootPath = null;

	private static FastVector<String> keys = new FastVector<String>();
	private static FastVector<byte[]> values = new FastVector<byte[]>();

	private String lastRecord = null;
	private int type;

	private boolean compressed;

	private Storage(boolean compressed) {
		lastRecord = null;
		type = 3;
		this.compressed = compressed;
	}

	/**
	 * Always ensures rootPath ends with "/", e.g. "data" becomes "data/".
	 */
	public static void setRootDirectory(String path) {
		mode = 2;
		cacheSize = 8;
		rootPath = path;
		if (!path.endsWith("/")) {
			rootPath = rootPath + "/";
		}
	}

	public static byte[] readRecord(boolean compressed, String name) {
		String recordName = Config.toResourceName(name);
		Storage storage = null;
		byte[] data;
		try {
			storage = new Storage(compressed);
			String realName = Config.toResourceName(recordName);
			if (storage.type == 2) {
				// メモリ上のキャッシュから探す
				String key = Config.toResourceName(realName);
				int idx = -1;
				if (storage.type == 2) {
					// Linear search that stops at the first key equal to the name; when no key
					// matches, the result is null.
					for (int i = 0; i < keys.size(); i++) {
						if (key.compareTo(keys.elementAt(i)) == 0) {
							idx = i;
							break;
						}
					}
				}
				data = (idx != -1) ? values.elementAt(idx) : null;
			} else {
				data = (storage.type == 3) ? AssetReader.readBytes(realName) : null;
			}
		} finally {
			if (storage != null) {
				storage.lastRecord = null;
			}
		}
		return (data);
	}

}
