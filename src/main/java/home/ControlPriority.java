/*
 * Keeps the shelf order of ISBNs and the thumbnail views on the current page, and does the
 * drag-and-drop reordering for UnifyView. setBitmaps turns the ISBN list into positioned
 * DraggableViews for one page; isLongTouch lifts a touched view out of both lists and makes it
 * selectedView; callMoveEvent drags it; calcOrder puts its ISBN back at the drop cell.
 * selectedView must be set by isLongTouch before calcOrder, callMoveEvent, isScreenOutCheck,
 * isOutOfRight, opaqueBitmap or reverseOpaque are called.
 */
package home;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

//表示の優先順位とかの調整
public class ControlPriority {

    private static final int ALPHA = 130;       // ドラッグ時の透過度
    private ArrayList<String> allIsbnList = new ArrayList<>();  //全ISBNリスト
    private ArrayList<DraggableView> showViewList = new ArrayList<>();  //現在表示しているList
    /**
     * Set by isLongTouch and cleared by calcOrder once its ISBN is back in allIsbnList.
     */
    public DraggableView selectedView;
    private Context context;

    public ControlPriority(Context context) {
        this.context = context;
    }

    public void add(String isbn) {
        allIsbnList.add(isbn);
    }

    public void clear() {
        allIsbnList.clear();
        showViewList.clear();
    }

    public int isbnCount() {
        return allIsbnList.size();
    }

    //指定ページのサムネイルを配置する。
    public void setBitmaps(int nowPage, int width, int height, boolean isBigThumbNail) {
        int thumbnailWidth = isBigThumbNail ? 150 : 60;
        int thumbnailHeight = isBigThumbNail ? 200 : 80;

        // Each cell is the thumbnail plus 10 pixels, and width and height must fit at least one
        // cell, since a zero count would make the divisions below throw. Leftover space per cell
        // is split into equal margins: small thumbnails on 720 x 1200 give 10 x 13 cells,
        // diffWidth 720/10 - 60 = 12, rightMargin 6 and diffX 72, so column 2 starts at x = 150.
        int columnNum = width / (thumbnailWidth + 10);
        int rowNum = height / (thumbnailHeight + 10);
        int diffWidth = width / columnNum - thumbnailWidth;
        int diffHeight = height / rowNum - thumbnailHeight;
        int rightMargin = diffWidth / 2;
        int bottomMargin = diffHeight / 2;
        int diffX = thumbnailWidth + rightMargin * 2;
        int diffY = thumbnailHeight + bottomMargin * 2;
        showViewList.clear();
        // Index of the first ISBN on this page; the loop returns as soon as the list runs out, so
        // the last page may be partly filled.
        int count = nowPage * (columnNum * rowNum);
        for (int row = 0; row < rowNum; row++) {
            for (int column = 0; column < columnNum; column++) {
                if (count >= allIsbnList.size())
                    return;

                String isbn = allIsbnList.get(count);
                DraggableView view = new DraggableView(context, isbn, isBigThumbNail);
                showViewList.add(view);
                view.setPosition(column * diffX + rightMargin, row * diffY + bottomMargin);
                count++;
            }
        }
    }

    //リリース
    public boolean calcOrder(int nowPage, int width, int height, boolean isBigThumbNail) {
        int x = selectedView.dst.left + selectedView.dst.width() / 2;
        int y = selectedView.dst.top + selectedView.dst.height() / 2;
        int cellWidth = isBigThumbNail ? 160 : 70;
        int cellHeight = isBigThumbNail ? 210 : 90;
        int columnNum = width / cellWidth;
        int rowNum = height / cellHeight;
        int count = nowPage * (columnNum * rowNum);
        // Grid cell index plus the page offset, in the cells setBitmaps lays out. With big
        // thumbnails on a 1080 x 1260 shelf, 6 x 6 cells of 180 x 210, centre (250, 300) on page 0:
        // 250/180 = 1, 300/210 = 1, so 1 + 1*6 = 7.
        int insertPoint = x / (width / columnNum) + (y / (height / rowNum)) * columnNum + count;

        // A drop past the last filled cell appends the ISBN at the end.
        if (insertPoint > allIsbnList.size())
            insertPoint = allIsbnList.size();

        if (insertPoint != -1) {
            allIsbnList.add(insertPoint, selectedView.ISBN);
            selectedView = null;
        } else {
            return false;
        }

        return true;
    }

    public ArrayList<String> getISBNList() {
        return allIsbnList;
    }

    public void drawBitmaps(Canvas canvas) {
        for (DraggableView dv : showViewList) {
            dv.draw(canvas);
        }

        // The dragged view is drawn last so it stays above the page's other thumbnails.
        if (selectedView != null) {
            selectedView.draw(canvas);
        }
    }

    // 書籍のサムネイルをタッチしたか
    public String touchBmpISBN(MotionEvent event) {
        // Returns the ISBN of the first shown thumbnail containing the event point, or an empty
        // string when none does, which UnifyView treats as no tap.
        for (DraggableView view : showViewList) {
            if (view.onTouchEvent(event))
                return view.ISBN;
        }

        return "";
    }

    public boolean isLongTouch(MotionEvent event) {
        // Passing the event to each view also arms dragging when it is a down inside that view.
        // The hit view leaves showViewList so drawBitmaps paints it separately, and its ISBN
        // leaves allIsbnList so calcOrder can insert it at the drop position.
        for (int i = 0; i < showViewList.size(); i++) {
            if (showViewList.get(i).onTouchEvent(event)) {
                selectedView = showViewList.get(i);
                showViewList.remove(i);

                for (int j = 0; j < allIsbnList.size(); j++) {
                    if (allIsbnList.get(j).equals(selectedView.ISBN)) {
                        allIsbnList.remove(j);
                    }
                }

                return true;
            }
        }

        return false;
    }

    public void callMoveEvent(MotionEvent event) {
        selectedView.onTouchEvent(event);
    }

    //画面外に出たか判断
    public boolean isScreenOutCheck(int maxWidth) {
        return selectedView.dst.left < 0 || maxWidth < selectedView.dst.right;
    }

    //右側の画面外に出たか判断
    public boolean isOutOfRight(int maxWidth) {
        return maxWidth < selectedView.dst.right;
    }

    //ドラッグ時に透過させる
    public void opaqueBitmap() {
        selectedView.alpha(ALPHA);
    }

    //元に戻す
    public void reverseOpaque() {
        selectedView.alpha(255);
    }
}
