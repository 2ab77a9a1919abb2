package com.assaabloy.mobilekeys.api.ble.advert.data;

/**
 * One entry of a {@link SegmentList}; the list is only ever created empty, so no segment carries data.
 */
public final class Segment {
}
