package com.ixravio.ion.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the {@link MenuExtensionHandler}s that extend every IonActivity's options menu.
 */
public final class MenuExtensionManager {

    private static final MenuExtensionManager INSTANCE = new MenuExtensionManager();

    /**
     * Copy on write, so handlers may be added or removed while a menu iterates over them.
     */
    private final List<MenuExtensionHandler> menuExtensionHandlers = new CopyOnWriteArrayList<>();

    private MenuExtensionManager() {
    }

    public static MenuExtensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the registered handlers, in order; add or remove handlers on this list
     */
    public List<MenuExtensionHandler> getMenuExtensionHandlers() {
        return menuExtensionHandlers;
    }
}
