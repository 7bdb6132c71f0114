package com.melvario.btcom;

/**
 * A drawer child row for {@link BFExpListAdapter}; its type is CHECKBOX or TEXT, never PARENT.
 */
public class ChildItem {
	/**
	 * All fields are final, so a row never changes; a new check state needs a new ChildItem.
	 */
	private final long id;
	private final BFExpListAdapter.ViewType type;
	private final CharSequence text;
	private final boolean checked;
	
	public ChildItem(long id, BFExpListAdapter.ViewType type, CharSequence text, boolean checked) {
		this.id = id;
		this.type = type;
		this.text = text;
		this.checked = checked;
	}
	
	public long getId() {
		return id;
	}
	
	public BFExpListAdapter.ViewType getType() {
		return type;
	}
	
	public CharSequence getText() {
		return text;
	}
	
	/**
	 * Shown by CHECKBOX rows only.
	 */
	public boolean isChecked() {
		return checked;
	}
}
