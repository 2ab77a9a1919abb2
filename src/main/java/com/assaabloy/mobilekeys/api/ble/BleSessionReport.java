package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.session.EotMessage;
import com.assaabloy.mobilekeys.api.ble.session.connection.timer.timeout.TimeoutReason;
import com.assaabloy.mobilekeys.api.internal.statistics.SessionStatistics;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What happened in one BLE session with a reader: the action it served, the bytes sent and received,
 * the steps it logged, how it ended, and the milliseconds from the session's start to each phase.
 */
public final class BleSessionReport extends StatisticsEvent {
    public final OpeningTriggerAction action;
    public final List<String> events = new ArrayList<>();
    public int bytesSent;
    public int bytesReceived;
    public EotMessage eot;
    public SessionState disconnectState;
    public TimeoutReason timeoutReason;
    public boolean closed;
    public Map<SessionStatistics.Phase, Long> phaseMillis;

    public BleSessionReport(OpeningTriggerAction action) {
        this.action = action;
    }

    public void sendingFragment(byte[] data) {
        bytesSent += data.length;
    }

    public void fragmentReceived(byte[] data) {
        bytesReceived += data.length;
    }

    public void onEotReceived(EotMessage eot) {
        this.eot = eot;
    }

    public void logEvent(String event) {
        events.add(event);
    }

    public void onClose() {
        closed = true;
    }

    public void onDisconnect(SessionState state) {
        disconnectState = state;
    }

    public void onTimeout(TimeoutReason reason) {
        timeoutReason = reason;
    }
}
