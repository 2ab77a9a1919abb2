package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.mobilekeys.api.internal.hce.NfcHostApduService;

/**
 * The host APDU service that the manifest declares and that the SDK enables for HCE.
 */
public class HceService extends NfcHostApduService {
}
