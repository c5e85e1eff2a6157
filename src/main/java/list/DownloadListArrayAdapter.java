/*
 * Binds ContentsListData items to rows, fetching each row's icon with a DLIconTask whose address
 * is built from the item's "pkey" map entry. The running task is kept as the row view's own tag so
 * a later bind of the same recycled row can find it.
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

public class DownloadListArrayAdapter extends ArrayAdapter<ContentsListData> {
	private int resID;
	private List<ContentsListData> items;
	private LayoutInflater inflater;


	public DownloadListArrayAdapter(Context context, int textViewResourceId, List<ContentsListData> objects) {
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

		ContentsListData item = items.get(position);

	    ImageView icon = (ImageView) view.findViewWithTag("icon");
	    // 行を使い回すときは、前の項目のアイコン取得を取り消す
	    if (view.getTag() != null) {
	    	((DLIconTask) view.getTag()).cancel(false);
	    }
	    // execute returns the task itself, so the tag holds it; cancel(false) lets the old
	    // download finish and fill the cache but keeps its bitmap from being posted to this row's
	    // icon.
	    view.setTag(new DLIconTask(icon).execute("https://store.example/img/" + item.map.get("pkey") + "-0.png"));

		TextView title = (TextView) view.findViewWithTag("title");
		title.setText(item.title);


		return view;
	}
}
