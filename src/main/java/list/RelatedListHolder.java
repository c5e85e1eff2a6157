/*
 * Caches the six child views of a related row, star included, for reuse.
 */
package list;

import android.widget.ImageView;
import android.widget.TextView;

class RelatedListHolder {
    ImageView icon;
    TextView star;
    TextView title;
    TextView text;
    TextView preview;
    TextView nombre;
}
