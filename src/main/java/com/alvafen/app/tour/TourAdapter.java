/*
 * Pager adapter whose pages are drawable resource ids, each shown in an ImageView loaded through
 * Glide. Ids are appended with addStep, a holder is inflated per page from item_tour, and binding
 * a position loads the id at that index.
 */
package com.alvafen.app.tour;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.PagerViewHolder;
import com.alvafen.app.RecycledPagerAdapter;
import com.alvafen.util.ScreenUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean
public class TourAdapter extends RecycledPagerAdapter<TourAdapter.TourViewHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Drawable resource ids in page order. getData hands out this list itself, so changes made
     * through it change the pages.
     */
    private List<Integer> steps = Lists.newArrayList();

    public TourAdapter(Context mContext) {
        this.mContext = mContext;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addStep(Integer step) {
        steps.add(step);
    }

    @Override
    public void onBindViewHolder(TourViewHolder holder, int position) {
        holder.show(steps.get(position));
    }

    @Override
    public TourViewHolder onCreateViewHolder(ViewGroup container) {
        // Falls back to the container's context when the constructor's lookup produced no
        // inflater.
        if (mLayoutInflater == null) {
            mLayoutInflater = LayoutInflater.from(container.getContext());
        }
        // Inflated without attaching, so the container supplies only the layout parameters.
        View view = mLayoutInflater.inflate(R.layout.item_tour, container, false);
        return new TourViewHolder(view, mContext);
    }

    @Override
    public int getCount() {
        return steps == null ? 0 : steps.size();
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
    }

    public List<Integer> getData() {
        return steps;
    }

    public static class TourViewHolder extends PagerViewHolder {

        private Context mContext;

        private ImageView tourImage;

        public TourViewHolder(View view, Context context) {
            super(view);
            this.mContext = context;

            tourImage = (ImageView) view.findViewById(R.id.tour_image);
        }

        public void show(Integer step) {
            // Loads the resource id with all disk caching on. The requested size is scaled to 90
            // percent when the current activity's screen passes the 600 check, and to 80 percent
            // otherwise; for a 1000-pixel target that gives 900 or 800 pixels.
            RequestBuilder<Drawable> requestOptions = Glide.with(mContext).load(step)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .sizeMultiplier(ScreenUtils.screenSizeBiggerThan(
                    AviOnApplication_.getInstance().getCurrentActivity().getWindowManager(), 600) ? .9f : .8f
                );

            requestOptions.into(tourImage);
        }
    }
}
