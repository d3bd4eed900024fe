package data;

import ext.util.StringArrayStream;

public class RelationData extends BaseData {

	public String	label;
	
	public int		firstValue;
	public int		secondValue;
	public int		thirdValue;
	public int		fourthValue;
	
	@Override
	public final void load(StringArrayStream sas) {
		// Six columns in fixed order: row index, label, then four ints filling firstValue to
		// fourthValue.
		rowIndex = sas.nextInt();
		label = sas.nextString();
		firstValue = sas.nextInt();
		secondValue = sas.nextInt();
		thirdValue = sas.nextInt();
		fourthValue = sas.nextInt();
		sas.reset();
	}

}
