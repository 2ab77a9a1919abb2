package com.assaabloy.seos.access.auth;

/**
 * The privacy keyset of a Seos that no ADF has been personalized on yet.
 */
public final class GenesisPrivacyKeyset {
}
