/*
 * Carries a PhoneCode whose setter is internal to this module.
 */
package com.alvafen.bus

import com.alvafen.domain.PhoneCode
import com.alvafen.event.Event

class PhoneCodeEvent(phoneCode: PhoneCode) : Event {
    var phoneCode: PhoneCode = phoneCode
        internal set
}
