/*
 * Singleton that reads a packed archive from record 1 and fills typed row tables from it. The file
 * "scr.inf" lists one file name per table, and its position in that list decides which table and
 * row type it fills. Each non-empty row becomes one object whose load parses it.
 */
package data;

import ext.util.StringArrayStream;

import ralrarex.android.io.RecordStore;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Log;
import ralrarex.android.util.StringUtil;

import system.install.ui.InstallData;

public class DataManager {
	
	// Read用
	
	public DiaryData[]		diaries;
	public RelationData[]	relations;
	public ChatData[]		chats;

	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static DataManager _instance = new DataManager();
	private DataManager() {
	}
	
	public static DataManager getInstance() {
		return _instance;
	}
	
	// loadAll /////////////////////////////////////////////////////////////////////////////////////
	
	public final void loadAll() {
		JarInflater ji = null;
		
		int step = -1;
		int i = -1;
		
		try {
			byte[] binary = RecordStore.readRecord(1, 0);
			ji = new JarInflater(binary);
			
			String[] xls = StringUtil.readLines(ji, "scr.inf", true);
			
			for (step = 0; step < xls.length; step++) {
				String[] rows = StringUtil.readLines(ji, xls[step], true);
				
				BaseData[] table = null;
				if (step == 0) {
					// installData
					continue;
				} else if (step == 1) {
					// Tables are sized to every line, so rows[row] and table[row] share positions.
					table = diaries = new DiaryData[rows.length];
				} else if (step == 2) {
					table = relations = new RelationData[rows.length];
				} else if (step == 3 || step == 4 || step == 5) {
					continue;
				} else if (step == 6) {
					table = chats = new ChatData[rows.length];
				}
				
				for (int row = 0; row < rows.length; row++) {
					// An empty line leaves a null slot in the table instead of shifting later
					// rows.
					if (rows[row].length() <= 0) continue;
					
					// last non-empty row reached, reported on error
					i = row;
					
					BaseData target = null;
					if (step == 0) {
						target = new InstallData();
					} else if (step == 1) {
						target = new DiaryData();
					} else if (step == 2) {
						target = new RelationData();
					} else if (step == 6) {
						target = new ChatData();
					}
					
					table[row] = target;
					target.load(new StringArrayStream(rows[row]));
				}
			}
		
		} catch (Exception e) {
			String msg = "xls load err : errIndex = " + step + ", errDataIndex = " + i;
			Log.notifyListener();
			throw e;
			
		} finally {
			// Closes the archive on both success and failure.
			if (ji != null) ji.close();
		}
	}

}
