package com.alvafen.app.settings.activity

import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.Toast
import com.alvafen.R
import com.alvafen.app.common.CompleteDimming
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.app.settings.SensorStatusComponent
import com.alvafen.app.settings.common.CandlelightComponent
import com.alvafen.app.settings.common.OperableItemMenuButton
import com.alvafen.app.settings.common.SpeakerSettingsComponent
import com.alvafen.app.settings.common.TrimSectionComponent
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.event.Subscriber
import com.alvafen.util.CustomSeekBar
import com.alvafen.util.HaloUtils
import com.alvafen.util.showHaloDownloadDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity

/**
 * Settings screen for an operable item. It builds one component per available feature and wires
 * each component to its observable in the view model.
 */
@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface,
    DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

	@JvmField var sensorComponent: SensorStatusComponent? = null
	private lateinit var speakerSettingsView: SpeakerSettingsComponent
	
	@Bean
	lateinit var viewModel: SettingsViewModel

	// Max values
	private val SATURATION_VAL_MAX: Int
	private val DIMMING_VAL_MAX: Int
	private val HUE_VAL_MAX: Int
	
	/**
	 * Create a specific view for each feature available
	 *
	 * @param feature Screen feature to create
	 *
	 * @return View, or null when the feature has no view
	 */
	private fun createElement(feature: SettingsViewModel.ScreenFeatures): View? {
		// Builds one view per screen feature, registering its observers as a side effect. Features
		// without a branch return null.
		return when (feature) {

			SettingsViewModel.ScreenFeatures.DIM -> {
				observeDimming()
				CompleteDimming(this,
								CustomSeekBar.DIM_MODE.MODE_DIM,
								permissionsManager.isControlAvailable(viewModel.item)).setMode(DIMMING_VAL_MAX, 0).observe(viewModel.dimmingObservable).build()
			}

			SettingsViewModel.ScreenFeatures.CANDLELIGHT -> {
				observeCandlelight()
				CandlelightComponent(this).observe(viewModel.candlelightObservable)
			}

			SettingsViewModel.ScreenFeatures.TRIM -> {
				observeTrim()
				TrimSectionComponent(this).build(viewModel.item).also {
					it.observe(viewModel.trimObservable)
					// Any emission opens the trim configuration; the emitted value is ignored.
					it.menuAction.observe(this) { goToTrimConfig() }
				}
			}

			SettingsViewModel.ScreenFeatures.CCT -> {
				observeCCT()

				// Only items whose descriptor reports 2-channel CCT get MODE_CCT_2_CH; items
				// without a hardware descriptor always fall back to MODE_CCT.
				val dimMode = if (viewModel.item.isHardwareDescriptorable()) {
					if ((viewModel.item as HardwareDescriptorable).hardwareDescriptor.has2ChannelCCT()) {
						CustomSeekBar.DIM_MODE.MODE_CCT_2_CH
					} else {
						CustomSeekBar.DIM_MODE.MODE_CCT
					}
				} else {
					CustomSeekBar.DIM_MODE.MODE_CCT
				}

				// The CCT range runs from the item's whiteMin to whiteMax, while the other sliders
				// here always start at 0.
				CompleteDimming(this, dimMode,
								permissionsManager.isControlAvailable(viewModel.item)).setMode(viewModel.whiteMax, viewModel.whiteMin).observe(viewModel.cctObservable).observeColorMode(
					viewModel.currentColorModeObservable).build()
			}

			SettingsViewModel.ScreenFeatures.R -> {
				observeRValue()
				// The R, G and B sliders also follow the current color mode; the W slider (below)
				// does not.
				CompleteDimming(this, CustomSeekBar.DIM_MODE.MODE_R_VALUE, permissionsManager.isControlAvailable(
					viewModel.item)).setMode(DIMMING_VAL_MAX, 0).observe(viewModel.rValueObservableItem).observeColorMode(viewModel.currentColorModeObservable).build()
			}

			SettingsViewModel.ScreenFeatures.G -> {
				observeGValue()
				CompleteDimming(this, CustomSeekBar.DIM_MODE.MODE_G_VALUE, permissionsManager.isControlAvailable(
					viewModel.item)).setMode(DIMMING_VAL_MAX, 0).observe(viewModel.gValueObservableItem).observeColorMode(viewModel.currentColorModeObservable).build()
			}

			SettingsViewModel.ScreenFeatures.B -> {
				observeBValue()
				CompleteDimming(this, CustomSeekBar.DIM_MODE.MODE_B_VALUE, permissionsManager.isControlAvailable(
					viewModel.item)).setMode(DIMMING_VAL_MAX, 0).observe(viewModel.bValueObservableItem).observeColorMode(viewModel.currentColorModeObservable).build()
			}

			SettingsViewModel.ScreenFeatures.W -> {
				observeWValue()
				CompleteDimming(this, CustomSeekBar.DIM_MODE.MODE_W_VALUE, permissionsManager.isControlAvailable(
					viewModel.item)).setMode(DIMMING_VAL_MAX, 0).observe(viewModel.wValueObservableItem).build()
			}

			SettingsViewModel.ScreenFeatures.SATURATION -> {
				observeSaturation()
				CompleteDimming(this,
								CustomSeekBar.DIM_MODE.MODE_SATURATION,
								permissionsManager.isControlAvailable(viewModel.item)).setMode(SATURATION_VAL_MAX, 0).observe(viewModel.saturationObservable).build()
			}

			SettingsViewModel.ScreenFeatures.HUE -> {
				observeHue()
				CompleteDimming(this,
								CustomSeekBar.DIM_MODE.MODE_HUE,
								permissionsManager.isControlAvailable(viewModel.item)).setMode(HUE_VAL_MAX, 0).observe(viewModel.hueObservable).build()
			}

			SettingsViewModel.ScreenFeatures.GROUPS -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.GROUPS).also {
					// A null emission from menuAction throws NullPointerException here; the same
					// holds for every menu button below.
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.GROUPS_MEMBERS -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.GROUPS_MEMBERS).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.SCENES -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.SCENES).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.SCHEDULES -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.SCHEDULES).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.COUNTDOWN -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.COUNTDOWN).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.SCENE_MEMBER -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.SCENE_MEMBER).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.SCENE_TRANSITION -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.SCENE_TRANSITION).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT, viewModel.haloAppName).also { menuButton ->
					menuButton.menuAction.observe(this) {
						val haloPackageName = HaloUtils.getHaloPackageName(viewModel.item)
						// With no Halo package name for the item, the tap does nothing.
						if (haloPackageName != null) {
							if (HaloUtils.hasHaloApp(haloPackageName, packageManager)) {
								// Any failure while launching is recorded to Crashlytics and shown
								// as a short toast instead of escaping the observer.
								try {
									startActivity(packageManager.getLaunchIntentForPackage(
											haloPackageName))
								} catch (e: Exception) {
									// The label and the original message are joined with no
									// separator, e.g. "error_starting_halo_app" + "boom" gives
									// "error_starting_haloapp" followed directly by "boom".
									FirebaseCrashlytics.getInstance().recordException(
											InterruptedException("error_starting_halo_app" + e.message))

									Toast.makeText(this,
												   this.getString(R.string.halo_view_error_open_message),
												   Toast.LENGTH_SHORT).show()
								}
							} else {
								val utils = HardwareDescriptorUtils()
								// Assumes the item is HardwareDescriptorable; otherwise this cast
								// throws ClassCastException.
								utils.init(viewModel.item as HardwareDescriptorable)
								utils.product?.externalLink?.let { externalLink ->
									showHaloDownloadDialog(haloPackageName,
														   externalLink.name)
									// This skips the crash report and toast below, which run only
									// when there is no product or no external link.
									return@observe
								}

								FirebaseCrashlytics.getInstance().recordException(
										InterruptedException("external_link_error"))

								Toast.makeText(this,
											   this.getString(R.string.halo_view_error_open_message),
											   Toast.LENGTH_SHORT).show()
							}
						}
					}
				}
			}

			SettingsViewModel.ScreenFeatures.SPEAKER -> {
				// speakerSettingsView is lateinit, so it is assigned here before observeSpeaker()
				// runs; reading it before any SPEAKER feature has been created throws
				// UninitializedPropertyAccessException.
				speakerSettingsView = SpeakerSettingsComponent(this).observe(viewModel.speakerObservableItem)
				speakerSettingsView.setCallback(SpeakerSettingsCallback())
				observeSpeaker()
				speakerSettingsView
			}

			SettingsViewModel.ScreenFeatures.CONNECTED_HARDWARE -> {
				Log.d(TAG, "createElement: ${viewModel.item.aviId}")
				sensorComponent = SensorStatusComponent(this).observe(viewModel.sensorStatusDataItem)
				// A non-null local copy, taken right after assignment, lets this branch return a
				// View while the field itself stays nullable and mutable.
				val component = sensorComponent!!

				// Mesh state is read once, when the view is created.
				sensorComponent?.setMeshActive(bleService.isMeshActive)

				observeSensor()

				sensorComponent?.setThirdPartyToggleListener(ThirdPartyToggleListener())

				component
			}

			else -> null
		}
	}

	/**
	 * Any feature not listed maps to COLOR, the same mode as COLOR itself.
	 */
	private fun featureToColorMode(feature: SettingsViewModel.ScreenFeatures): CompletePresetsView.COLOR_MODE {
		return when (feature) {
			SettingsViewModel.ScreenFeatures.CCT   -> CompletePresetsView.COLOR_MODE.WHITE
			SettingsViewModel.ScreenFeatures.COLOR -> CompletePresetsView.COLOR_MODE.COLOR
			SettingsViewModel.ScreenFeatures.HUE   -> CompletePresetsView.COLOR_MODE.HUE
			SettingsViewModel.ScreenFeatures.HSLCCT -> CompletePresetsView.COLOR_MODE.HSLCCT
			SettingsViewModel.ScreenFeatures.RGB   -> CompletePresetsView.COLOR_MODE.RGB
			SettingsViewModel.ScreenFeatures.RGBW  -> CompletePresetsView.COLOR_MODE.RGBW
			else                                   -> CompletePresetsView.COLOR_MODE.COLOR
		}
	}

	companion object {

		private val TAG = OperableItemSettingsActivity::class.java.simpleName

	}
}
