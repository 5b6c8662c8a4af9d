package com.evvilio.common.viewpagerindicator;

/**
 * getCount matches PagerAdapter's method, so an adapter subclass already implements it.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    // From PagerAdapter
    int getCount();
}
