/*
 * Bundles an Android context with an Analytics instance, exposed to Java as plain fields.
 */
package com.assaabloy.mobilekeys.api.analytics.storage

import android.content.Context
import com.assaabloy.mobilekeys.api.analytics.Analytics

public class StorageConfig(
    @JvmField public val context: Context,
    @JvmField public val analytics: Analytics,
)
