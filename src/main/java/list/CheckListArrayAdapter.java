/*
 * Binds CheckListData items to list rows inflated from the layout id passed to the constructor,
 * reusing a recycled row when the list supplies one. Each bind fills the icon, title and check
 * views of the row with the item at that position.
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

public class CheckListArrayAdapter extends ArrayAdapter<CheckListData> {
	private int resID;
	private List<CheckListData> items;
	private LayoutInflater inflater;


	public CheckListArrayAdapter(Context context, int textViewResourceId, List<CheckListData> objects) {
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
			// Inflating with no parent means the root layout parameters declared in the row XML
			// are not applied.
			view = inflater.inflate(resID, null);
		}

		CheckListData item = items.get(position);

	    // Views are found by tag string, so the row layout must set the tags "icon", "title" and
	    // "check" exactly as written here.
	    ImageView icon = (ImageView) view.findViewWithTag("icon");
	    new GetSDIconTask(icon).execute(item.bmpPath);

		TextView title = (TextView) view.findViewWithTag("title");
		title.setText(item.title);

		// The check view shows ic_check_on when item.check is true and ic_check_off otherwise.
		int id = item.check ? R.drawable.ic_check_on : R.drawable.ic_check_off;
		ImageView check = (ImageView) view.findViewWithTag("check");
		check.setImageResource(id);

		return view;
	}
}
