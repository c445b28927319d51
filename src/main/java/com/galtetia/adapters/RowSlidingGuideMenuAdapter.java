package com.galtetia.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * Adapter of the multi-guide menu over parallel arrays titulos, apiIds and ids. Each row shows the
 * guide's title, without icon; its content description is the guide's API id.
 */
public class RowSlidingGuideMenuAdapter extends RowSlidingMenuAdapter {

	public RowSlidingGuideMenuAdapter(Activity cont, String[] titulos, String[] apiIds, int[] ids) {
		super(cont, titulos, new Drawable[titulos.length], apiIds);
	}
}
