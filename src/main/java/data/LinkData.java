package data;

import ext.util.StringArrayStream;

public class LinkData extends BaseData {

	public String url;
	
	@Override
	public final void load(StringArrayStream sas) {
		// Columns in order: row index, then url; reset() ends the row.
		rowIndex = sas.nextInt();
		url = sas.nextString();
		sas.reset();
	}
}
