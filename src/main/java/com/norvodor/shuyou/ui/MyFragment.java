/*
 * Shows a one-column list of a placeholder message and blank rows, using show2 when arguments
 * exist and show1 otherwise.
 */
package com.norvodor.shuyou.ui;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

public class MyFragment extends ListFragment {

	String show1[] = { "功能开发中...", "", "", "" };
	String show2[] = { "功能开发中...", "", "", "" };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = this.getArguments();
		String msg[];
		if (null == bundle) {
			msg = show1;
		} else {
			msg = show2;
			// Prints the "key" argument to standard output.
			System.out.println(bundle.get("key"));
		}
		this.setListAdapter(new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_list_item_1, msg));
	}
}
