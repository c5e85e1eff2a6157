/*
 * Binds history entries, each a string map, to rows of the given layout, keeping a
 * HistoryListHolder in the row's tag so child views are looked up only when a row is first
 * inflated. Thumbnails are read from storage by ISBN through Common and kept in a per-adapter map,
 * so later binds of the same ISBN skip the read.
 */
package list;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import common.Common;

import java.util.HashMap;
import java.util.List;

public class HistoryListArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
	private int resID;
	public List<HashMap<String, String>> items;
	private LayoutInflater inflater;
	
	private HashMap<String, Bitmap> bmpMap = new HashMap<String, Bitmap>();
	
	
	public HistoryListArrayAdapter(Context context, int resource, List<HashMap<String, String>> objects) {
		super(context, resource, objects);
		resID = resource;
		items = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HistoryListHolder holder;
		if (convertView != null) {
			// The cast relies on every recycled row having been built by the branch below, which
			// sets the holder as the tag.
			holder = (HistoryListHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(resID, null);
			holder = new HistoryListHolder();
			
			holder.icon = (ImageView) convertView.findViewWithTag("icon");
			holder.title = (TextView) convertView.findViewWithTag("Title");
			holder.preview = (TextView) convertView.findViewWithTag("Preview");
			holder.nombre = (TextView) convertView.findViewWithTag("Nombre");
			
			convertView.setTag(holder);
		}

		HashMap<String, String> item = items.get(position);
		String ISBN = item.get("ISBN");
		Bitmap thumbnail = bmpMap.get(ISBN);
		if (thumbnail == null) {
		    thumbnail = Common.getBitmapFromSD(Common.getSmallBitmapPath(ISBN));
		    // A failed read stores null, which reads back the same as a miss, so an ISBN with no
		    // image is read again on every bind.
		    bmpMap.put(ISBN, thumbnail);
		}
		if (thumbnail != null) {
			holder.icon.setImageBitmap(thumbnail);
		}

		String title = item.get("Title");
		if (title != null) {
		    // The title is wrapped in a SpannableString so an UnderlineSpan can cover it from
		    // index 0 to its full length.
		    SpannableString content = new SpannableString(title);
		    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			holder.title.setText(content);
		}

		holder.preview.setText(item.get("Name"));
		// String concatenation turns a missing "Nombre" entry into the text "Page null".
		holder.nombre.setText("Page " + item.get("Nombre"));
		
		return convertView;
	}

}
