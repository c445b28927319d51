/*
 * Loads a GuideMenuList from aGuideDatabase once and caches it in a single shared instance that
 * all later callers reuse.
 */
package com.galtetia.store;

import android.content.Context;

import com.galtetia.database.aGuideDatabase;
import com.galtetia.model.GuideMenuList;

public class GuideMenuSlider {

    private static GuideMenuSlider instance;
    private GuideMenuList menuList;

    private GuideMenuSlider(Context context, String lang) {
        menuList = aGuideDatabase.getInstance(context).getCustomizedMenuFromMultiGuide(lang);
    }

    /**
     * Only the first call's context and lang build the list; later calls return the same instance
     * even if lang differs.
     */
    public static final GuideMenuSlider getInstance(Context context, String lang) {
        initialize(context, lang);
        return instance;
    }

    private static void initialize(Context context, String lang) {
        if (instance == null) {
            instance = new GuideMenuSlider(context, lang);
        }
    }

    public GuideMenuList getMenuList() {
        return menuList;
    }
}
