package com.assaabloy.mobilekeys.api.internal.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Holds the data storage master keys in the application's own private preferences.
 */
internal class ContextKeySource(context: Context) {
    val preferences: SharedPreferences =
        context.getSharedPreferences(ContextKeySource::class.java.name, Context.MODE_PRIVATE)
}
