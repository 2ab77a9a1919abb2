package com.assaabloy.mobilekeys.api.analytics

/**
 * The analytics instance that a [com.assaabloy.mobilekeys.api.analytics.storage.StorageConfig] is built for.
 */
public class Analytics
