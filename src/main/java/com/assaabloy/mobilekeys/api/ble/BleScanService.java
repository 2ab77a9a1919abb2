package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.session.ForegroundScanService;

/**
 * The foreground service that scans for readers; it is started with the notification to show.
 */
public class BleScanService extends ForegroundScanService {
}
