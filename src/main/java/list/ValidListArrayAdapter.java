/*
 * Binds ValidListData items to rows of the fixed list_valid layout, showing the item's bitmap and
 * app name. A valid or invalid drawable is chosen from item.valid, and a check mark is shown only
 * for checked items.
 */
package list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.m2plus.R;

import java.util.List;

public class ValidListArrayAdapter extends ArrayAdapter<ValidListData> {
	/**
	 * The layout is the same for every instance, so the constructor takes no resource id and both
	 * super and inflate use this value.
	 */
	private static int resID = R.layout.list_valid;
	private List<ValidListData> items;
	private LayoutInflater inflater;


	public ValidListArrayAdapter(Context context, List<ValidListData> objects) {
		super(context, resID, objects);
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

		ValidListData item = items.get(position);

		ImageView icon = (ImageView) view.findViewWithTag("icon");
		icon.setImageBitmap(item.bmp);

		TextView title = (TextView) view.findViewWithTag("title");
		title.setText(item.appName);

		ImageView valid = (ImageView) view.findViewWithTag("valid");
		valid.setImageResource(item.valid ? R.drawable.ic_valid : R.drawable.ic_invalid);

		ImageView check = (ImageView) view.findViewWithTag("check");
		check.setImageResource(R.drawable.ic_check_on);
		// The check image is always the on drawable; unchecked rows hide it with GONE, which also
		// frees its space in the row.
		check.setVisibility(item.check ? View.VISIBLE : View.GONE);

		return view;
	}
}
