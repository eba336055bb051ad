/*
 * Fills a ListView with one simple row per entry of R.array.launcher_titles. A tap starts the
 * activity whose class name sits at the same position in R.array.launcher_classes.
 */
package com.lanrimex.banghajimp3offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens by their titles and opens the one tapped. It is the parent that
 * R.array.activity_000_classes names for every screen.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void setContentView() {
		// onCreate looks up R.id.list, so this layout must contain a ListView with that id.
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = getResources().getStringArray(R.array.launcher_titles);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The tapped position indexes launcher_classes directly, so both arrays need the same
		// length and order. The class name is resolved within this app's package.
		intent.setClassName(this, getResources().getStringArray(R.array.launcher_classes)[position]);
		startActivity(intent);
	}
}
