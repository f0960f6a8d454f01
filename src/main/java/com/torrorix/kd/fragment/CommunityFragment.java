package com.torrorix.kd.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.torrorix.kd.R;
import com.torrorix.kd.community.KdRealTimeFeedFragment;
import com.umeng.comm.core.listeners.Listeners;

/*社区Fragment: fragment_community hosts the real-time feed; its back button returns to the home tab*/
public class CommunityFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		KdRealTimeFeedFragment feedFragment = KdRealTimeFeedFragment.createRealTimeFeedFragment();
		// The status value is ignored: any result switches back to the home tab.
		feedFragment.setOnResultListener(new Listeners.OnResultListener() {
			@Override
			public void onResult(int status) {
				((RadioButton) getActivity().findViewById(R.id.home_rb)).setChecked(true);
			}
		});
		// support-v4 r7 has no child fragments: the activity's manager puts the feed into this tab's layout
		getFragmentManager().beginTransaction().add(R.id.container, feedFragment).commit();
		// commit() only schedules the transaction, so this view is returned before the feed is
		// added.
		return inflater.inflate(R.layout.fragment_community, container, false);
	}
}
