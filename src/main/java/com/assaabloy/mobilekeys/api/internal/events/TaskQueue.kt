/*
 * Gives LooperExecutor a second name; both mean the same class.
 */
package com.assaabloy.mobilekeys.api.internal.events

internal typealias TaskQueue = LooperExecutor
