/*
 * Fragment that inflates reader_list_fragment with no parent as its whole view and logs each
 * onCreateView call; it binds no data to that view.
 */
package com.norvodor.shuyou.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvodor.shuyou.R;

public class ShuYouListFragment extends Fragment {
	private View mainView = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("hkp tabmyShuYouListFragmentFragment", "----onCreateView---");
		mainView = inflater.inflate(R.layout.reader_list_fragment, null);

		return mainView;

	}

}
