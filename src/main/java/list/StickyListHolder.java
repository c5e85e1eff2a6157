/*
 * Caches the five child views of a sticky row for reuse.
 */
package list;

import android.widget.ImageView;
import android.widget.TextView;

class StickyListHolder {
    ImageView icon;
    TextView title;
    TextView text;
    TextView preview;
    TextView nombre;
}
