/*
 * Shows a slide-in banner that presents one of many fixed status, error and progress messages,
 * each with its own mix of title, icon, body text, spinner and buttons. Each show method fills the
 * inflated child views, often sets the view's alpha, and then calls showMessage, which animates
 * the view back to its resting position and makes it visible as the animation starts. dismiss is
 * bound to the dismiss button and is also called by retry; it slides the view down by its own
 * height and sets it GONE once that animation ends, and isBeingShown reads that visibility. The
 * animationStartDelay field is shared state: show methods write it after starting the show
 * animation, so it only sets the delay of the next dismiss. Most show methods first force the view
 * to GONE and replace whatever was on screen, while a few do nothing unless the view is already
 * GONE.
 */
package com.alvafen.app.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.alvafen.R
import com.alvafen.bus.UserMessageRetryEvent
import com.alvafen.domain.schedule.Schedule
import com.alvafen.event.EventManager
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.user_message_layout)
public open class UserMessage : LinearLayout {

  /**
   * Each UserMessage builds its own EventManager instance, and retry posts its event through it.
   */
  val eventManager: EventManager = EventManager()

  /**
   * These are child views of the inflated layout. Each show method sets only the views it uses,
   * and any view a method leaves alone keeps the state from the previous call.
   */
  @ViewById(R.id.titleLayout)
  protected lateinit var titleLayout: View
  @ViewById(R.id.titleImage)
  protected lateinit var titleImage: ImageView
  @ViewById(R.id.titleView)
  protected lateinit var titleView: TextView
  @ViewById(R.id.messageView)
  protected lateinit var messageView: TextView
  @ViewById(R.id.messageImage)
  protected lateinit var messageImage: ImageView
  @ViewById(R.id.actionButton)
  protected lateinit var actionButton: TextView
  @ViewById(R.id.progress)
  protected lateinit var progress: ProgressBar
  @ViewById(R.id.dismissButton)
  protected lateinit var dismissButton: TextView
  @ViewById(R.id.retryButton)
  protected lateinit var retryButton: TextView

  /**
   * Length in milliseconds of both the show slide and the dismiss slide.
   */
  protected var animationDuration = 300
  /**
   * Delay in milliseconds before the next dismiss animation starts. showMessage always passes 0 as
   * its own start delay, so this value never delays a show. showReadingValuesSpinner sets it to
   * 2000, and every other method that writes it sets it to 0.
   */
  protected var animationStartDelay = 0

