package data;

import ext.util.StringArrayStream;

public class RelationData extends BaseData {

	public String	label;
	
	public int		iconIndex;
	public int		level;
	public int		parentIndex;
	public int		installIndex;
	
	@Override
	public final void load(StringArrayStream sas) {
		// Six columns in fixed order: row index, label, then four ints filling iconIndex to
		// installIndex.
		rowIndex = sas.nextInt();
		label = sas.nextString();
		iconIndex = sas.nextInt();
		level = sas.nextInt();
		parentIndex = sas.nextInt();
		installIndex = sas.nextInt();
		sas.reset();
	}

}
