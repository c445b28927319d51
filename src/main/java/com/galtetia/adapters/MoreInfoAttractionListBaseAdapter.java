/*
 * Shows one expandable group whose rows all use one layout, filled by bindRow from a text and a
 * drawable resource id. texts and icons are parallel arrays, and the child count comes from texts,
 * so icons needs at least as many entries. The static helper measures the group row and each
 * expanded child row through the adapter and gives the list a fixed height, so the list does not
 * scroll on its own inside a scrolling parent. A list with no width yet is sized at an unspecified
 * width, then sized again after its first layout with a real width.
 */
package com.galtetia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetia.makeapp.R;

/**
 * The "more info" group of an attraction: one group row and one child row per text (address, phone,
 * email, video, web, rates, schedules) with its icon. getChild returns the icon, which callers use
 * to pick the row's action.
 */
public class MoreInfoAttractionListBaseAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private String groupTitle;
	private int groupIcon;
	private String[] texts;
	private int[] icons;

	public MoreInfoAttractionListBaseAdapter(Context context, String groupTitle, int groupIcon, String[] texts, int[] icons) {
		inflater = LayoutInflater.from(context);
		this.groupTitle = groupTitle;
		this.groupIcon = groupIcon;
		this.texts = texts;
		this.icons = icons;
	}

	@Override
	public int getGroupCount() {
		// There is always one group, so every method below ignores groupPosition.
		return 1;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return texts.length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupTitle;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the drawable resource id boxed as an Integer, not a view or the text.
		return icons[childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions; they stay stable because texts and icons are set only in the
		// constructor.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return bindRow(convertView, parent, groupTitle, groupIcon);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return bindRow(convertView, parent, texts[childPosition], icons[childPosition]);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private View bindRow(View convertView, ViewGroup parent, String text, int icon) {
		if (convertView == null) {
			// Inflated without attaching, because the list adds the row itself.
			convertView = inflater.inflate(R.layout.row_more_info_attraction, parent, false);
		}
		((TextView) convertView.findViewById(R.id.more_info_text)).setText(text);
		((ImageView) convertView.findViewById(R.id.more_info_icon)).setImageResource(icon);
		return convertView;
	}

	/**
	 * Sets the list's height to that of its visible rows, as it sits inside a scrolling parent. The
	 * rows are measured at the list's width, so that wrapped lines count; a list not laid out yet is
	 * measured again once it is.
	 */
	public static void setListViewHeightBasedOnChildren(final ExpandableListView listView) {
		ExpandableListAdapter adapter = listView.getExpandableListAdapter();
		if (adapter == null) {
			return;
		}
		// The width left for the rows, which is 0 or less before the list has been laid out.
		int listWidth = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
		int width = View.MeasureSpec.makeMeasureSpec(Math.max(listWidth, 0),
				listWidth > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
		if (listWidth <= 0) {
			// Waits for the first layout that gives a real width, removes itself so it runs only
			// once, and posts the second measuring instead of running it inside the layout pass.
			listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if (right > left) {
						listView.removeOnLayoutChangeListener(this);
						listView.post(new Runnable() {
							@Override
							public void run() {
								setListViewHeightBasedOnChildren(listView);
							}
						});
					}
				}
			});
		}
		int height = 0;
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			// Each row is inflated fresh (null convertView) only to be measured.
			View groupView = adapter.getGroupView(group, true, null, listView);
			groupView.measure(width, View.MeasureSpec.UNSPECIFIED);
			height += groupView.getMeasuredHeight();
			// A collapsed group adds only its group row.
			if (listView.isGroupExpanded(group)) {
				for (int child = 0; child < adapter.getChildrenCount(group); child++) {
					View childView = adapter.getChildView(group, child, false, null, listView);
					childView.measure(width, View.MeasureSpec.UNSPECIFIED);
					height += childView.getMeasuredHeight() + listView.getDividerHeight();
				}
			}
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// The loop adds one divider per child, and one more per group is added here. A 60 px
		// header with 3 expanded 50 px children and 1 px dividers gives 60 + 3 × 51 + 1 = 214 px.
		params.height = height + listView.getDividerHeight() * adapter.getGroupCount();
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
