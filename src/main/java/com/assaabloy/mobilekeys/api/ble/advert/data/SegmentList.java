/*
 * Holds a mutable list of Segment entries, which starts empty, next to a count field that nothing
 * here ties to the list size.
 */
package com.assaabloy.mobilekeys.api.ble.advert.data;

import java.util.ArrayList;
import java.util.List;

public final class SegmentList {
	public List<Segment> entries;
	public int count;

	public SegmentList() {
		this.entries = new ArrayList<>();
	}
}
