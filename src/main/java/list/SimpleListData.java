/*
 * Holds one simple row: an icon resource id, with -1 meaning none, a numeric id and a title.
 */
package list;

public class SimpleListData {
	public int iconID;
	public int id;
	public String title;
	
	
	public SimpleListData(int iconID, int id, String title) {
		this.iconID = iconID;
		this.id = id;
		this.title = title;
	}
}
