package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.session.ReaderTriggerBinding;

/**
 * Opens a reader when the phone is tapped against it: it fires the tap openings, plain and enhanced.
 */
public class TapOpeningTrigger implements OpeningTrigger {

    public TapOpeningTrigger(Context context) {
    }

    @Override
    public ReaderTriggerBinding fire(Reader reader, OpeningType openingType) {
        if (openingType != OpeningType.PROXIMITY && openingType != OpeningType.PROXIMITY_ENHANCED) {
            return null;
        }
        return new ReaderTriggerBinding(this, OpeningTriggerAction.openReader(reader, openingType), reader);
    }
}
