/*
 * Loads a MenuList from aGuideDatabase once into a lazily created shared instance, then serves
 * that cached list and the type of its first item.
 */
package com.galtetia.store;

import android.content.Context;

import com.galtetia.database.aGuideDatabase;
import com.galtetia.model.MenuList;

public class MenuSlider {

    private static MenuSlider instance;
    private MenuList menuList;

    private MenuSlider(Context context, String lang) {
        menuList = aGuideDatabase.getInstance(context).getCustomizedMenuFromGuide(lang);
    }

    /**
     * The first call fixes the language; any later lang argument is ignored.
     */
    public static final MenuSlider getInstance(Context context, String lang) {
        initialize(context, lang);
        return instance;
    }

    private static void initialize(Context context, String lang) {
        if (instance == null) {
            instance = new MenuSlider(context, lang);
        }
    }

    public MenuList getMenuList() {
        return menuList;
    }

    public String getFirstMenuItem() {
        // Guards getMenuItem(0) by returning null when the list is null or empty.
        if (menuList != null && menuList.getCount() > 0) {
            return menuList.getMenuItem(0).getType();
        }
        return null;
    }
}
