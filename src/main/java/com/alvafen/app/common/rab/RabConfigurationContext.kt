/*
 * Wizard callbacks that signal Wi-Fi configuration has started and pass an updated list of Wi-Fi
 * names.
 */
package com.alvafen.app.common.rab

import com.alvafen.app.common.WizardActivityContext

interface RabConfigurationContext : WizardActivityContext {

    fun configuringWifi()

    fun wifiListUpdated(wifiList: List<String>)
}
