/*
 * Binds related entries, each a string map, to rows that cache their six child views in a
 * RelatedListHolder stored as the row tag. Per row it loads the ISBN thumbnail through a
 * per-adapter bitmap map, shows or hides the star, underlines the "Words" entry as the heading and
 * fills the title, name and page texts.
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

public class RelatedListArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
	private int resID;
	public List<HashMap<String, String>> items;
	private LayoutInflater inflater;
	
	private HashMap<String, Bitmap> bmpMap = new HashMap<String, Bitmap>();
	
	
	public RelatedListArrayAdapter(Context context, int resource, List<HashMap<String, String>> objects) {
		super(context, resource, objects);
		resID = resource;
		items = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelatedListHolder holder;
		if (convertView != null) {
			holder = (RelatedListHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(resID, null);
			holder = new RelatedListHolder();
			
			holder.icon = (ImageView) convertView.findViewWithTag("icon");
			holder.star = (TextView) convertView.findViewWithTag("Star");
			holder.title = (TextView) convertView.findViewWithTag("Title");
			holder.text = (TextView) convertView.findViewWithTag("Text");
			holder.preview = (TextView) convertView.findViewWithTag("Preview");
			holder.nombre = (TextView) convertView.findViewWithTag("Nombre");
			
			convertView.setTag(holder);
		}

		HashMap<String, String> item = items.get(position);
		String ISBN = item.get("ISBN");
		Bitmap thumbnail = bmpMap.get(ISBN);
		// A cached null looks like a miss, so an ISBN without an image is read from storage again
		// each time its row is bound.
		if (thumbnail == null) {
		    thumbnail = Common.getBitmapFromSD(Common.getSmallBitmapPath(ISBN));
		    bmpMap.put(ISBN, thumbnail);
		}
		if (thumbnail != null) {
			holder.icon.setImageBitmap(thumbnail);
		}

		String star = item.get("Star");
		// Only the exact string "true" shows the star; a missing key or any other value hides it
		// with GONE, so it takes no space in the row.
		if (star != null && star.equals("true")) {
			holder.star.setVisibility(View.VISIBLE);
		} else {
			holder.star.setVisibility(View.GONE);
		}

		// The heading view tagged "Title" holds the "Words" entry, while the "Title" entry goes
		// into the view tagged "Text" below.
		String words = item.get("Words");
		if (words != null) {
		    SpannableString content = new SpannableString(words);
		    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			holder.title.setText(content);
		}

		holder.text.setText(item.get("Title"));
		holder.preview.setText(item.get("Name"));
		// A missing "Nombre" entry shows as "Page null" through string concatenation.
		holder.nombre.setText("Page " + item.get("Nombre"));
		
		return convertView;
	}

}
