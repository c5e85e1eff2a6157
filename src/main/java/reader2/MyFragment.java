/*
 * Hosts one reader page. onCreate reads the page index from the arguments, onCreateView inflates
 * the layout and hands that index and the progress bar to the MySurfaceView, and onDestroyView
 * makes the view cancel its loading tasks and free its bitmap.
 */
package reader2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zalratec.m2plus.R;

public class MyFragment extends Fragment {
	private MySurfaceView surfaceView;
	private int fragmentIdx;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must not be null, and a missing key gives index 0.
		fragmentIdx = getArguments().getInt("fragmentIdx", 0);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment, null);
		surfaceView = (MySurfaceView) view.findViewById(R.id.MySurfaceView);
		surfaceView.fragmentIdx = fragmentIdx;
		surfaceView.progress = (ProgressBar) view.findViewById(R.id.surfaceProgress);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		surfaceView.killTaskAndBitmap();
	}
}
