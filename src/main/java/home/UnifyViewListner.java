/*
 * Callbacks from UnifyView to its owner: a tapped ISBN, page count with current page, and the
 * reordered ISBN list.
 */
package home;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

public interface UnifyViewListner extends EventListener
{
    void touchImage(EventObject event, String isbn);
    void setPosImage(int allScreenNum, int nowPage);
    void sortContents(EventObject event, ArrayList<String> list);
}
