package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.session.TriggerSource;

/**
 * A trigger that an app puts in its {@link ScanConfiguration}; it is the source of the openings it fires.
 */
public interface OpeningTrigger extends TriggerSource {
}
