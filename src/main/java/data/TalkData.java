/*
 * Reads one talk row: index, character index, a line count, then that many lines.
 */
package data;

import ext.util.StringArrayStream;

public class TalkData extends BaseData {
	
	public int characterIndex;
	public String[] lines;
	
	public static final String[] names = new String[] {
		"相馬さる子", "", "森野クマックス", "", "パンプキン", "ワイロくん", "", "", "", "", "", "", "", "", "", "", "", "", "カイロくん"
	};
	
	@Override
	public final void load(StringArrayStream sas) {
		rowIndex = sas.nextInt();
		characterIndex = sas.nextInt();
		// The count column sizes the array; zero yields no lines.
		lines = new String[sas.nextInt()];
		for (int i = 0; i < lines.length; i++) {
			// Tabs inside a line become newlines.
			lines[i] = sas.nextString().replace('\t', '\n');
		}
		sas.reset();
	}
}
