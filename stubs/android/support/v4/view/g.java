/*
 * Stand-in for the support library's MenuItemCompat under the shortened names the app calls:
 * b(item) shows an indeterminate spinner as the item's action view, a(item) removes it.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {
    private g() {
    }

    public static MenuItem b(MenuItem item) {
        // A MenuItem hands out no Context: a view inflated by the item in its menu's context
        // provides one for the spinner.
        item.setActionView(android.R.layout.simple_list_item_1);
        ProgressBar spinner = new ProgressBar(item.getActionView().getContext(), null,
                android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        return item.setActionView(spinner);
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
