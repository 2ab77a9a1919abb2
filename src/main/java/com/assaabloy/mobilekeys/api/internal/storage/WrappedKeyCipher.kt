package com.assaabloy.mobilekeys.api.internal.storage

/**
 * Data storage cipher whose master keys come from the [ContextKeySource].
 */
internal class WrappedKeyCipher(keySource: ContextKeySource) : SharedPreferencesCipher(keySource.preferences)
