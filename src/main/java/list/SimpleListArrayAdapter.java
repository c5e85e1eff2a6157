/*
 * Binds SimpleListData items to rows of the layout given at construction, setting the icon from a
 * drawable resource id and the text from the title. One adapter-wide flag, changed through
 * setEnabled, decides whether rows can be clicked.
 */
package list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SimpleListArrayAdapter extends ArrayAdapter<SimpleListData> {
	private int resID;
	private List<SimpleListData> items;
	private LayoutInflater inflater;
	private boolean isEnable = true;


	public SimpleListArrayAdapter(Context context, int textViewResourceId, List<SimpleListData> objects) {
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
			view = inflater.inflate(resID, null);
		}

		SimpleListData item = items.get(position);

		// An iconID of -1 means no icon; the icon view is then cleared.
		if (item.iconID != -1) {
			ImageView icon = (ImageView) view.findViewWithTag("icon");
			icon.setImageResource(item.iconID);
		} else {
			((ImageView) view.findViewWithTag("icon")).setImageDrawable(null);
		}

		TextView title = (TextView) view.findViewWithTag("title");
		title.setText(item.title);

		return view;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// The position is ignored: every row reports the same flag, which is true until
		// setEnabled(false) is called.
		return isEnable;
	}
	
	public void setEnabled(boolean enable) {
		isEnable = enable;
	}
}
