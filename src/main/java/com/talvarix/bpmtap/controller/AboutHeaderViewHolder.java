package com.talvarix.bpmtap.controller;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.talvarix.bpmtap.R;

/**
 * View holder that displays a header image.
 */
public class AboutHeaderViewHolder extends RecyclerView.ViewHolder {

    protected ImageView headerImage;

    public AboutHeaderViewHolder(View itemView) {
        super(itemView);
        // Looked up once here so the parallax calls need no lookup on each scroll.
        headerImage = (ImageView) itemView.findViewById(R.id.about_header_image);
    }

    /**
     * Applies the parallax effect on this view
     * @param amount the vertical displacement.
     */
    public void parallax(int amount) {
        // Parallax effect supported only on Android >= 3.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Moves only the image, not the item view itself, so the header keeps its place in the
            // list while the picture shifts by the given pixels.
            headerImage.setTranslationY(amount);
        }
    }

}