  /**
   * This constructor does not change visibility, so the view starts with the LinearLayout default
   * of VISIBLE, unlike the two constructors below.
   */
  constructor(context: Context) : super(context)
  /**
   * Inflation from layout XML uses this constructor. Starting as GONE keeps the banner hidden
   * until a show method animates it in.
   */
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    visibility = View.GONE
  }
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    visibility = View.GONE
  }

  /**
   * Animates translationY back to 0 with no start delay and sets VISIBLE when the animation
   * begins, so a caller that first set GONE sees the view appear and then settle into place. For
   * example, after a dismiss on a 200 px tall view, translationY is 200, and this call slides it
   * from 200 to 0 over 300 ms.
   */
  private fun showMessage() {
    animate().translationY(0f).setStartDelay(0).setDuration(animationDuration.toLong()).setListener(object : AnimatorListenerAdapter() {
      override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
        visibility = View.VISIBLE
      }
    })
  }

  /**
   * Runs when the dismiss button is clicked. Waits animationStartDelay ms, slides the view down by
   * its current height, and sets it GONE only when that animation ends, so isBeingShown stays true
   * until then. For example, right after showReadingValuesSpinner the delay is 2000, so the view
   * is GONE about 2300 ms after this call.
   */
  @Click(R.id.dismissButton)
  @UiThread
  open fun dismiss() {
    animate().translationY(height.toFloat()).setStartDelay(animationStartDelay.toLong()).setDuration(animationDuration.toLong()).setListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        visibility = View.GONE
      }
    })
  }

  /**
   * Returns true from the moment a show animation starts until a dismiss animation ends. INVISIBLE
   * and GONE both count as not shown.
   */
  fun isBeingShown(): Boolean {
    return visibility == View.VISIBLE
  }

  /**
   * Runs when the retry button is clicked, and showSafeModeDetail is the only method here that
   * makes that button visible. It starts the dismiss animation and posts UserMessageRetryEvent at
   * once, without waiting for the animation to end.
   */
  @Click(R.id.retryButton)
  fun retry(){
    dismiss()
    eventManager.post(UserMessageRetryEvent())
  }

  @UiThread
  open fun showAddBackTheDevice(addDeviceListener: OnClickListener) {
    // Forcing GONE first means the VISIBLE set in showMessage's onAnimationStart is what reveals
    // the new content, even when another message was already on screen.
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.add_back_the_device_to_continue)
    messageView.text = context.getString(R.string.you_need_to_add_back)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.VISIBLE
    actionButton.text = context.getString(R.string.add_device)
    // Replaces any listener an earlier method left on actionButton. Methods that hide actionButton
    // leave the old listener in place on the hidden button.
    actionButton.setOnClickListener(addDeviceListener)
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    // Methods that do not set alpha keep whatever value an earlier call left.
    this.alpha = 0.9f
    showMessage()
    // Written after showMessage so that it only affects the next dismiss, and it clears any 2000
    // ms delay left by showReadingValuesSpinner.
    animationStartDelay = 0
  }

  @UiThread
  open fun showBluetoothPairing() {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.grouping_speakers)
    messageView.text = context.getString(R.string.speaker_ready_to_group_text)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showBluetoothPairingThroughRAB() {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.grouping_speakers)
    messageView.text = context.getString(R.string.speaker_ready_to_group_through_rab_text)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showCannotReadSpeakerStatus() {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.cannot_read_speaker_status_title)
    messageView.text = context.getString(R.string.cannot_read_speaker_status_text)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showCouldNotConnectToDevice(retryListener: OnClickListener) {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.could_not_connect_to_device)
    messageView.text = context.getString(R.string.retry_search_for_device_mac)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.text = context.getString(R.string.retry)
    actionButton.visibility = View.VISIBLE
    actionButton.setOnClickListener(retryListener)
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showDeviceReset(addDevicesListener: OnClickListener) {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.operation_completed)
    messageView.text = context.getString(R.string.devices_reset_please_add_them_again)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.VISIBLE
    actionButton.text = context.getString(R.string.add_device)
    actionButton.setOnClickListener(addDevicesListener)
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showDeviceRestored(names: String) {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.operation_completed)
    val restoredMessage = context.getString(R.string.device_restored)
    var message: CharSequence = String.format(restoredMessage, names)
    val spannableMessage = SpannableStringBuilder(message)
    // indexOf returns the first place names occurs in the formatted text, and the bold span starts
    // one character before that and ends one character after it. For example, with names Lamp
    // found at index 10, valueSize is 4 and the span runs from 9 up to, but not including, 15.
    // This means names needs at least one character on each side inside the text.
    val start = spannableMessage.indexOf(names)
    val valueSize = names.length
    // Bold the names together with the character on each side of them
    spannableMessage.setSpan(StyleSpan(Typeface.BOLD), start - 1, start + valueSize + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    message = spannableMessage
    messageView.text = message
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showDeviceScannedAndNoIssuesFound() {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.no_issues_found)
    messageView.text = context.getString(R.string.device_scanned_and_no_issues_found)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_check_bg_main)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showDevicesResetAndRestored(names: String, addDevicesListener: OnClickListener) {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.operation_completed)
    val deviceResetAndRestored = context.getString(R.string.devices_reset_and_restored)
    var message: CharSequence = String.format(deviceResetAndRestored, names)
    val spannableMessage = SpannableStringBuilder(message)
    val start = spannableMessage.indexOf(names)
    val valueSize = names.length
    spannableMessage.setSpan(StyleSpan(Typeface.BOLD), start - 1, start + valueSize + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    message = spannableMessage
    messageView.text = message
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.VISIBLE
    actionButton.text = context.getString(R.string.add_device)
    actionButton.setOnClickListener(addDevicesListener)
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showFoundControllers(count: Int) {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.scan_complete)
    // A count of 1 uses the singular string. Any other count fills the plural string's argument: 0
    // passes the literal word No, and other values pass their digits, so 3 becomes "3" and -1
    // becomes "-1".
    if (count == 1) {
      messageView.text = context.getString(R.string.scan_controller_found)
    } else {
      messageView.text = context.getString(R.string.scan_controllers_found, if (count == 0) "No" else count.toString())
    }
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showLimitedSchedules(excessSchedules: List<Schedule>, isGroup: Boolean) {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.remove_schedules_to_continue_title)
    val message = SpannableStringBuilder(context.getString(if (isGroup) R.string.remove_schedules_to_continue_text_schedules else R.string.remove_schedules_to_continue_text_behaviors))
    // Only the non-group text gets a bold span, which covers 8 characters starting where the
    // phrase "Schedules screen" is first found.
    if (!isGroup) {
      val start = message.indexOf("Schedules screen")
      message.setSpan(StyleSpan(Typeface.BOLD), start, start + 8, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    // Each schedule adds a line made of a newline, a dash, its name, a slash and its time label,
    // with the name in bold. For example, a schedule named Wake gives "\n- Wake / " followed by
    // its label, and the span runs from index 3 to 7. schedule.name must be non-null because of
    // the !! on its length, and an empty list leaves only the explanation.
    for (schedule in excessSchedules) {
      val spannableInnerMessage = SpannableStringBuilder("\n" + "- " + schedule.name + " / " + schedule.getTimeLabel(resources, false))
      spannableInnerMessage.setSpan(StyleSpan(Typeface.BOLD), spannableInnerMessage.indexOf(schedule.name), spannableInnerMessage.indexOf(schedule.name) + schedule.name!!.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
      message.append(spannableInnerMessage)
    }
    messageView.text = message
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showNoDevicesFound(scanAgainListener: OnClickListener) {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.no_missing_devices_found)
    messageView.text = context.getString(R.string.no_devices_were_found_scan)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.text = context.getString(R.string.scan_again)
    actionButton.visibility = View.VISIBLE
    actionButton.setOnClickListener(scanAgainListener)
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  fun showOTAInfoInActivity() {
    if (visibility == View.GONE) {
      titleLayout.visibility = View.GONE
      messageView.setText(R.string.ota_info)
      dismissButton.setText(R.string.dismiss)
      titleImage.setImageResource(R.drawable.ic_safe_mode_connection)
      messageImage.setImageResource(R.drawable.attention)
      messageImage.visibility = View.VISIBLE
      this.alpha = 0.9f
      showMessage()
    }
  }

  @UiThread
  open fun showReachedPleaseWait() {
    visibility = View.GONE
    titleLayout.visibility = View.GONE
    titleImage.visibility = View.GONE
    messageView.text = context.getString(R.string.device_reached_please_wait)
    messageImage.visibility = View.GONE
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    progress.visibility = View.VISIBLE
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showReachingDevice() {
    visibility = View.GONE
    titleLayout.visibility = View.GONE
    titleImage.visibility = View.GONE
    messageView.text = context.getString(R.string.reaching_out_to_your_device)
    messageImage.visibility = View.GONE
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    progress.visibility = View.VISIBLE
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showReachingSpeaker() {
    visibility = View.GONE
    titleLayout.visibility = View.GONE
    titleImage.visibility = View.GONE
    messageView.text = context.getString(R.string.reaching_out_to_your_speaker)
    messageImage.visibility = View.GONE
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    progress.visibility = View.VISIBLE
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showReadingFailMessage(retryListener: OnClickListener) {
    titleLayout.visibility = View.GONE
    messageView.text = resources.getString(R.string.user_message_read_fail)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.text = context.getString(R.string.retry)
    actionButton.setOnClickListener(retryListener)
    actionButton.visibility = View.VISIBLE
    messageImage.visibility = View.VISIBLE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    messageImage.setImageResource(R.drawable.ic_safe_mode_connection)
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showReadingSensor() {
    visibility = View.GONE
    titleLayout.visibility = View.GONE
    messageView.text = context.getString(R.string.reaching_sensor)
    dismissButton.visibility = View.INVISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    messageImage.visibility = View.GONE
    progress.visibility = View.VISIBLE
    alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showReadingValuesSpinner() {
    titleLayout.visibility = View.GONE
    messageView.text = resources.getString(R.string.user_message_reading)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    messageImage.visibility = View.GONE
    progress.visibility = View.VISIBLE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_safe_mode_connection)
    showMessage()
    // This is the only 2000 ms value, so a dismiss called after this spinner waits two seconds
    // before sliding out, unless another show call resets the delay before dismiss is called.
    animationStartDelay = 2000
  }

  @UiThread
  open fun showRestoringPleaseWait() {
    visibility = View.GONE
    titleLayout.visibility = View.GONE
    titleImage.visibility = View.GONE
    messageView.text = context.getString(R.string.restoring_please_wait)
    messageImage.visibility = View.GONE
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    progress.visibility = View.VISIBLE
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showSafeModeDetail() {
    if (visibility == View.GONE) {
      titleLayout.visibility = View.VISIBLE
      titleView.text = resources.getString(R.string.safe_mode_connection_explanation_title)
      messageView.text = resources.getString(R.string.safe_mode_connection_explanation_detail)
      dismissButton.visibility = View.VISIBLE
      retryButton.visibility = View.VISIBLE
      actionButton.visibility = View.GONE
      messageImage.visibility = View.GONE
      progress.visibility = View.GONE
      titleImage.visibility = View.VISIBLE
      titleImage.setImageResource(R.drawable.ic_safe_mode_connection)
      this.alpha = 0.9f
      showMessage()
      animationStartDelay = 0
    }
  }

  @UiThread
  open fun showSafeModeUnavailable() {
    if (visibility == View.GONE) {
      titleLayout.visibility = View.VISIBLE
      titleView.text = resources.getString(R.string.safe_mode_action_unavailable_title)
      messageView.text = resources.getString(R.string.safe_mode_action_unavailable_detail)
      dismissButton.visibility = View.VISIBLE
      retryButton.visibility = View.GONE
      actionButton.visibility = View.GONE
      messageImage.visibility = View.GONE
      progress.visibility = View.GONE
      titleImage.visibility = View.VISIBLE
      titleImage.setImageResource(R.drawable.ic_safe_mode_connection)
      this.alpha = 0.9f
      showMessage()
      animationStartDelay = 0
    }
  }

  @UiThread
  open fun showScanningForControllers() {
    visibility = View.GONE
    titleLayout.visibility = View.GONE
    titleImage.visibility = View.GONE
    messageView.text = context.getString(R.string.scanning_controllers)
    messageImage.visibility = View.GONE
    dismissButton.visibility = View.GONE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    progress.visibility = View.VISIBLE
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showScanningForMissingDevices() {
    visibility = View.GONE
    titleLayout.visibility = View.GONE
    titleImage.visibility = View.GONE
    messageView.text = context.getString(R.string.scanning_for_missing_devices)
    messageImage.visibility = View.GONE
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    progress.visibility = View.VISIBLE
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  fun showScheduleApplyInfo() {
    if (visibility == View.GONE) {
      titleLayout.visibility = View.GONE
      messageView.setText(R.string.schedule_info)
      dismissButton.setText(R.string.dismiss)
      titleImage.setImageResource(R.drawable.ic_safe_mode_connection)
      messageImage.visibility = View.GONE
      this.alpha = 0.9f
      showMessage()
    }
  }

  @UiThread
  open fun showSensorOutOfReach(retryCallBack: View.OnClickListener) {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.sensor_out_of_reach_title)
    messageView.text = context.getString(R.string.sensor_out_of_reach_text)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.text = context.getString(R.string.retry)
    actionButton.setOnClickListener(retryCallBack)
    actionButton.visibility = View.VISIBLE
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showSpeakerOutOfReach() {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.speaker_out_of_reach_title)
    messageView.text = context.getString(R.string.speaker_out_of_reach_text)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    this.alpha = 0.9f
    showMessage()
    animationStartDelay = 0
  }

  @UiThread
  open fun showStandaloneSensorCannotSaveByRAB() {
    if (visibility == View.GONE) {
      titleLayout.visibility = View.VISIBLE
      titleView.text = context.getString(R.string.bluetooth_connection_required)
      messageView.text = context.getString(R.string.restore_bluetooth_connection_to_save)
      dismissButton.visibility = View.VISIBLE
      retryButton.visibility = View.GONE
      actionButton.visibility = View.GONE
      messageImage.visibility = View.GONE
      progress.visibility = View.GONE
      titleImage.visibility = View.VISIBLE
      titleImage.setImageResource(R.drawable.ic_alert_orange)
      showMessage()
      animationStartDelay = 0
    }
  }

  @UiThread
  open fun showUnsavedChanges() {
    visibility = View.GONE
    titleLayout.visibility = View.VISIBLE
    titleView.text = resources.getString(R.string.you_have_unsaved_changes)
    messageView.text = resources.getString(R.string.save_all_changes_configuring_your_device)
    dismissButton.visibility = View.VISIBLE
    retryButton.visibility = View.GONE
    actionButton.visibility = View.GONE
    messageImage.visibility = View.GONE
    progress.visibility = View.GONE
    titleImage.visibility = View.VISIBLE
    titleImage.setImageResource(R.drawable.ic_alert_orange)
    showMessage()
    animationStartDelay = 0
  }
}
