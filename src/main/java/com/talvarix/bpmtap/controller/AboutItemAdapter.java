/*
 * Feeds a RecyclerView with one header row followed by one row per AboutItem, so adapter positions
 * run one ahead of list indexes. getItemViewType derives a view type from the position,
 * onCreateViewHolder turns that type into a holder class, and onBindViewHolder branches on the
 * holder class. Item rows get a click listener that compares the item's action text with the third
 * entry of two string arrays to choose between an email chooser, a share chooser, or opening the
 * action target as a URI.
 */
package com.talvarix.bpmtap.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvarix.bpmtap.R;
import com.talvarix.bpmtap.model.AboutItem;

import java.util.List;

/**
 * Adapter for the items in the About section, preceded by a header view.
 */
public class AboutItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched in the switch of onCreateViewHolder.
     */
    private static final int HEADER_VIEW = 0;
    private static final int ITEM_VIEW = 1;

    private List<AboutItem> aboutItems; // list of about items.
    private Context context;

    public AboutItemAdapter(List<AboutItem> aboutItems, Context context) {
        this.aboutItems = aboutItems;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The list of about items plus the header view.
        return aboutItems.size() + 1;
    }

    /**
     * With three items getItemCount is 4, so position 0 is the header and positions 1 to 3 are
     * items.
     */
    @Override
    public int getItemViewType(int position) {
        // only the first view is the header.
        return position == 0 ? HEADER_VIEW : ITEM_VIEW;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header holder has no data; an item at position p binds list index p-1, so position 1
        // shows the first item.
        if (holder instanceof AboutHeaderViewHolder) {
            // nothing to bind
        } else if (holder instanceof AboutItemViewHolder) {
            // bind the view with the data
            final AboutItem aboutItem = aboutItems.get(position-1);
            final AboutItemViewHolder itemHolder = (AboutItemViewHolder) holder;
            itemHolder.image.setImageResource(Integer.valueOf(aboutItem.getImageId()));
            itemHolder.title.setText(aboutItem.getTitle());
            itemHolder.content.setText(aboutItem.getContent());
            itemHolder.action.setText(aboutItem.getActionText());
            itemHolder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both sides are upper-cased so the match ignores case; if the action text
                    // equals both array entries, the email branch wins because it is tested first.
                    String action = aboutItem.getActionText().toUpperCase();
                    // The arrays are read on every click and each must hold at least three
                    // entries, or the lookup throws.
                    String SHARE_TEXT = context.getResources().getStringArray(R.array.about_items_social)[2];
                    String EMAIL_TEXT = context.getResources().getStringArray(R.array.about_items_suggestion)[2];
                    if (action.equals(EMAIL_TEXT.toUpperCase())) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("plain/text");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@app.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Contact] About " + context.getResources().getString(R.string.app_name));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "Dear Alex Doe, \n\n");
                        context.startActivity(Intent.createChooser(emailIntent, EMAIL_TEXT));
                    }
                    else if (action.equals(SHARE_TEXT.toUpperCase())) {
                        // The action target serves as both body and subject of the shared text.
                        String shareText = aboutItem.getActionTarget();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        intent.putExtra(Intent.EXTRA_SUBJECT, shareText);
                        context.startActivity(Intent.createChooser(intent, SHARE_TEXT));
                    } else {
                        // Any action text matching neither entry is treated as a link, and its
                        // target is parsed as a URI.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(aboutItem.getActionTarget()));
                        context.startActivity(i);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null only for a view type other than the two constants, which getItemViewType
        // never returns.
        RecyclerView.ViewHolder viewHolder = null;
        View headerView;
        View itemView;
        switch (viewType) {
            case HEADER_VIEW:
                // attachToRoot is false because the RecyclerView attaches the row itself; the
                // parent is still passed so layout parameters resolve.
                headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.about_header, viewGroup, false);
                viewHolder = new AboutHeaderViewHolder(headerView);
                break;
            case ITEM_VIEW:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.about_item, viewGroup, false);
                viewHolder = new AboutItemViewHolder(itemView);
                break;
        }
        return viewHolder;
    }
}
