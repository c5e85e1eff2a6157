/*
 * Draws an overlay of translucent link boxes for one page or a two-page spread, using link rows
 * from ContentsDB. Each constructor loads the rows for its page or pages into lList and rList.
 * When any rows exist, calcRect turns them into rectangles in allRectList, with each row's target
 * stored in urlList at the same index. onDraw paints the boxes and, when Common.debug is on,
 * writes each target inside its box, shifted by the difference between the last page's index and
 * its Nombre value. Touches are not consumed.
 */
package reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;

import common.Common;

import db.ContentsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//=====================================================================================
//  [LinkView]
//      リンク用のViewクラス
//=====================================================================================
public class LinkView extends ImageView{

    private Paint linkPaint;    // リンクを描画するためのPaint

    /**
     * Static, so each construction overwrites it for every LinkView; onDraw in all instances uses
     * the ISBN of the latest one built.
     */
    private static String ISBN;

    private List<HashMap<String, String>> lList = new ArrayList<HashMap<String, String>>();
    private List<HashMap<String, String>> rList = new ArrayList<HashMap<String, String>>();

    private List<Rect> allRectList = new ArrayList<Rect>();
    /**
     * Parallel to allRectList: entry i is the Url value of the row that produced rectangle i, and
     * onDraw reads it by the same index.
     */
    private List<String> urlList = new ArrayList<String>();

    //---------------------------------------------------------------------------
    // コンストラクタ (Single用)
    //---------------------------------------------------------------------------
    public LinkView(Context c, String isbn, int leftPage, float scaleX, float scaleY, Point nowPoint) {

        super(c);
        setPaint();

        ISBN = isbn;
        setData(ISBN, leftPage);   // リンクデータの取得
        // rList is always empty on this path, so the test depends on lList alone.
        if (lList.size() != 0 || rList.size() != 0) {  // リンクデータが存在する

            calcRect(nowPoint, scaleX, scaleY);   // 座標計算
        }
    }

    //---------------------------------------------------------------------------
    // コンストラクタ (Spread用)
    //---------------------------------------------------------------------------
    public LinkView(Context c, String isbn, int leftPage, float scaleX, float scaleY,
                        Point nowPoint, int rightPage, float rightPositionX) {

        super(c);
        setPaint();

        ISBN = isbn;
        setDataSpread(ISBN, leftPage, rightPage);   // リンクデータの取得
        if (lList.size() != 0 || rList.size() != 0) {  // リンクデータが存在する

            calcRect(nowPoint, scaleX, scaleY, rightPositionX);    // 座標計算
        }

    }

    //---------------------------------------------------------------------------
    // Paintの初期化
    //---------------------------------------------------------------------------
    private void setPaint() {

        linkPaint = new Paint();
        linkPaint.setStyle(Paint.Style.FILL);
        // Alpha 0x22 over pure blue gives a faint fill that leaves the page visible.
        linkPaint.setColor(Color.parseColor("#220000FF"));
    }

    //---------------------------------------------------------------------------
    // 飛び先ページ数記述の準備、デバッグON時に表示される
    //---------------------------------------------------------------------------
    private Paint getLinkTextPaint() {

        Paint ltPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ltPaint.setTextSize(13f);
        ltPaint.setColor(Color.RED);

        return ltPaint;
    }

    //---------------------------------------------------------------------------
    // 描画
    //---------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {

        // super.onDraw is not called, so any image set on this ImageView is not painted; only the
        // boxes and debug labels are.
        int deltaNumber = 0;
        if (Common.debug) {

            // 実際のページ数との差分
            int pageCount = ContentsDB.getPageCount(ISBN) - 1;
            // Example: 120 pages give index 119, and a Nombre of 117 then gives deltaNumber -2, so
            // each link target is shifted by -2.
            HashMap<String, String> map = ContentsDB.getPageInfo(ISBN, Integer.toString(pageCount));
            try {

                // Integer.parseInt also throws NumberFormatException on null, so a missing Nombre
                // leaves deltaNumber at 0 as well.
                int trueCount = Integer.parseInt(map.get("Nombre"));
                deltaNumber = trueCount - pageCount;

            } catch (NumberFormatException e) {

                deltaNumber = 0;
            }
        }

