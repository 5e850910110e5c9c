/*
 * Full-screen dialog fragment that pages through help images chosen by its helpType argument.
 * afterViews fills the HelpAdapter with one to three drawables for each listed type, attaches it
 * to the pager and links an underline indicator that reports page changes back to this class. The
 * finish button dismisses the dialog, and the support button opens the support web page through an
 * ACTION_VIEW intent. onCreateDialog supplies a cancellable, title-less, full-screen Dialog and
 * keeps the fragment across configuration changes.
 */
package com.alvafen.app.help;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.alvafen.R;
import com.alvafen.util.ScreenUtils;
import com.github.jrejaud.viewpagerindicator2.UnderlinePageIndicator;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.activity_help)
public class HelpDialog extends DialogFragment implements ViewPager.OnPageChangeListener {
    /**
     * Each constant selects its step images in afterViews; a constant with no case there falls to
     * default and leaves the pager empty.
     */
    public enum HelpType {
        FAVORITES_LIST,
        DEVICE_LIST,
        DEVICE_SETTINGS_HUECCT,
        CLAIMING,
        GROUP_LIST,
        GROUP_SETTINGS,
        SCENE_LIST,
        CONTROLLERS_LIST,
        SCHEDULE_LIST,
        SCHEDULE_APPLY,
        SCHEDULE_SETTINGS
    }

    @ViewById
    protected ViewPager pager;

    @ViewById
    protected ImageView finishButton;

    @ViewById
    protected UnderlinePageIndicator indicator;

    @ViewById(R.id.support_button)
    protected Button supportButton;

    @FragmentArg
    protected HelpType helpType;

    @Bean
    protected HelpAdapter helpAdapter;

    @AfterViews
    protected void afterViews() {
        // The getCount check stops steps from being added a second time when afterViews runs again
        // on the same adapter, for example after the view is rebuilt while the fragment instance
        // is retained.
        if (helpType != null && helpAdapter.getCount() == 0) {
            switch (helpType) {
                case FAVORITES_LIST:
                    helpAdapter.addStep(R.drawable.favorites_list_help_1);
                    break;
                case DEVICE_LIST:
                    helpAdapter.addStep(R.drawable.device_list_help_1);
                    break;
                case DEVICE_SETTINGS_HUECCT:
                    helpAdapter.addStep(R.drawable.lumenetix_help_1);
                    helpAdapter.addStep(R.drawable.lumenetix_help_2);
                    // The third DEVICE_SETTINGS_HUECCT page is added only when ScreenUtils does
                    // not report the screen as bigger than 600.
                    WindowManager wm = getActivity().getWindowManager();
                    boolean isTabletView = ScreenUtils.screenSizeBiggerThan(wm, 600);
                    if(!isTabletView) {
                        helpAdapter.addStep(R.drawable.lumenetix_help_3);
                    }
                    break;
                case CLAIMING:
                    helpAdapter.addStep(R.drawable.claiming_help_1);
                    helpAdapter.addStep(R.drawable.claiming_help_2);
                    break;
                case GROUP_LIST:
                    helpAdapter.addStep(R.drawable.group_list_help_1);
                    break;
                case GROUP_SETTINGS:
                    helpAdapter.addStep(R.drawable.group_detail_help_1);
                    break;
                case SCENE_LIST:
                    helpAdapter.addStep(R.drawable.scene_list_help_1);
                    break;
                case CONTROLLERS_LIST:
                    helpAdapter.addStep(R.drawable.controllers_list_help_1);
                    break;
                case SCHEDULE_LIST:
                    helpAdapter.addStep(R.drawable.schedule_list_help);
                    break;
                case SCHEDULE_APPLY:
                    helpAdapter.addStep(R.drawable.schedule_apply_help_1);
                    helpAdapter.addStep(R.drawable.schedule_apply_help_2);
                    break;
                case SCHEDULE_SETTINGS:
                    helpAdapter.addStep(R.drawable.schedule_settings_help);
                    helpAdapter.addStep(R.drawable.schedule_settings_help_2);
                    break;
                default:
                    break;
            }
        }
        // Reached even when helpType is null or no steps were added, in which case the pager shows
        // no pages.
        this.pager.setAdapter(helpAdapter);
        this.indicator.setFades(false);
        this.indicator.setOnPageChangeListener(this);
        this.indicator.setViewPager(this.pager);
        // The click builds an ACTION_VIEW intent for the support page and starts whichever
        // activity handles it.
        supportButton.setOnClickListener(view -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/"));
            startActivity(browserIntent);
        });
    }

    @Click(R.id.finishButton)
    protected void clickFinishButton() {
        dismiss();
    }

    @AfterInject
    protected void afterInject() {

    }

    /**
     * Because the instance is retained, helpAdapter and the steps already in it survive rotation
     * along with this fragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the content
        final Dialog dialog = new Dialog(getActivity(), com.alvafen.R.style.FullScreenDialogTheme);

        // hide the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // make it dismissable
        dialog.setCancelable(true);

        // keep the same dialog for rotation
        this.setRetainInstance(true);

        // hide the status bar
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // return the built dialog
        return dialog;
    }

    /**
     * Required by ViewPager.OnPageChangeListener; scroll progress and scroll-state callbacks are
     * ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Do nothing so far...
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
