/*
 * Pager adapter that shows a list of image resource ids, one page per id. Callers append ids with
 * addStep, and getCount and onBindViewHolder both read that same list. Each HelpViewHolder loads
 * its id through Glide into the image view of the item_tour layout.
 */
package com.alvafen.app.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.PagerViewHolder;
import com.alvafen.app.RecycledPagerAdapter;
import com.alvafen.util.ScreenUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean
public class HelpAdapter extends RecycledPagerAdapter<HelpAdapter.HelpViewHolder> {

    private LayoutInflater mLayoutInflater;

    private Context mContext;

    /**
     * Starts empty; a duplicate id is kept, so it gives one page per addStep call.
     */
    private List<Integer> steps = Lists.newArrayList();

    public HelpAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addStep(Integer imageResourceId) {
        steps.add(imageResourceId);
    }

    @Override
    public int getCount() {
        // The null guard makes an absent list count as zero pages.
        return steps == null ? 0 : steps.size();
    }

    public List<Integer> getData() {
        return this.steps;
    }

    @Override
    public void onBindViewHolder(HelpViewHolder viewHolder, int position) {
        viewHolder.show(steps.get(position));
    }

    @Override
    public HelpViewHolder onCreateViewHolder(ViewGroup parent) {
        // Fallback for when the constructor's system-service lookup returned no inflater; the
        // parent view's context supplies one instead.
        if (mLayoutInflater == null) {
            mLayoutInflater = LayoutInflater.from(parent.getContext());
        }
        final View view = mLayoutInflater.inflate(R.layout.item_tour, parent, false);
        return new HelpViewHolder(view, mContext);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Do nothing...
    }

    public static class HelpViewHolder extends PagerViewHolder {

        private Context mContext;

        private ImageView tourImage;

        public HelpViewHolder(View itemView, Context context) {
            super(itemView);
            mContext = context;
            tourImage = (ImageView) itemView.findViewById(R.id.tour_image);
        }

        public void show(Integer imageResourceId) {
            // Needs the application to have a current activity, and the screen size is checked
            // again on every bind. When ScreenUtils reports the screen as bigger than 600, the
            // image loads at 0.9 of the target size, otherwise at 0.7. DiskCacheStrategy.ALL keeps
            // both the source and the resized images on disk.
            WindowManager wm = AviOnApplication_.getInstance().getCurrentActivity().getWindowManager();
            boolean isTabletView = ScreenUtils.screenSizeBiggerThan(wm, 600);
            Glide.with(mContext).load(imageResourceId).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .sizeMultiplier(isTabletView ? 0.9f : 0.7f).into(tourImage);
        }
    }
}
