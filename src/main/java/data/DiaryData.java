/*
 * Reads one diary row in column order: index, title, body, an int array, then a string array,
 * ending it with reset.
 */
package data;

import ext.util.StringArrayStream;

public class DiaryData extends BaseData {

	public String	title;
	public String	body;

	public int[]	indices;
	public String[]	pageTexts;
	
	@Override
	public final void load(StringArrayStream sas) {
		rowIndex = sas.nextInt();
		title = sas.nextString();
		body = sas.nextString();
		indices = sas.nextIntArray();
		pageTexts = sas.nextStringArray();
		sas.reset();
	}
}
