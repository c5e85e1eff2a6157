/*
 * Caches the five child views of a search result row for reuse.
 */
package list;

import android.widget.ImageView;
import android.widget.TextView;

class SearchHolder {
    ImageView icon;
    TextView title;
    TextView text;
    TextView preview;
    TextView nombre;
}
