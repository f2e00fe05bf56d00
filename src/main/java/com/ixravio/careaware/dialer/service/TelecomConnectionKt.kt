/*
 * Module-internal log tag equal to the simple name of TelecomConnection.
 */
@file:JvmName("TelecomConnectionKt")

package com.ixravio.careaware.dialer.service

internal val TAG: String = TelecomConnection::class.java.simpleName
