/*
 * Shows search results, each a string map, in a list that can mix section headings with result
 * rows. Both constructors give ArrayAdapter no list and call add() for each map instead, so the
 * adapter's own list is filled and getItem reads from it. A map whose "type" is "section" is a
 * heading, bound through a SectionHolder and made unclickable by isEnabled; every other map is a
 * result bound through a SearchHolder, with thumbnails cached by ISBN.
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

import com.zalratec.m2plus.R;

import common.Common;

import java.util.HashMap;
import java.util.List;

public class SearchListArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
	private LayoutInflater inflater;

	private HashMap<String, Bitmap> bmpMap = new HashMap<String, Bitmap>();


	public SearchListArrayAdapter(Context context, List<HashMap<String, String>> objects) {
		super(context, R.layout.list_search);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i=0; i<objects.size(); i++) {
			add(objects.get(i));
		}
	}

	/**
	 * Builds two headed sections: for 2 index hits and 3 full-text hits the positions run heading,
	 * 2 hits, heading, 3 hits, 7 items in all; an empty result list still gets its heading.
	 */
	public SearchListArrayAdapter(Context context, List<HashMap<String, String>> indexResults, List<HashMap<String, String>> fullTextResults) {
		super(context, R.layout.list_search);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HashMap<String, String> header;
		header = new HashMap<String, String>();
		header.put("type", "section");
		header.put("title", "索引検索結果");
		add(header);
		for (int i=0; i<indexResults.size(); i++) {
			add(indexResults.get(i));
		}
		header = new HashMap<String, String>();
		header.put("type", "section");
		header.put("title", "全文検索結果");
		add(header);
		for (int i=0; i<fullTextResults.size(); i++) {
			add(fullTextResults.get(i));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, String> item = getItem(position);
		String type = item.get("type");

		View view;
		if (type != null && type.equals("section")) {
			// The holder casts below hold because setView always returns a row whose tag holder
			// fits the requested type.
			view = setView(convertView, type);
			SectionHolder holder = (SectionHolder) view.getTag();
			holder.title.setText(item.get("title"));
			
			view.setTag(holder);

		} else {
			view = setView(convertView, type);
			SearchHolder holder = (SearchHolder) view.getTag();

			String ISBN = item.get("ISBN");
			Bitmap thumbnail = bmpMap.get(ISBN);
			if (thumbnail == null) {
			    // Null results are stored too but read back as a miss, so images absent from
			    // storage are looked up again on each bind.
			    thumbnail = Common.getBitmapFromSD(Common.getSmallBitmapPath(ISBN));
			    bmpMap.put(ISBN, thumbnail);
			}
			if (thumbnail != null) {
				holder.icon.setImageBitmap(thumbnail);
			}

			String title = item.get("Title");
			if (title != null) {
			    SpannableString content = new SpannableString(title);
			    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				holder.title.setText(content);
			}

			String sentence = item.get("Sentence");
			// A row with no or an empty "Sentence" entry shows its "Words" entry instead.
			if (sentence == null || sentence.equals("")) {
				sentence = item.get("Words");
			}
			holder.text.setText(sentence);
			
			holder.preview.setText(item.get("Name"));
			holder.nombre.setText("Page " + item.get("Nombre"));
		}

		return view;
	}

	// Reuses the recycled row only when its holder matches the row type.
	private View setView(View convertView, String type) {
		View view;
		if (convertView != null) {
			Object obj = convertView.getTag();
			if (type != null && type.equals("section") && obj.getClass().equals(SectionHolder.class)) {
				view = convertView;
			} else if (type == null && obj.getClass().equals(SearchHolder.class)) {
				view = convertView;
			} else {
				view = null;
			}
		} else {
			view = null;
		}

		// Each new row gets the holder for its layout stored as the tag, which the class checks
		// above and the casts in getView depend on.
		if (view == null) {
			if (type != null && type.equals("section")) {
				view = inflater.inflate(R.layout.list_section, null);
				SectionHolder holder = new SectionHolder();
				holder.title = (TextView) view.findViewWithTag("Title");
				view.setTag(holder);
			} else {
				view = inflater.inflate(R.layout.list_search, null);
				SearchHolder holder = new SearchHolder();
				holder.icon = (ImageView) view.findViewWithTag("icon");
				holder.title = (TextView) view.findViewWithTag("Title");
				holder.text = (TextView) view.findViewWithTag("Text");
				holder.preview = (TextView) view.findViewWithTag("Preview");
				holder.nombre = (TextView) view.findViewWithTag("Nombre");
				view.setTag(holder);
		    }
		}
		
		return view;
	}
	
	@Override
	public boolean isEnabled(int position) {
		HashMap<String, String> item = getItem(position);
		String type = item.get("type");
		// Headings return false so they cannot be selected or clicked; a missing or any other type
		// is enabled.
		return (type == null || !type.equals("section"));
	}
}
