/*
 * Lists FileListData entries as rows of the layout given at construction, showing each entry's
 * dirName in the view tagged "title". A row with a file gets the archive icon, one without a file
 * has its icon cleared, and the title color marks whether the file can be written.
 */
package list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.m2plus.R;

import java.util.List;

public class SetRootlListArrayAdapter extends ArrayAdapter<FileListData> {
	private int resID;
	private List<FileListData> items;
	private LayoutInflater inflater;


	public SetRootlListArrayAdapter(Context context, int textViewResourceId, List<FileListData> objects, boolean use) {
		super(context, textViewResourceId, objects);
		resID = textViewResourceId;
		items = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			// The row layout must define the tags "icon" and "title", since both views are found
			// by tag on every bind.
			view = inflater.inflate(resID, null);
		}

		FileListData item = items.get(position);

		if (item.file != null) {
			ImageView icon = (ImageView) view.findViewWithTag("icon");
			// Rows with no file get no icon.
			icon.setImageResource(R.drawable.ic_menu_archive);
		} else {
			((ImageView) view.findViewWithTag("icon")).setImageDrawable(null);
		}

		TextView title = (TextView) view.findViewWithTag("title");
		title.setText(item.dirName);
		
		// Entries with no file, or whose file reports canWrite, are drawn black; a file that
		// cannot be written is drawn light gray.
		if (item.file == null || item.file.canWrite()) {
			title.setTextColor(Color.BLACK);
		} else {
			title.setTextColor(Color.LTGRAY);
		}

		return view;
	}
}
