/*
 * Splits a SIP address into a number and a domain, or takes the two separately, and falls back to
 * the device's SIP domain from ConnectionUtils when no domain is given. It rebuilds the
 * number@domain form on demand.
 */
package com.ixravio.careaware.dialer.model

import com.ixravio.careaware.dialer.connection.ConnectionUtils
import com.ixravio.careaware.dialer.utils.KeypadUtils

class SipAddress {

    val number: String

    val domain: String?

    constructor(sipAddress: String) {
        number = KeypadUtils.extractNumberFromSipAddress(sipAddress)
        val extractedDomain = KeypadUtils.extractDomainFromNumber(sipAddress)
        domain = if (extractedDomain.isBlank()) ConnectionUtils.getDeviceSipDomain() else extractedDomain
    }

    constructor(number: String, domain: String? = null) {
        this.number = number
        this.domain =
            if (domain.isNullOrBlank()) ConnectionUtils.getDeviceSipDomain() else domain
    }

    val sipAddress: String
        get() {
            // A blank or null domain yields the bare number.
            return if (domain.isNullOrBlank()) number else "$number@$domain"
        }

    fun hasDomain(): Boolean = domain != null
}
