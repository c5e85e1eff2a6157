/*
 * Holds one checklist row: an image path, an ISBN, a title and a checked flag.
 */
package list;

public class CheckListData {
	public String bmpPath;
	public String ISBN;
	public String title;
	public boolean check;
	
	
	public CheckListData(String bmpPath, String ISBN, String title, boolean check) {
		this.bmpPath = bmpPath;
		this.ISBN = ISBN;
		this.title = title;
		this.check = check;
	}
}
