package com.galtetia.customized;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn with a font read from the assets (the detail screen uses "font/Roboto-Light.ttf").
 */
public class RobotoTextView extends TextView {

	public RobotoTextView(Context context, String fontAssetPath) {
		super(context);
		setTypeface(Typeface.createFromAsset(context.getAssets(), fontAssetPath));
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
