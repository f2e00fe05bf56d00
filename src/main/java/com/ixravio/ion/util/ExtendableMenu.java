package com.ixravio.ion.util;

import android.view.Menu;
import android.view.MenuItem;

/**
 * The part of an activity's options menu that a {@link MenuExtensionHandler} may change: it can
 * add items.
 */
public class ExtendableMenu {

    private final Menu menu;

    public ExtendableMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * Adds an item to the menu, see {@link Menu#add(int, int, int, CharSequence)}.
     */
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return menu.add(groupId, itemId, order, title);
    }
}
