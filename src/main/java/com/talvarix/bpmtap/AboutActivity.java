/*
 * Shows the about screen: a vertical list whose first row is a header image, a floating action
 * button that opens a list of social network links, and an action bar that starts fully
 * transparent. Each scroll of the list, and each configuration change, re-runs parallaxScroll,
 * which reads the header row's current position to shift the header image, place the button and
 * fade the action bar in. The list rows come from fetchAboutItems, and each is paired with an icon
 * in feedRecyclerView before the adapter is set.
 */
package com.talvarix.bpmtap;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talvarix.bpmtap.controller.AboutHeaderViewHolder;
import com.talvarix.bpmtap.controller.AboutItemAdapter;
import com.talvarix.bpmtap.model.AboutItem;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends ActionBarActivity {

    private FloatingActionButton aboutActionButton;
    private RecyclerView aboutItemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overlay feature must be requested before setContentView, and it lets the list draw
        // beneath the action bar.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_about);

        // Alpha 0 keeps the primary color's RGB but makes the bar invisible until parallaxScroll
        // raises the alpha.
        int PRIMARY_COLOR = getResources().getColor(R.color.primary);

        // Action bar color
        ColorDrawable actionBarColor = new ColorDrawable(Color.argb(0, Color.red(PRIMARY_COLOR),
                                                                    Color.green(PRIMARY_COLOR),
                                                                    Color.blue(PRIMARY_COLOR)));
        getSupportActionBar().setBackgroundDrawable(actionBarColor);

        final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                parallaxScroll(recyclerView);
            }
        };

        aboutItemList = (RecyclerView) findViewById(R.id.about_recycler_view);
        aboutItemList.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        aboutItemList.setLayoutManager(llm);
        feedRecyclerView();

        aboutActionButton = (FloatingActionButton) findViewById(R.id.about_action_button);

        aboutActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });

        aboutItemList.setOnScrollListener(scrollListener);
        // One pass here sets the button and action bar to match the list before any scroll
        // happens.
        parallaxScroll(aboutItemList);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The action bar height can differ after a rotation, and the parallax limits depend on it.
        parallaxScroll(aboutItemList);
    }

    //
    // Parallax scroll
    //

    private void parallaxScroll(RecyclerView recyclerView) {

        // Parallax scroll constants
        final float ABOUT_HEADER_HEIGHT = getResources().getDimensionPixelSize(
                R.dimen.about_header_image_height) - getSupportActionBar().getHeight();
        // The scroll distance over which the action bar fades from transparent to opaque is the
        // header height minus the action bar height.
        final int PRIMARY_COLOR = getResources().getColor(R.color.primary);

        // Retrieve ActionButton offsets
        final int ABOUT_ACTION_BUTTON_FIX = getResources().getDimensionPixelSize(
                R.dimen.about_action_button_fix);
        final int ABOUT_ACTION_BUTTON_MIN_Y = getResources().getDimensionPixelSize(
                R.dimen.about_action_button_min_y) + getSupportActionBar().getHeight();

        // Retrieve the view holder of the about list header
        RecyclerView.ViewHolder headerHolder =
                recyclerView.findViewHolderForPosition(0);

        // Initially the holder can be null because initially view is not drawn yet
        if (headerHolder == null) {
            // The holder for position 0 is also null once the header row has scrolled out and been
            // detached.
            getSupportActionBar().setElevation(ABOUT_ACTION_BUTTON_MIN_Y);
        } else {
            ((AboutHeaderViewHolder) headerHolder).parallax(-recyclerView.getChildAt(0).getTop() / 2);

            // The header moves at half the scroll speed; for example, a header top of -200 px
            // gives parallax(100).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // View.setY needs API 11, so on older devices the button stays where the layout
                // put it.
                aboutActionButton.setY(
                        Math.max(recyclerView.getChildAt(0).getBottom() - ABOUT_ACTION_BUTTON_FIX,
                                ABOUT_ACTION_BUTTON_MIN_Y));
            }

            // Action bar alpha
            int actionBarAlpha = Math.min(
                    (int) (-recyclerView.getChildAt(0).getTop()/ABOUT_HEADER_HEIGHT*255),255);
            // The alpha grows linearly with scroll and is capped at 255. For example, with a fade
            // distance of 300 px and a header top of -150, -150 / 300f * 255 = 127.5, which
            // truncates to 127.
            ColorDrawable actionBarColor = new ColorDrawable(Color.argb(actionBarAlpha,
                    Color.red(PRIMARY_COLOR), Color.green(PRIMARY_COLOR), Color.blue(PRIMARY_COLOR)));
            getSupportActionBar().setBackgroundDrawable(actionBarColor);
            getSupportActionBar().setElevation(0);
        }
    }

    //
    // Private methods
    //

    private void showList() {
        new MaterialDialog.Builder(this)
                .title(R.string.about_social_networks_title)
                .items(R.array.social_networks)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The index of the chosen row is looked up in social_networks_links, so
                        // that array must list its URLs in the same order as social_networks.
                        i.setData(Uri.parse(getResources().
                                getStringArray(R.array.social_networks_links)[which]));
                        startActivity(i);
                    }
                })
                .build()
                .show();
    }

    private void feedRecyclerView() {

        String[][] items = AboutActivity.fetchAboutItems(this);

        // Associate the correct icon
        List<AboutItem> aboutItems = new ArrayList<AboutItem>();

        // The four fixed slots assume about_items has at least four rows in this order: avatar,
        // store, share, contact. Any row past the fourth gets icon id 0.
        int[] icons = new int[items.length];
        icons[0] = R.drawable.avatar;
        icons[1] = R.drawable.ic_playstoreicon;
        icons[2] = R.drawable.ic_share_icon;
        icons[3] = R.drawable.ic_contact;

        for (int i=0;i<items.length;i++) {
            // The icon's resource id is passed as a string, and indices 0 to 3 of each row are
            // read, so every row needs at least four strings.
            aboutItems.add(new AboutItem(String.valueOf(icons[i]),
                    items[i][0], items[i][1], items[i][2], items[i][3]));
        }


        aboutItemList.setAdapter(new AboutItemAdapter(aboutItems, this));
    }

    /**
     * about_items is a typed array of references to string arrays. Each entry that resolves to a
     * resource id becomes one row of strings, and an entry whose id is 0 leaves its row null.
     */
    public static String[][] fetchAboutItems(Context context) {
        Resources resources = context.getResources();
        TypedArray aboutItemsArray = resources.obtainTypedArray(R.array.about_items);
        int n = aboutItemsArray.length();
        String[][] aboutItemsFetched = new String[n][];
        for (int i = 0; i < n; i++) {
            int id = aboutItemsArray.getResourceId(i, 0);
            if (id > 0) {
                aboutItemsFetched[i] = resources.getStringArray(id);
            }
        }
        // A TypedArray must be recycled once its values have been read.
        aboutItemsArray.recycle();
        return aboutItemsFetched;
    }

}
