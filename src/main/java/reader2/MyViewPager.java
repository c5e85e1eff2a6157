/*
 * ViewPager whose swipe paging can be switched off; while setPagingEnabled(false) is in effect,
 * both touch handling and interception return false, so the pager neither pages nor takes touches
 * from its children.
 */
package reader2;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
	/**
	 * Paging is on until setPagingEnabled(false) is called.
	 */
	private boolean pagingEnable = true;
	
	public MyViewPager(Context context) {
		super(context);
	}
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return pagingEnable ? super.onTouchEvent(ev) : false;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pagingEnable ? super.onInterceptTouchEvent(ev) : false;
	}
	public void setPagingEnabled(boolean enable){
		pagingEnable = enable;
	}
}
