/*
 * Backs an expandable list with an in-memory list of GroupItem objects, each of which holds its
 * own children, so every child lookup goes through its group's getChild and getChildCount. Views
 * are inflated by kind (group header, checkbox row or text row). A ViewHolder kept in each view's
 * tag records that kind, so a recycled view is reused only when the kinds match. Expand and
 * collapse callbacks write the state back into the GroupItem, and getGroupView reads it to choose
 * the header icon. Groups are only ever appended through addGroup; nothing here removes them.
 */
package com.melvario.btcom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BFExpListAdapter extends BaseExpandableListAdapter {
	private Context context;
	
	/**
	 * Raw list of GroupItem objects; every read casts, so adding any other type fails with a
	 * ClassCastException on first access rather than on add.
	 */
	private List groups = new ArrayList(10);
	
	public BFExpListAdapter(Context context) {
		this.context = context;
	}
	
	public ChildItem getChildItem(int groupPosition, int childPosition) { 
		return (ChildItem) getChild(groupPosition, childPosition); 
	}
	
	public GroupItem getGroupItem(int groupPosition) {
		return (GroupItem) getGroup(groupPosition);		
	}
	
	public void addGroup(GroupItem group) {
		this.groups.add(group);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((GroupItem) this.groups.get(groupPosition)).getChild(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids come straight from ChildItem.getId; since hasStableIds returns false, they need not
		// stay the same across data changes.
		return getChildItem(groupPosition, childPosition).getId();
	}
	
	public enum ViewType {
		CHECKBOX,
		TEXT,
		PARENT	
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View view = null;
		ViewHolder holder;
			
		ChildItem item = getChildItem(groupPosition, childPosition);
		
		ViewType type = item.getType();
			
		// Assumes every convertView carries a ViewHolder tag, which holds for views built here; a
		// kind mismatch, such as a checkbox row offered for a text child, forces a fresh inflate.
		if (convertView == null || (((ViewHolder) convertView.getTag()).getType() != type)) {
			
			holder = new ViewHolder();		

			LayoutInflater inflater = LayoutInflater.from(this.context);				          
			
			switch (type) {
				case CHECKBOX:
					view = inflater.inflate(R.layout.navi_item_cb, parent, false);					
					holder.setType(ViewType.CHECKBOX);
					holder.setCheckBox((CheckBox)view.findViewById(R.id.cb_Item));
					break;
				case TEXT:
					view = inflater.inflate(R.layout.navi_item_text, parent, false);					
					holder.setType(ViewType.TEXT);
					break;
				case PARENT:
					// if this point has been reached -->  error
					throw new UnsupportedOperationException("PARENT IN CHILD");
			}
						
			view.setTag(holder);
		} else { 
			view = convertView; 
			holder = (ViewHolder) view.getTag();
		}
		
		// Looked up on every call, for new and recycled views alike, so both child layouts must
		// contain tv_Item.
		holder.setTextView((TextView)view.findViewById(R.id.tv_Item));		       
		holder.getTextView().setText(item.getText());
		
		switch (type) {
			case CHECKBOX:
				holder.getCheckBox().setChecked(item.isChecked());
				// The box only mirrors item.isChecked(); being unclickable, a tap does not toggle
				// it independently of the stored item state.
				holder.getCheckBox().setClickable(false);
				break;
			case TEXT:
				break;
			case PARENT:
				// if this point has been reached -->  error
				throw new UnsupportedOperationException("PARENT CHILD ERROR");
		}
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return ((GroupItem) this.groups.get(groupPosition)).getChildCount();
	}

	/**
	 * Packed as the base adapter packs it, so no two children, and no child and group, share an
	 * id.
	 */
	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return super.getCombinedChildId(groupId, childId);
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return super.getCombinedGroupId(groupId);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return getGroupItem(groupPosition).getId();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		View view = null;
		ViewHolder holder;

		GroupItem item = getGroupItem(groupPosition);
						
		// Header views are reused only if their holder is PARENT, so a recycled child row is never
		// bound as a group.
		if (convertView == null || (((ViewHolder) convertView.getTag()).getType() != ViewType.PARENT)) { 
			LayoutInflater inflater = LayoutInflater.from(this.context);				          
			view = inflater.inflate(R.layout.navi_parent, parent, false);
			holder = new ViewHolder();
			holder.setType(ViewType.PARENT);
			view.setTag(holder);			
			
			holder.setTextView((TextView)view.findViewById(R.id.tv_Item));
			holder.setImageView((ImageView)view.findViewById(R.id.iv_Icon));
		} else { 
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}										
		

		// Only groups with children get an arrow: collapsed true shows the expand icon, false the
		// collapse icon; childless groups have the image cleared.
		if (item.getChildCount() > 0) {   
			holder.getImageView().setImageResource(item.collapsed ? R.drawable.ic_action_expand : R.drawable.ic_action_collapse);
		} else {
			holder.getImageView().setImageBitmap(null);
		}				    
	    
	    holder.getTextView().setText(item.getTitle());	    
		
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	@Override
	public boolean isEmpty() {		
		return groups.isEmpty();
	}	
	
	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);	
		// Records the new state after the base callback so the next getGroupView draws the
		// matching icon.
		getGroupItem(groupPosition).setCollapsed(true);		
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);	
		getGroupItem(groupPosition).setCollapsed(false);
	}

}
