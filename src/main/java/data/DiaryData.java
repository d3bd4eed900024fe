package data;

import ext.util.StringArrayStream;

public class DiaryData extends BaseData {

	public String	title;
	public String	body;

	public int[]	indices;
	public String[]	tags;
	
	@Override
	public final void load(StringArrayStream sas) {
		// Columns in order: row index, title, body, an int array, a string array.
		rowIndex = sas.readInt();
		title = sas.readString();
		body = sas.readString();
		indices = sas.readIntArray();
		tags = sas.readStringArray();
		sas.finish();
	}
}
