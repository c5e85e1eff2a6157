/*
 * Pairs a directory File, which may be null, with its display name.
 */
package list;

import java.io.File;

public class FileListData {
	public File file;
	public String dirName;
	
	
	public FileListData(File file, String dirName) {
		this.file = file;
		this.dirName = dirName;
	}
}
