/*
 * Builds a list screen from the app's own manifest. Every declared activity except this one
 * becomes a row labelled with its manifest label, and one last row opens the store through
 * Market161791. The screens list and the adapter's rows are filled in the same order, so a row's
 * position indexes screens directly, and any position at or past its size is the store row.
 */
package com.mivorio.dev540217.app705188;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: one row for each screen the manifest declares, then the store link.
 */
public class Activity000 extends ActionBarListDashboardActivity {
	private final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();

	@Override
	protected void setContentView() {
		List<String> rows = new ArrayList<String>();
		try {
			for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				// Skipping its own class keeps this screen out of its own list.
				if (!info.name.equals(getClass().getName())) {
					screens.add(info);
					rows.add(info.loadLabel(getPackageManager()).toString());
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup is for this app's own package, so failure ends start-up with an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
		rows.add(getString(R.string.store_link));
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < screens.size()) {
			startActivity(new Intent().setClassName(this, screens.get(position).name));
		} else {
			new Market161791().runIntent(this);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}
}
