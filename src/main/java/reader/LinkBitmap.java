/*
 * Builds a transparent overlay bitmap that marks a page's link areas with translucent blue boxes.
 * setData or setDataSpread loads link rows for one or two pages from ContentsDB. calcRect then
 * scales and offsets each row's X, Y, Width and Height into screen rectangles. Those rectangles
 * and the fill Paint are static, so the static createLinkBitmap draws whatever the latest setData
 * call on any instance left there.
 */
package reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import db.ContentsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//=====================================================================================
//  [LinkBitmap]
//      リンク用のBitmapを生成するクラス
//=====================================================================================
public class LinkBitmap {

    /**
     * Shared by all instances and rebuilt, with the same color, by each constructor.
     */
    private static Paint linkPaint;
    /**
     * Cleared by setData and setDataSpread before refilling, but not by calcRect, so a direct
     * calcRect call adds its rectangles to those already present.
     */
    private static List<Rect> allRectList = new ArrayList<Rect>();

    private List<HashMap<String, String>> lList = new ArrayList<HashMap<String, String>>();
    private List<HashMap<String, String>> rList = new ArrayList<HashMap<String, String>>();

    //=================================================================================
    //  コンストラクタ
    //=================================================================================
    public LinkBitmap(){

        linkPaint = new Paint();
        linkPaint.setStyle(Paint.Style.FILL);
        // #220000FF is ARGB: alpha 0x22 over pure blue, so the page shows through.
        linkPaint.setColor(Color.parseColor("#220000FF"));
    }

    //=================================================================================
    //  リンク情報を取得する (Single用)
    //=================================================================================
    public void setData(
            String ISBN, int leftPage, float scaleX, float scaleY, Point nowPoint) {

        // それぞれの情報は別に保持しておく
        List<HashMap<String, String>> leftList =
                ContentsDB.getLink(ISBN, Integer.toString(leftPage));
        // The rows are copied into lList, so the list ContentsDB returned is not kept. rList is
        // left as it was, and the single-page calcRect never reads it.
        lList.clear();
        for (HashMap<String, String> map : leftList)
            lList.add(map);

        allRectList.clear();
        // With no rows, the cleared list stays empty and createLinkBitmap draws nothing.
        if (lList.size() == 0) {    // すべてのデータに情報がない

            return;
        }

        // リンクboxの座標計算
        calcRect(nowPoint, scaleX, scaleY);
    }

    //=================================================================================
    //  リンク情報を取得する (Spread用)
    //=================================================================================
    public void setDataSpread(
                String ISBN, int leftPage, float scaleX, float scaleY, Point nowPoint,
                        int rightPage, float rightPositionX) {

        // それぞれの情報は別に保持しておく
        List<HashMap<String, String>> leftList =
                ContentsDB.getLink(ISBN, Integer.toString(leftPage));
        lList.clear();
        for (HashMap<String, String> map : leftList)
            lList.add(map);

        List<HashMap<String, String>> rightList =
                ContentsDB.getLink(ISBN, Integer.toString(rightPage));
        rList.clear();
        for (HashMap<String, String> map : rightList)
            rList.add(map);

        allRectList.clear();
        // Rectangles are computed when either page has a link.
        if (lList.size() == 0 && rList.size() == 0) {    // すべてのデータに情報がない

            return;
        }

        // リンクboxの座標計算
        calcRect(nowPoint, scaleX, scaleY, rightPositionX);
    }

    //=================================================================================
    //  リンク情報が入ったBitmapを生成する
    //=================================================================================
    public static Bitmap createLinkBitmap(Bitmap src) {

        // Only src's width and height are used; its pixels are not copied, so the result holds
        // just the link boxes over a fully transparent background.
        Bitmap newBmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(newBmp);
        c.drawColor(Color.argb(0, 0, 0, 0));

        for (Rect rect : allRectList) {

            // リンクBoxの描写
            c.drawRect(rect, linkPaint);
        }

        return newBmp;
    }

    //=================================================================================
    //  座標計算　(Single用)
    //=================================================================================
    public void calcRect(Point nowPoint, float scaleX, float scaleY){

        for (HashMap<String, String> map : lList) {

            // A missing key makes Float.parseFloat throw NullPointerException, and non-numeric
            // text makes it throw NumberFormatException; neither is caught here.
            int l = (int)(Float.parseFloat(map.get("X")) * scaleX
                    + nowPoint.x);
            int t = (int)(Float.parseFloat(map.get("Y")) * scaleY
                    + nowPoint.y);
            // Example: X 100, Width 40, scaleX 1.5 and nowPoint.x 20 give left 170 and width 60,
            // so right is 230; each int cast truncates toward zero.
            int w = (int)(Float.parseFloat(map.get("Width")) * scaleX);
            int h = (int)(Float.parseFloat(map.get("Height")) * scaleY);

            allRectList.add(new Rect(l, t, l + w, t + h));
        }
    }

    //=================================================================================
    //  座標計算　(Spread用)
    //=================================================================================
    public void calcRect(Point nowPoint, float scaleX, float scaleY, float rightPositionX){

        for (HashMap<String, String> map : lList) {

            int l = (int)(Float.parseFloat(map.get("X")) * scaleX
                    + nowPoint.x);
            int t = (int)(Float.parseFloat(map.get("Y")) * scaleY
                    + nowPoint.y);
            int w = (int)(Float.parseFloat(map.get("Width")) * scaleX);
            int h = (int)(Float.parseFloat(map.get("Height")) * scaleY);

            allRectList.add(new Rect(l, t, l + w, t + h));
        }

        for (HashMap<String, String> map : rList) {

            // Right-page boxes use the same scale and origin, moved right by rightPositionX; for
            // example, X 100, scaleX 1.5, nowPoint.x 20 and rightPositionX 500 give left 670.
            int l = (int)(Float.parseFloat(map.get("X")) * scaleX
                    + nowPoint.x + rightPositionX);
            int t = (int)(Float.parseFloat(map.get("Y")) * scaleY
                    + nowPoint.y);
            int w = (int)(Float.parseFloat(map.get("Width")) * scaleX);
            int h = (int)(Float.parseFloat(map.get("Height")) * scaleY);

            allRectList.add(new Rect(l, t, l + w, t + h));
        }
    }
}
