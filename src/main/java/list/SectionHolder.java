/*
 * Caches the title view of a section heading row for reuse.
 */
package list;

import android.widget.TextView;

class SectionHolder {
    TextView title;
}
