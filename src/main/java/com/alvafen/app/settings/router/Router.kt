/*
 * Maps a settings screen feature and the chosen item to the next screen, starting activities or
 * member flows from the injected context. Group features open the group itself or a members
 * chooser. Scene features branch on the item's tag and sceneable flag. Schedules, countdown and
 * transitions start their own activities, and the last two carry the item's locator.
 * HALO_VIEW_APP_SUPPORT and any feature not listed do nothing.
 */
package com.alvafen.app.settings.router

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.AviOnApplication
import com.alvafen.app.countdown.CountdownActivity_
import com.alvafen.app.device.details.TransitionsDetailActivity_
import com.alvafen.app.device.schedule.ScheduleListActivity_
import com.alvafen.app.group.MembersActivity
import com.alvafen.app.session.MembersRunner
import com.alvafen.app.session.MembersRunner_
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.domain.Item
import com.alvafen.domain.OperableItem
import com.alvafen.util.OperableItemHelper
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext

@EBean
open class Router {
    @Bean
    lateinit var membersRunner: MembersRunner

    @RootContext
    lateinit var context: Context


    fun startOperableItemFunctionFor(type: SettingsViewModel.ScreenFeatures, item: OperableItem)
    {
        // Both group features take the same path. A GROUP-tagged item is opened with the members
        // result code, and any other item opens the members chooser in GROUP mode.
        if (type == SettingsViewModel.ScreenFeatures.GROUPS || type == SettingsViewModel.ScreenFeatures.GROUPS_MEMBERS) {
            if (item.typeTag.equals(Item.Tag.GROUP))
                membersRunner.startGroup(item, AuthorizedAviOnActivity.MEMBERS_RESULT_CODE)
            else
                membersRunner.startMembersChooser(item, MembersActivity.MembersType.GROUP)
        } else if (type == SettingsViewModel.ScreenFeatures.SCENES)
        {
            if (Item.Tag.SCENE.equals(item.typeTag))
            {
                MembersRunner_.getInstance_(context).startScene(item)
            } else if(Item.Tag.DEVICE.equals(item.typeTag))
            {
                // A device that is not sceneable goes to the scenes helper. This cast needs the
                // root context to be an AppCompatActivity, or it throws ClassCastException.
                if (!item.isSceneable)
                {
                    OperableItemHelper.startScenes(context, (context as AppCompatActivity).supportFragmentManager, item)
                }
                else
                {
                    // The listener is empty, so nothing extra happens when the members screen
                    // starts. The chooser runs in SCENE mode.
                    MembersRunner_.getInstance_(context)
                        .startMembersChooser(item,object : MembersRunner.MembersListener{
                            override fun onMembersStarted() { }
                        },MembersActivity.MembersType.SCENE)
                }
            } else{
                // Items tagged neither SCENE nor DEVICE take the same chooser path as sceneable
                // devices.
                MembersRunner_.getInstance_(context)
                    .startMembersChooser(item,object : MembersRunner.MembersListener{
                        override fun onMembersStarted() { }
                    },MembersActivity.MembersType.SCENE)

            }
        } else if (type == SettingsViewModel.ScreenFeatures.SCHEDULES)
        {
            // The schedule list is started without the item.
            ScheduleListActivity_.intent(context).start()
        } else if (type == SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT)
        {
        }else if(type == SettingsViewModel.ScreenFeatures.COUNTDOWN){
            // The countdown screen receives only the item's locator, not the item.
            CountdownActivity_.intent(context).itemLocator(item.locator).start()
        }else if(type== SettingsViewModel.ScreenFeatures.SCENE_MEMBER){

            // Same branching as SCENES, except that the fragment manager comes from the
            // application's current activity instead of from casting the context.
            if (Item.Tag.SCENE  == item.typeTag)
            {
                MembersRunner_.getInstance_(context).startScene(item)
            } else if(Item.Tag.DEVICE == item.typeTag)
            {
                if (!item.isSceneable)
                {
                    val currentActivity: FragmentActivity = AviOnApplication.getInstance().currentActivity
                    OperableItemHelper.startScenes(context, currentActivity.supportFragmentManager, item)
                }
                else
                {
                    MembersRunner_.getInstance_(context)
                        .startMembersChooser(item,object : MembersRunner.MembersListener{
                            override fun onMembersStarted() { }
                        },MembersActivity.MembersType.SCENE)
                }
            } else{
                MembersRunner_.getInstance_(context)
                    .startMembersChooser(item,object : MembersRunner.MembersListener{
                        override fun onMembersStarted() { }
                    },MembersActivity.MembersType.SCENE)

            }
        }
        else if (type == SettingsViewModel.ScreenFeatures.SCENE_TRANSITION){
            // Like COUNTDOWN, the transitions screen gets only the locator.
            TransitionsDetailActivity_.intent(context).locator(item.locator).start()
        }
    }

}
