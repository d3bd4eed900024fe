package data;

import ext.util.StringArrayStream;

public class ChatData extends BaseData {

	public String name;
	public String text;
	
	@Override
	public final void load(StringArrayStream sas) {
		// Columns in order: row index, name, text; reset() ends the row.
		rowIndex = sas.nextInt();
		name = sas.nextString();
		text = sas.nextString();
		sas.reset();
	}
}
