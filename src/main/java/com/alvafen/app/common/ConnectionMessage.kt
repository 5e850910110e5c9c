/*
 * A banner view that briefly shows a message and icon about the current connection (BLE, node or
 * rab) or a scene turning on or off. showConnectionType picks the connection route. Each show
 * method fills messageView and messageImage, then calls showMessage, whose animation makes the
 * view visible at start and hides it at end. Connection banners start only while the view is GONE,
 * so a banner already on screen is not restarted; scene messages skip that check.
 * AndroidAnnotations injects the views and runs @UiThread methods on the main thread.
 */
package com.alvafen.app.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.ble.Bridge.BLEBridge
import com.alvafen.event.EventManager
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.connection_message)
open class ConnectionMessage: LinearLayout
{
    @ViewById(R.id.messageView)
    protected lateinit var messageView : TextView

    @ViewById(R.id.messageImage)
    protected lateinit var messageImage : ImageView

    // Length of the animation in milliseconds, which is how long a banner stays visible; 3000
    // gives 3 seconds.
    var animationDuration = 3000

    val eventManager = EventManager()

    constructor(context: Context) : super(context) {
        // Starting hidden lets the GONE checks below allow the first message through.
        this.visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        this.visibility = View.GONE
    }

    fun showConnectionType(isConnected: Boolean, logicType: BLEBridge.LogicType)
    {
        if (isConnected)
            showConnectionViaBle(logicType)
        else
            showConnectionViaRab()
    }

    @UiThread
    protected open fun showConnectionViaBle(logicType : BLEBridge.LogicType)
    {
        // A SAFE logic type never shows a banner, and a banner already showing is left alone.
        if(visibility == View.GONE && BLEBridge.LogicType.SAFE != logicType)
        {
            messageView.setText(R.string.connected_via_ble)
            messageImage.setImageResource(R.drawable.ic_bluetooth_connection)

            // NODE replaces the text set above but keeps the Bluetooth icon.
            if(BLEBridge.LogicType.NODE == logicType)
                messageView.setText(R.string.connected_via_node)

            showMessage()
        }
    }

    @UiThread
    protected open fun showConnectionViaRab()
    {
        // Text and icon change even while a banner is visible, so a running banner switches to the
        // rab message without restarting.
        messageView.setText(R.string.connected_via_rab)
        messageImage.setImageResource(R.drawable.ic_rab_connection)

        if(visibility == View.GONE){
            showMessage()
        }
    }

    @UiThread
    protected open fun showMessage()
    {
        // The animation serves as the display timer: VISIBLE in onAnimationStart, GONE in
        // onAnimationEnd.
        animate()
            .translationY(0f)
            .setDuration(animationDuration.toLong())
            .setListener(object : AnimatorListenerAdapter()
            {
                override fun onAnimationStart(animation: Animator)
                {
                    super.onAnimationStart(animation)
                    visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animator: Animator)
                {
                    visibility = View.GONE
                }
            })
    }

    @UiThread
    open fun showSceneAction(isSceneOn : Boolean)
    {
        messageView.setText(if(isSceneOn) R.string.scene_is_on else R.string.scene_is_off)
        // Scene messages show no icon.
        messageImage.setImageDrawable(null)
        showMessage()
    }
}
