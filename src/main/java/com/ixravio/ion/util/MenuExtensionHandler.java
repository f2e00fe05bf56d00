package com.ixravio.ion.util;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Adds items to the options menu of every IonActivity and handles their selection. Register it
 * in {@link MenuExtensionManager#getMenuExtensionHandlers()}.
 */
public interface MenuExtensionHandler {

    /**
     * Called while the activity's options menu is created, to add this handler's items.
     */
    void onCreateOptionsMenu(Activity activity, ExtendableMenu menu);

    /**
     * @return true if the item was this handler's and has been handled
     */
    boolean onOptionsItemSelected(Activity activity, MenuItem item);
}
