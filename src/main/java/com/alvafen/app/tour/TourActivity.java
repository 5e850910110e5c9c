/*
 * Runs a swipeable tour of twelve images with an underline indicator and a finish button. Images
 * are queued in the adapter before any view exists, then the pager and indicator are wired once
 * views are bound. Page changes relabel the button, and each pause records that a signed-in user
 * has seen the tour.
 */
package com.alvafen.app.tour;

import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.alvafen.R;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;
import com.github.jrejaud.viewpagerindicator2.UnderlinePageIndicator;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_tour)
public class TourActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    @ViewById
    protected TextView finishButton;

    @Bean
    protected TourAdapter tourAdapter;

    @ViewById
    protected UnderlinePageIndicator indicator;

    @ViewById
    protected ViewPager pager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated in this activity get its
        // custom font handling.
        super.attachBaseContext(new uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper(newBase));
    }

    @AfterInject
    protected void afterInject() {
        // Runs after injection and before views are bound. Page order follows these calls, so
        // tour1 is page 0 and tour12 is page 11.
        tourAdapter.addStep(R.drawable.tour1);
        tourAdapter.addStep(R.drawable.tour2);
        tourAdapter.addStep(R.drawable.tour3);
        tourAdapter.addStep(R.drawable.tour4);
        tourAdapter.addStep(R.drawable.tour5);
        tourAdapter.addStep(R.drawable.tour6);
        tourAdapter.addStep(R.drawable.tour7);
        tourAdapter.addStep(R.drawable.tour8);
        tourAdapter.addStep(R.drawable.tour9);
        tourAdapter.addStep(R.drawable.tour10);
        tourAdapter.addStep(R.drawable.tour11);
        tourAdapter.addStep(R.drawable.tour12);
    }

    @AfterViews
    protected void afterViews() {
        pager.setAdapter(tourAdapter);
        indicator.setFades(false);
        // The indicator takes over the pager's page-change callback, so this listener is
        // registered on the indicator rather than on the pager.
        indicator.setOnPageChangeListener(this);
        indicator.setViewPager(pager);
    }

    @Click(R.id.finishButton)
    protected void clickFinishButton() {
            finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // With 12 steps, only position 11 gives 11 + 1 == 12, so the last page shows done and
        // pages 0 to 10 show skip.
        boolean isLast = position + 1 == pager.getAdapter().getCount();
        int textId = isLast ? R.string.done : R.string.skip;
        finishButton.setText(textId);
    }

    @Override
    protected void onPause() {
        User.getInstance();
        // This runs on every pause, so backgrounding the tour also counts as seen. The save
        // happens only while the flag is still unset.
        if(User.isAuthenticated() && !User.getInstance().hasSeenTour()) {
            User.getInstance().markTourSeen();
            UserManager.saveCurrentUser();
        }
        super.onPause();
    }
}
