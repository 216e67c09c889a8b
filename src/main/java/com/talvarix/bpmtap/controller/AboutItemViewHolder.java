/*
 * Holds the views of one about_item row, looked up once in the constructor so AboutItemAdapter can
 * set the image, title, description, button text and click handler directly on each bind. The
 * fields are protected so the adapter in the same package can reach them.
 */
package com.talvarix.bpmtap.controller;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvarix.bpmtap.R;

/**
 * View holder that displays a little description of the Android Application in the 'About'
 * section (follow, email, ...).
 */
public class AboutItemViewHolder extends RecyclerView.ViewHolder {

    protected ImageView image;
    protected TextView title;
    protected TextView content;
    protected Button action;
    protected View divider;

    public AboutItemViewHolder(View v) {
        super(v);
        image = (ImageView) v.findViewById(R.id.about_item_image);
        title = (TextView) v.findViewById(R.id.about_item_title);
        content = (TextView) v.findViewById(R.id.about_item_description);
        action = (Button) v.findViewById(R.id.about_item_action);
        // The divider is looked up here, but the adapter never changes it.
        divider = v.findViewById(R.id.about_item_divider);
    }

}
