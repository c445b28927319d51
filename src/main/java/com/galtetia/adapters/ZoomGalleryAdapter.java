/*
 * Supplies square image views for the zoom gallery. Each view is filled by
 * LocalAssetsBitmapWorkerTask from the asset name at its position.
 */
package com.galtetia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.galtetia.adapters.efficientloader.LocalAssetsBitmapWorkerTask;

/**
 * One icon per related category for the ZoomGallery; the icons are asset names.
 */
public class ZoomGalleryAdapter extends BaseAdapter {

	private Context context;
	private String[] icons;
	private final int size;

	public ZoomGalleryAdapter(Context context, String[] icons) {
		this.context = context;
		this.icons = icons;
		// The side is 64 density-independent pixels turned into pixels, so density 1.5 gives 96 px
		// and density 2 gives 128 px.
		size = (int) (64 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return icons != null ? icons.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return icons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps its size and scale type; only its image is loaded again for the
		// new position.
		ImageView image = (ImageView) convertView;
		if (image == null) {
			image = new ImageView(context);
			image.setLayoutParams(new Gallery.LayoutParams(size, size));
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		LocalAssetsBitmapWorkerTask.loadIcon(context, icons[position], image);
		return image;
	}
}
