/*
 * A RelativeLayout subclass that adds nothing beyond its context-only constructor.
 */
package com.syrevan.epub;

import android.content.Context;
import android.widget.RelativeLayout;

public class CustomView extends RelativeLayout
{
	public CustomView(Context context) {
		super(context);
	}
}
