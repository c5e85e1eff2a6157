/*
 * Caches the four child views of a history row so binding skips repeated tag lookups.
 */
package list;

import android.widget.ImageView;
import android.widget.TextView;

class HistoryListHolder {
    ImageView icon;
    TextView title;
    TextView preview;
    TextView nombre;
}
