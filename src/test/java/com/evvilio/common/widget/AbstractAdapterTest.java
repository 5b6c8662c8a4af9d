/*
 * Checks that AbstractAdapter counts items, hands out ids and builds rows from its current list
 * after items are appended and removed. createView receives the position and builds the row from
 * getItem.
 */
package com.evvilio.common.widget;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AbstractAdapterTest {

	@Test
	public void rowIdsArePositionsIntoTheData() {
		AbstractAdapter<String> adapter = new AbstractAdapter<String>(RuntimeEnvironment.getApplication(),
				new ArrayList<String>(Arrays.asList("北京", "上海"))) {
			@Override
			public View createView(int position, View convertView, LayoutInflater inflater) {
				TextView view = new TextView(inflater.getContext());
				view.setText(getItem(position));
				return view;
			}
		};
		// Appending one item and removing the first leaves the list as "上海", "广州".
		adapter.addMore(new ArrayList<String>(Arrays.asList("广州")));
		adapter.remove("北京");
		assertEquals(2, adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			long id = adapter.getItemId(i);
			// Each id equals its position, so it indexes straight into getList().
			assertEquals(i, id);
			assertEquals(adapter.getList().get((int) id), adapter.getItem(i));
		}
		assertEquals("广州", ((TextView) adapter.getView(1, null, null)).getText().toString());
	}
}
