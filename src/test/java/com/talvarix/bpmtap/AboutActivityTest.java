/*
 * Robolectric tests that set up AboutActivity and check its list, its scroll effects and what its
 * buttons start, against app resources and the rows from AboutActivity.fetchAboutItems. JUnit
 * makes a new instance for each test, so the field initialisers give each test its own activity.
 * Clicks are checked through the intents that the shadow activity records.
 */
package com.talvarix.bpmtap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The About screen as the main screen's About label opens it: its list, buttons and header.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out
     * before the fields below read them.
     */
    private final AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    private final Resources resources = activity.getResources();
    private final RecyclerView list = (RecyclerView) activity.findViewById(R.id.about_recycler_view);

    /** The row at a position of the list, scrolled into view. */
    private View row(int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // is why the scroll and the looper idle come first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int drawableId(View view, int imageId) {
        // Robolectric's drawable shadow keeps the resource id the drawable was loaded from, so
        // icons are compared by id.
        return shadowOf(((ImageView) view.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View view, int textId) {
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    @Test
    public void listsAHeaderThenOneRowPerAboutItem() {
        // Five items means the header at position 0, then one row for each of the four about
        // items.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(R.drawable.about_header, drawableId(row(0), R.id.about_header_image));
        int[] icons = {R.drawable.avatar, R.drawable.ic_playstoreicon, R.drawable.ic_share_icon, R.drawable.ic_contact};
        String[][] items = AboutActivity.fetchAboutItems(activity);
        for (int i = 0; i < icons.length; i++) {
            View row = row(i + 1);
            assertEquals(icons[i], drawableId(row, R.id.about_item_image));
            // Each fetched item holds four strings, and its fourth, the action target, is not on
            // the row, so it is copied into the actual array and only title, description and
            // action text are really compared.
            assertArrayEquals(items[i], new String[]{text(row, R.id.about_item_title),
                    text(row, R.id.about_item_description), text(row, R.id.about_item_action), items[i][3]});
        }
    }

    /** The colour that the action bar's background paints. */
    private static int barColor(View bar) {
        final int[] color = {0};
        // The overridden drawRect records the paint colour of the rectangle the background fills;
        // color stays 0 if nothing is drawn.
        bar.getBackground().draw(new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                color[0] = paint.getColor();
            }
        });
        return color[0];
    }

    @Test
    public void scrollingMovesTheHeaderAtHalfSpeedAndFadesInTheActionBar() {
        View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        View button = activity.findViewById(R.id.about_action_button);
        int barHeight = activity.getSupportActionBar().getHeight();
        int header = resources.getDimensionPixelSize(R.dimen.about_header_image_height);
        int primary = resources.getColor(R.color.primary);
        View image = row(0).findViewById(R.id.about_header_image);
        assertEquals(0, Color.alpha(barColor(bar)));

        // This is half of the scroll range over which the bar fades. For example, a 300 px header
        // and a 56 px bar give 122 px scrolled, a header shift of 61 and alpha 127, half of 255
        // rounded down.
        int scrolled = (header - barHeight) / 2;
        list.scrollBy(0, scrolled);
        assertEquals(scrolled / 2, (int) image.getTranslationY());
        assertEquals(127, Color.alpha(barColor(bar)));
        // The floating button follows the header's bottom edge, raised by the
        // about_action_button_fix dimension.
        assertEquals(header - scrolled - resources.getDimensionPixelSize(R.dimen.about_action_button_fix), (int) button.getY());

        // Brings the total scroll to ten pixels short of the header height; the bar is then opaque
        // primary and the button stays at its minimum y below the bar.
        list.scrollBy(0, header - 10 - scrolled);
        assertEquals(primary, barColor(bar));
        assertEquals(resources.getDimensionPixelSize(R.dimen.about_action_button_min_y) + barHeight, (int) button.getY());
    }

    /** What a row's action button starts. */
    private Intent action(int position) {
        row(position).findViewById(R.id.about_item_action).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void actionButtonsMailShareOrOpenTheirLinks() {
        String[][] items = AboutActivity.fetchAboutItems(activity);
        for (int position : new int[]{1, 2}) {
            Intent view = action(position);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Rows 1 and 2 view their target, and items is indexed at position - 1 because
            // position 0 is the header.
            assertEquals(items[position - 1][3], view.getDataString());
        }

        // Row 3 starts a chooser whose wrapped SEND intent carries the target as text.
        Intent share = action(3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(items[2][3], share.getStringExtra(Intent.EXTRA_TEXT));

        Intent chooser = action(4);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"contact@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[Contact] About " + resources.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void floatingButtonListsSocialNetworksAndOpensTheChosenLink() {
        activity.findViewById(R.id.about_action_button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(resources.getString(R.string.about_social_networks_title), dialog.getTitleView().getText().toString());
        ListView networks = dialog.getListView();
        String[] shown = new String[networks.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = networks.getItemAtPosition(i).toString();
        }
        assertArrayEquals(resources.getStringArray(R.array.social_networks), shown);

        // Clicking item 1 opens entry 1 of social_networks_links, so the names and links arrays
        // are matched by index.
        networks.performItemClick(networks.getChildAt(1), 1, networks.getItemIdAtPosition(1));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(resources.getStringArray(R.array.social_networks_links)[1], link.getDataString());
    }
}
