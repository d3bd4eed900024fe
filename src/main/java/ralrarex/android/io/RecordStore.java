package ralrarex.android.io;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.StreamUtil;

/**
 * Numbered records. Store 0 is the save data, one file per record in the app's private storage;
 * store 1 is the read-only game data, record n being the packaged file "store1/n.dat". An open
 * store keeps the records it has read until the stores are closed.
 */
public class RecordStore {

	private static HashMap<Integer, RecordStore> opened = new HashMap<Integer, RecordStore>();

	private final int store;
	private final HashMap<Integer, byte[]> buffers = new HashMap<Integer, byte[]>();

	private RecordStore(int store) {
		this.store = store;
	}

	public static synchronized RecordStore open(int store) {
		RecordStore rs = opened.get(store);
		if (rs == null) {
			rs = new RecordStore(store);
			opened.put(store, rs);
		}
		return rs;
	}

	/** Closes every open store, dropping the records they hold. */
	public static synchronized void closeAll() {
		opened.clear();
	}

	/** Reads one record without keeping the store open; null when there is no such record. */
	public static byte[] readRecord(int store, int rec) {
		return new RecordStore(store).read(rec);
	}

	/** Writes one record of the save store. */
	public static void writeRecord(int rec, byte[] data) {
		open(0).write(rec, data);
	}

	/** Deletes every record of the save store. */
	public static synchronized void reset() {
		closeAll();
		File[] files = directory(0).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	private static File directory(int store) {
		return IApplication.getInstance().getDir("store" + store, Context.MODE_PRIVATE);
	}

	private File file(int rec) {
		return new File(directory(store), String.valueOf(rec));
	}

	/** The number of records, numbered from 0 up. */
	public int getCount() {
		int count = 0;
		while (read(count) != null) {
			count++;
		}
		return count;
	}

	public int getSize(int rec) {
		return read(rec).length;
	}

	/** The record's bytes, or null when there is no such record. */
	public synchronized byte[] read(int rec) {
		byte[] data = buffers.get(rec);
		if (data == null) {
			data = (store == 0) ? readFile(file(rec)) : Storage.readRecord(false, "store" + store + "/" + rec + ".dat");
			if (data != null) {
				buffers.put(rec, data);
			}
		}
		return data;
	}

	public synchronized void write(int rec, byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(file(rec));
			try {
				out.write(data);
			} finally {
				out.close();
			}
			buffers.put(rec, data);
		} catch (Throwable t) {
			throw RecordStore.<RuntimeException>sneakyThrow(t);
		}
	}

	/** Adds an empty record after the last one. */
	public void addRecord() {
		write(getCount(), new byte[0]);
	}

	private static byte[] readFile(File f) {
		if (!f.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				return StreamUtil.readRemaining(in);
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			throw RecordStore.<RuntimeException>sneakyThrow(t);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
