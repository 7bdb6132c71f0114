package com.melvario.btcom;

/**
 * A drawer group row for {@link BFExpListAdapter}: an id, a title and its child rows, which may
 * be none.
 */
public class GroupItem {
	private final long id;
	private final CharSequence title;
	private final ChildItem[] children;
	
	/**
	 * Groups start collapsed, as ExpandableListView shows them; the adapter keeps this in step.
	 */
	boolean collapsed = true;
	
	/**
	 * The id must be from 0 to Integer.MAX_VALUE, because the adapter packs group and child ids
	 * into one long, as BaseExpandableListAdapter does.
	 */
	public GroupItem(long id, CharSequence title, ChildItem... children) {
		this.id = id;
		this.title = title;
		// Called with no children, the array is empty, so getChildCount returns 0.
		this.children = children;
	}
	
	public long getId() {
		return id;
	}
	
	public CharSequence getTitle() {
		return title;
	}
	
	public Object getChild(int childPosition) {
		// Throws ArrayIndexOutOfBoundsException for a position outside 0 to getChildCount() - 1.
		return children[childPosition];
	}
	
	public int getChildCount() {
		return children.length;
	}
	
	public void setCollapsed(boolean collapsed) {
		// Records the state only; it neither expands nor collapses the list.
		this.collapsed = collapsed;
	}
}
