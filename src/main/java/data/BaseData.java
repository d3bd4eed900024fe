/*
 * Base row type for the tables DataManager loads: subclasses override load to fill fields from one
 * row.
 */
package data;

import ext.util.StringArrayStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import main.AppData;

public class BaseData {
	
	protected static DataManager	dataManager;
	protected static AppData		appData;
	
	public int rowIndex;
	
	public int loadFlags;

	public static void initialize() {
		
	}
	
	public static void release() {
	}
	
	/**
	 * Each new instance refreshes the shared static singletons; rowIndex stays -1 until a subclass
	 * load reads it.
	 */
	public BaseData() {
		appData = AppData.getInstance();
		dataManager = DataManager.getInstance();
		rowIndex = -1;
		loadFlags = 0;
	}
	
	public void load(StringArrayStream sas) {
	}
	
	public void readFrom(InputStream is) {
	}
	
	public void save(OutputStream os) throws IOException {
	}
}
