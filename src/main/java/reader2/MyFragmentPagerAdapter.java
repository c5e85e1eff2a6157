/*
 * Gives the ViewPager a new MyFragment for each position, with the index stored under
 * "fragmentIdx". The page count is read from the static PDFInfo.fragmentPageMax on every call.
 */
package reader2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * ViewPager用アダプター。1ページ（見開きなら1見開き）に1つのMyFragmentを作る。
 * ページ数はPDFInfo.fragmentPageMaxで、ViewPagerにセットし直すと作り直される。
 */
public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

	public MyFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		MyFragment fragment = new MyFragment();
		Bundle args = new Bundle();
		args.putInt("fragmentIdx", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return PDFInfo.fragmentPageMax;
	}
}