        for (int i = 0; i < allRectList.size(); i++) {

            Rect rect = allRectList.get(i);

            //---リンクBoxの描写
            canvas.drawRect(rect, linkPaint);

            //---リンクBox内にジャンプ先のページを記述 (デバッグONのときのみ)
            if(Common.debug) {

                // リンクBoxの中心位置計算
                int x = rect.left + rect.width() / 2;
                // y is the vertical middle of the box, measured up from the bottom.
                int y = rect.bottom - rect.height() / 2;

                // 実際のページ数に合わせてジャンプ先のページを記述
                String page = urlList.get(i);
                // A Url that is not a number is drawn as its raw text.
                try {

                    int pageNumber = Integer.parseInt(page) + deltaNumber;

                    // Shifted values of 0 or lower get a t label instead: with deltaNumber -2, Url
                    // 2 gives pageNumber 0 and label t3, and Url 1 gives t2.
                    if (pageNumber <= 0) {

                        page = "t" + Integer.toString(pageNumber - (deltaNumber - 1));
                    }
                    else{

                        page = Integer.toString(pageNumber);
                    }

                } catch (NumberFormatException e) {

                }

                Paint paint = getLinkTextPaint();
                float centerOffsetx = paint.measureText(page) / 2;

                Paint.FontMetrics fm = paint.getFontMetrics();
                // ascent is negative and descent positive, so subtracting their mean moves the
                // baseline down and centres the glyphs on y; ascent -12 and descent 3 give a 4.5
                // px shift.
                float centerOffsety = (fm.ascent + fm.descent) / 2;

                canvas.drawText(page, x - centerOffsetx, y - centerOffsety, paint);
            }
        }
    }


    //---------------------------------------------------------------------------
    // リンク情報を取得する (Single用)
    //---------------------------------------------------------------------------
    private void setData(String ISBN, int leftPage) {

        // それぞれの情報は別に保持しておく
        List<HashMap<String, String>> leftList =
                ContentsDB.getLink(ISBN, Integer.toString(leftPage));
        // Appends without clearing, so each call adds to the rows already held; only the
        // constructors call these methods, each of them once.
        for (HashMap<String, String> map : leftList)
            lList.add(map);
    }

    //---------------------------------------------------------------------------
    // リンク情報を取得する (Spread用)
    //---------------------------------------------------------------------------
    private void setDataSpread(String ISBN, int leftPage, int rightPage) {

        // それぞれの情報は別に保持しておく
        List<HashMap<String, String>> leftList =
                ContentsDB.getLink(ISBN, Integer.toString(leftPage));
        for (HashMap<String, String> map : leftList)
            lList.add(map);

        List<HashMap<String, String>> rightList =
                ContentsDB.getLink(ISBN, Integer.toString(rightPage));
        for (HashMap<String, String> map : rightList)
            rList.add(map);
    }

    //---------------------------------------------------------------------------
    // 座標計算 (Single用)
    //---------------------------------------------------------------------------
    public void calcRect(Point nowPoint, float scaleX, float scaleY){

        // Clearing both lists first keeps allRectList and urlList the same length and in step,
        // even if calcRect is called again with a new scale or origin.
        allRectList.clear();
        urlList.clear();

        for (HashMap<String, String> map : lList) {

            // Example: X 40.5, scaleX 2 and nowPoint.x 10 give left 91; Width 15.25 scaled by 2 is
            // 30.5, truncated to 30, so right is 121.
            int l = (int)(Float.parseFloat(map.get("X")) * scaleX
                    + nowPoint.x);
            int t = (int)(Float.parseFloat(map.get("Y")) * scaleY
                    + nowPoint.y);
            int w = (int)(Float.parseFloat(map.get("Width")) * scaleX);
            int h = (int)(Float.parseFloat(map.get("Height")) * scaleY);

            allRectList.add(new Rect(l, t, l + w, t + h));
            urlList.add(map.get("Url"));
        }
    }

    //---------------------------------------------------------------------------
    // 座標計算 (Spread用)
    //---------------------------------------------------------------------------
    public void calcRect(Point nowPoint, float scaleX, float scaleY, float rightPositionX){

        allRectList.clear();
        urlList.clear();

        for (HashMap<String, String> map : lList) {

            int l = (int)(Float.parseFloat(map.get("X")) * scaleX
                    + nowPoint.x);
            int t = (int)(Float.parseFloat(map.get("Y")) * scaleY
                    + nowPoint.y);
            int w = (int)(Float.parseFloat(map.get("Width")) * scaleX);
            int h = (int)(Float.parseFloat(map.get("Height")) * scaleY);

            allRectList.add(new Rect(l, t, l + w, t + h));
            urlList.add(map.get("Url"));
        }

        for (HashMap<String, String> map : rList) {

            // Right-page rows share the scale and vertical origin and are moved right by
            // rightPositionX; their indices follow all left-page rows in both lists.
            int l = (int)(Float.parseFloat(map.get("X")) * scaleX
                    + nowPoint.x + rightPositionX);
            int t = (int)(Float.parseFloat(map.get("Y")) * scaleY
                    + nowPoint.y);
            int w = (int)(Float.parseFloat(map.get("Width")) * scaleX);
            int h = (int)(Float.parseFloat(map.get("Height")) * scaleY);

            allRectList.add(new Rect(l, t, l + w, t + h));
            urlList.add(map.get("Url"));
        }
    }

    //---------------------------------------------------------------------------
    // リスナー
    //---------------------------------------------------------------------------
    protected LinkViewListener listener;
    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    public void addListener(LinkViewListener l){
        listener = l;
    }

    //---------------------------------------------------------------------------
    // タッチイベントは処理しない
    //---------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false leaves touch events unconsumed, so they go on to the views beneath.
        return false;
    }
}
