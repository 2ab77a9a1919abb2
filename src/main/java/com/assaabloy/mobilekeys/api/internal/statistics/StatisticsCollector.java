package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the statistics events that the SDK's parts report.
 */
public class StatisticsCollector {

    private final List<StatisticsEvent> events = new ArrayList<>();
    private String environment;
    private String seosId;
    private String token;
    private String invitationCode;

    public synchronized void report(StatisticsEvent event) {
        events.add(event);
    }

    public void record(StatisticsEvent event) {
        report(event);
    }

    /** Records the name of the environment that the events came from. */
    public synchronized void record(String environment) {
        this.environment = environment;
    }

    /** Sets who the events are reported for: the endpoint's Seos id and token, or the invitation code. */
    public synchronized void update(String seosId, String token, String invitationCode) {
        this.seosId = seosId;
        this.token = token;
        this.invitationCode = invitationCode;
    }
}
