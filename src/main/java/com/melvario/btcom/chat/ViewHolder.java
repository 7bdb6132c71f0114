/*
 * Holds the avatar, message and status views of one chat row.
 */
package com.melvario.btcom.chat;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	public ImageView avatar;
	public TextView message;
	public TextView status;
}
