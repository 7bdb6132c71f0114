package com.melvario.btcom;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Tag of a drawer row built by {@link BFExpListAdapter}; the type tells which layout the row was
 * inflated from, so a recycled row is reused only for the same type.
 */
class ViewHolder {
	/**
	 * Set when the row is inflated; a recycled row is compared by this before reuse.
	 */
	private BFExpListAdapter.ViewType type;
	/**
	 * These views stay null until the adapter sets them, so a getter may return null for a view
	 * the row's layout lacks.
	 */
	private CheckBox checkBox;
	private TextView textView;
	private ImageView imageView;
	
	public BFExpListAdapter.ViewType getType() {
		return type;
	}
	
	public void setType(BFExpListAdapter.ViewType type) {
		this.type = type;
	}
	
	public CheckBox getCheckBox() {
		return checkBox;
	}
	
	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}
	
	public TextView getTextView() {
		return textView;
	}
	
	public void setTextView(TextView textView) {
		this.textView = textView;
	}
	
	public ImageView getImageView() {
		return imageView;
	}
	
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
}
