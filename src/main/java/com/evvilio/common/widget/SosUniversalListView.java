/*
 * Only passes its context and XML attributes to the platform ListView, adding no behaviour of its
 * own.
 */
package com.evvilio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list that shows a SosUniversalAdapter.
 */
public class SosUniversalListView extends ListView {

	public SosUniversalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
