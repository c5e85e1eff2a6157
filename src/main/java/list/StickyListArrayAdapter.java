/*
 * Binds entries, each a string map, to rows that keep their five child views in a StickyListHolder
 * set as the row tag. For each row it loads the ISBN thumbnail through Common once per adapter,
 * underlines the title, and fills the text, name and page views. When an entry has no thumbnail or
 * no title, the icon and title are cleared, so a recycled row keeps nothing from its previous
 * entry there.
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

public class StickyListArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
	private int resID;
	public List<HashMap<String, String>> items;
	private LayoutInflater inflater;
	
	private HashMap<String, Bitmap> bmpMap = new HashMap<String, Bitmap>();
	
	
	public StickyListArrayAdapter(Context context, int resource, List<HashMap<String, String>> objects) {
		super(context, resource, objects);
		resID = resource;
		items = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StickyListHolder holder;
		if (convertView != null) {
			holder = (StickyListHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(resID, null);
			holder = new StickyListHolder();
			
			holder.icon = (ImageView) convertView.findViewWithTag("icon");
			holder.title = (TextView) convertView.findViewWithTag("Title");
			holder.text = (TextView) convertView.findViewWithTag("Text");
			holder.preview = (TextView) convertView.findViewWithTag("Preview");
			holder.nombre = (TextView) convertView.findViewWithTag("Nombre");
			
			convertView.setTag(holder);
		}

		HashMap<String, String> item = items.get(position);
		String ISBN = item.get("ISBN");
		Bitmap thumbnail = bmpMap.get(ISBN);
		if (thumbnail == null) {
		    thumbnail = Common.getBitmapFromSD(Common.getSmallBitmapPath(ISBN));
		    // A null read is cached but reads back as a miss, so the storage read repeats for
		    // ISBNs without an image.
		    bmpMap.put(ISBN, thumbnail);
		}
		if (thumbnail != null) {
			holder.icon.setImageBitmap(thumbnail);
		} else {
			holder.icon.setImageDrawable(null);
		}

		String title = item.get("Title");
		if (title != null) {
		    SpannableString content = new SpannableString(title);
		    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			// The UnderlineSpan runs from index 0 to the title's length, so the whole title is
			// underlined.
			holder.title.setText(content);
		} else {
			holder.title.setText("");
		}

		holder.text.setText(item.get("Text"));
		holder.preview.setText(item.get("Name"));
		// A missing "Nombre" entry appears as "Page null" through string concatenation.
		holder.nombre.setText("Page " + item.get("Nombre"));
		
		return convertView;
	}

}
