/*
 * Binds a ProfilesJSON list of user search results into rows that show the user's name, a
 * background-loaded icon and a moderator badge with a matching text colour. Rows are recycled
 * through a ViewHolder stored in each view's tag, and cleanAdapter unbinds the captured parent
 * view and drops the list so the adapter reports no rows afterwards.
 */
package com.galtetia.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.views.fragments.social.model.ProfileJSON;
import com.galtetia.views.fragments.social.model.ProfilesJSON;

public class NewRowSearchUserFragmentAdapter extends BaseAdapter{

	/**
	 * The first parent seen in getView, kept only so cleanAdapter can unbind its child views.
	 */
	private ViewGroup container;
	
	private ProfilesJSON list;
	private LayoutInflater mInflater;
	private FragmentActivity context;
	
	private static class ViewHolder{
		TextView itemName;
		ImageView iconUserCommentsRow;
		ImageView iconUserModerator;
	}
	
	public NewRowSearchUserFragmentAdapter(FragmentActivity cntext, ProfilesJSON commentlist){
		
		context = cntext;
		mInflater = LayoutInflater.from(context);
		container = null;
		list = commentlist;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (container == null){
			container = parent;
		}
		
		final ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.new_row_search_user, null);
            holder = new ViewHolder();
            holder.iconUserCommentsRow = (ImageView) convertView.findViewById(R.id.profile_user_icon);
            holder.itemName = (TextView) convertView.findViewById(R.id.profile_user_name);
            holder.iconUserModerator = (ImageView) convertView.findViewById(R.id.moderator);
            convertView.setTag(holder);
		} else {
            holder = (ViewHolder) convertView.getTag();
        }
		
		// Recycled rows keep the previous name and icon, so both are reset before the item is
		// read; a null item leaves the row blank with the default icon.
		freeTextMemory(holder.itemName);		
		
		holder.iconUserCommentsRow.setImageResource(R.drawable.usericon);

		ProfileJSON item = list.getProfileItem(position);
		if (item != null){
			holder.itemName.setText(String.valueOf(item.getUserProfileName()));
			
			// Loads in the background through the shared memory cache, replacing the placeholder
			// set above.
			ExternalBitmapWorkerTask.loadUserIcon(context, holder.iconUserCommentsRow, item.getUserProfileIconUrl(), MemoryCache.getInstance(context).getMemoryCache());  
			if (item.isModeratorUser()){
				holder.itemName.setTextColor(context.getResources().getColor(R.color.moderator));
				holder.iconUserModerator.setVisibility(View.VISIBLE);
			} else {
				holder.itemName.setTextColor(context.getResources().getColor(R.color.Text));
				holder.iconUserModerator.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	@Override
	public int getCount() {
		return list != null ? list.getCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the ProfileJSON, so callers receive an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * After this the list is null, so getCount returns 0, and the view tree is unbound before
	 * container is nulled.
	 */
	public void cleanAdapter(){
		context = null;
		
		unbindDrawables(container);
		container = null;
		
		if (list != null){
			list.cleanList();
			list = null;			
		}
	}
	
	/**
	 * Recurses depth first, detaching each background drawable's callback and then removing a
	 * group's children without requesting a layout.
	 */
	private void unbindDrawables(View view) {
        if (view != null){
        	if (view.getBackground() != null) {
        		view.getBackground().setCallback(null);
        	}
        	if (view instanceof ViewGroup) {
        		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        			unbindDrawables(((ViewGroup) view).getChildAt(i));
        		}
        		((ViewGroup) view).removeAllViewsInLayout();
        	}
        }
	}
	
	private void freeTextMemory(TextView text){
		if (text != null){
			text.setText(null);
		}
	}
}
