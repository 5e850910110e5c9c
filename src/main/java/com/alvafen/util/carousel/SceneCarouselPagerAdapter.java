/*
 * Turns a list of scene items into a ViewPager ring of CarouselItemFragment pages. The constructor
 * lays out LOOPS copies of the list and selects the middle page. getItem maps each page to an item
 * by modulo, and instantiateItem records the fragment tag that getFragment uses to reach page
 * views during scrolling. onPageSelected keeps the selected item's list index in currentPosition
 * for getCurrentLocator.
 */
package com.alvafen.util.carousel;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvafen.R;
import com.alvafen.bus.CarouselItemChangeEvent;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;

import java.util.List;

public class SceneCarouselPagerAdapter<I> extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private final static String TAG = "SceneCarouselPagerAdapter";

    public static final float BIG_SCALE = 1f;
    public static final float SMALL_SCALE = 1f;
    public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;

    /**
     * These counts are static and hold the values of the most recently built adapter. Each
     * instance keeps its own copies for paging.
     */
    public static int LOOPS = 100;
    public static int FIRST_PAGE;

    public static int PAGES;

    public static int ITEMS;

    private Context context;
    private EventManager eventManager = new EventManager();

    private FragmentManager fragmentManager;

    private float scale;
    private List<OperableItem> listItems;
    private int currentPosition;
    /**
     * One entry per page position, null until getItem or instantiateItem writes it.
     */
    private FragmentInfo[] fragmentInfoArray;
    private int pages;
    private int itemCount;
    private int firstPage;

    static {
        // Evaluated at class load with ITEMS still 0, so FIRST_PAGE begins as 0.
        FIRST_PAGE = (ITEMS == 1) ? ITEMS : ITEMS / 2;
    }

    public SceneCarouselPagerAdapter(Context context,
                                     FragmentManager fragmentManager, List<OperableItem> items) {
        super(fragmentManager);
        this.context = context;
        this.fragmentManager = fragmentManager;
        // no infinite loop when there's only one item
        listItems = items;
        PAGES = items.size();
        // Five items give PAGES = 5, ITEMS = 500 and FIRST_PAGE = 250; 250 % 5 = 0, so the first
        // scene shows first with 250 pages available on each side.
        ITEMS = items.size() == 1 ? 1 : items.size() * LOOPS;
        FIRST_PAGE = (ITEMS == 1) ? ITEMS : ITEMS / 2;
        pages = PAGES;
        itemCount = ITEMS;
        firstPage = FIRST_PAGE;
        fragmentInfoArray = new FragmentInfo[itemCount];
        currentPosition = 0;
    }

    static final class FragmentInfo {
        private String tag;

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

    }

    private CarouselItemLayout current = null;
    private CarouselItemLayout next = null;

    /**
     * A page with no recorded entry or no built view makes this throw a NullPointerException,
     * which onPageScrolled catches and prints.
     */
    private CarouselItemLayout getRootView(int position) {
        return (CarouselItemLayout) getFragment(position).getView()
                .findViewById(R.id.root);
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    /**
     * A NullPointerException or an IndexOutOfBoundsException falls back to a locator tagged GROUP
     * with id -1.
     */
    public ItemLocator getCurrentLocator() {
        try {
            return listItems.get(currentPosition).getLocator();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            return new ItemLocator(Item.Tag.GROUP, -1L);
        }
    }

    public Fragment getFragment(int pageId) {
        return fragmentManager
                .findFragmentByTag(fragmentInfoArray[pageId].tag);
    }

    @Override
    public Fragment getItem(int position) {
        int realPosition;
        // The new entry's tag stays null until instantiateItem records the one the fragment
        // manager assigned.
        fragmentInfoArray[position] = new FragmentInfo();
        if (position == firstPage) {
            scale = BIG_SCALE;
        } else {
            scale = SMALL_SCALE;
        }

        // Page 252 of a five-item carousel maps to item 252 % 5 = 2.
        realPosition = position % pages;

        return CarouselItemFragment.newInstance(context, scale, listItems.get(
                realPosition).getLocator());

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super.instantiateItem returns an existing fragment or one built by getItem; the tag is
        // stored in either case.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentInfoArray[position] = new FragmentInfo();
        fragmentInfoArray[position].setTag(fragment.getTag());
        return fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

        if ((positionOffset >= 0f) && (positionOffset <= 1f)) {

            try {
                current = getRootView(position);
                // With both scale constants at 1, DIFF_SCALE and ratio are 0, so the current and
                // next pages both stay at scale 1.
                float ratio = positionOffset * DIFF_SCALE;
                current.setScaleBoth(BIG_SCALE - ratio);

                // The last page has no following page to scale.
                if (position < getCount() - 1) {
                    next = getRootView(position + 1);
                    next.setScaleBoth(SMALL_SCALE + ratio);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onPageSelected(int position) {
        // Converts the page number into a list index, e.g. page 252 becomes 2 with five items.
        currentPosition = position % pages;
        if (current != null) {
            current.invalidate();
        }

        if (next != null) {
            next.invalidate();
        }

        // Signals a swipe with false, unlike the true a page tap sends.
        eventManager.post(new CarouselItemChangeEvent(false));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
