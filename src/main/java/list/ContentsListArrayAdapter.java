/*
 * Binds ContentsListData items to rows of the layout given at construction, reusing a recycled row
 * when one is supplied. The item's in-memory bitmap goes into the view tagged "icon" and its title
 * into the view tagged "title"; the item's map is not read here.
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

public class ContentsListArrayAdapter extends ArrayAdapter<ContentsListData> {
	private int resID;
	private List<ContentsListData> items;
	private LayoutInflater inflater;


	public ContentsListArrayAdapter(Context context, int textViewResourceId, List<ContentsListData> objects) {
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

		// items is the same list handed to ArrayAdapter, so the position the list asks for indexes
		// it directly.
		ContentsListData item = items.get(position);

		// With no bitmap the icon view is cleared, so a recycled row keeps no earlier image.
		if (item.bmp != null) {
			ImageView icon = (ImageView) view.findViewWithTag("icon");
			icon.setImageBitmap(item.bmp);
		} else {
			((ImageView) view.findViewWithTag("icon")).setImageDrawable(null);
		}

		TextView title = (TextView) view.findViewWithTag("title");
		title.setText(item.title);

		return view;
	}
}
