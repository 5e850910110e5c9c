/*
 * Shows one carousel page. newInstance stores a scale and an item locator in the fragment
 * arguments, and onCreateView reads them back, sizes the page's root layout, finds the item in the
 * session's current location and binds it through a DeviceAssociateItemViewHolder. A tap on the
 * page posts a CarouselItemChangeEvent with true, while the pager adapters post false when a page
 * is selected.
 */
package com.alvafen.util.carousel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.device.list.DeviceAssociateItemViewHolder;
import com.alvafen.bus.CarouselItemChangeEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;

public class CarouselItemFragment extends Fragment {

    public static final String SCALE = "scale";
    public static final String LOCATOR = "locator";

    private EventManager eventManager = new EventManager();

    /**
     * Fragment.instantiate builds the fragment by class name with the bundle as its arguments, so
     * onCreateView can read both keys when the fragment was made here.
     */
    public static Fragment newInstance(Context context, float scale, ItemLocator locator) {

        Bundle b = new Bundle();
        b.putFloat(SCALE, scale);
        b.putSerializable(LOCATOR, locator);

        return Fragment.instantiate(context, CarouselItemFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no view is created.
        if (container == null) {
            return null;
        }

        final LinearLayout r = (LinearLayout) inflater.inflate(R.layout.carousel_fragment, container, false);
        ItemLocator itemlocator = (ItemLocator) getArguments().getSerializable(LOCATOR);
        CarouselItemLayout root = (CarouselItemLayout) r.findViewById(R.id.root);

        root.setScaleBoth(getArguments().getFloat(SCALE));
        root.setItemLocator(itemlocator);

        // The locator is resolved when the view is created, so a rebuilt view reflects the item as
        // it is in the current location at that moment.
        OperableItem item = AviOnSession_.getInstance_(AviOnApplication.getInstance()).getCurrentLocation()
                .findOperableItem(itemlocator);

        new DeviceAssociateItemViewHolder(r).bind(item, false);

        initOnClickListener(r);

        return r;
    }

    private void initOnClickListener(final LinearLayout r) {
        r.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                eventManager.post(new CarouselItemChangeEvent(true));

            }
        });
    }
}
