/*
 * Holds what one HttpAsync request produces: the status or sentinel code, the caller's tag (-1 if
 * none was given), lowercased headers, and the body in baos unless fos was set.
 */
package network;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class HttpAsyncResult{

	public int code;
	public int tag = -1;
	public HashMap<String, String> headers = new HashMap<String, String>();

	public ByteArrayOutputStream baos = new ByteArrayOutputStream();
	public FileOutputStream fos = null;
	
}
