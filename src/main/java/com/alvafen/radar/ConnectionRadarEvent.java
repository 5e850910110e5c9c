/*
 * Turns one finished connection session into a CONNECTION_ATTEMPT event by adding values through
 * addValue in the constructor. It records the session start, the elapsed time and the result, plus
 * the bridge MAC on success, the user's connection timeout when authenticated, and one map per
 * bridge attempt from the ConnectionInfo. connInfo may be null, in which case the current time is
 * used as the start and no MAC or attempt list is added.
 */
package com.alvafen.radar;

import com.alvafen.domain.User;
import com.alvafen.util.DateUtils;
import com.google.common.collect.Maps;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Radar event logging information about bridge connection attempts.
 * 
 */
public class ConnectionRadarEvent extends RadarEvent {

    private static String TAG = "ConnectionRadarEvent";

    public static String CONNECTION_EVENT = "CONNECTION_ATTEMPT";
    public static String TIMESTAMP_KEY = "TIMESTAMP";
    public static String CSR_TIME_KEY = "CSR_TIME";
    public static String AVI_ON_TIME_KEY = "AVI_ON_TIME";
    public static String BRIDGE_MAC_ADDRESS_KEY = "BRIDGE_MAC_ADDRESS";
    public static String ATTEMPT_MAC_ADDRESS_KEY = "ATTEMPT_MAC_ADDRESS";
    public static String TOTAL_ELAPSED_TIME_KEY = "TOTAL_ELAPSED_TIME";
    public static String RESULT_KEY = "RESULT";
    public static String RESULT_SUCCESS = "SUCCESS";
    public static String RESULT_FAIL = "FAIL";
    public static String BRIDGE_SIGNAL_STRENGTH_KEY = "BRIDGE_SIGNAL_STRENGTH";
    public static String BRIDGE_ATTEMPTS_KEY = "BRIDGE_ATTEMPTS";
    /**
     * Same string as RESULT_KEY, but used only inside each per-attempt map, so it does not clash
     * with the event's top-level result.
     */
    public static String BRIDGE_RESULT_KEY = "RESULT";
    public static String CONNECTION_TIMEOUT_KEY = "CONNECTION_TIMEOUT";
    public static String RESULT_BACKGROUND = "ON_BACKGROUND";
    public static String RESULT_TIMEOUT = "TIMEOUT";
    public static String RESULT_ABORTED = "ABORTED";

    public ConnectionRadarEvent(Date lastAttemptEnd, long lastAttemptTotalElapsedTime, String result,
            ConnectionInfo connInfo) {
        super();

        // Session start is the ConnectionInfo timestamp when there is one, else the time of
        // construction.
        Date timestamp = DateUtils.get().now();
        if (connInfo != null && connInfo.getTimestamp() != null) {
            timestamp = connInfo.getTimestamp();
        }

        addValue(TIMESTAMP_KEY, DateUtils.get().formatDate(timestamp, "yyyy-MM-dd HH:mm:ssZ"));

        // With an end time, the elapsed value is end minus start in milliseconds: a start of
        // 10:00:00.000 and an end of 10:00:12.500 give "12500", and an end earlier than the start
        // gives a negative number. Without an end, the caller's lastAttemptTotalElapsedTime is
        // stored as given.
        if (lastAttemptEnd != null) {
            long timestampLong = timestamp.getTime();
            long elapsedTime = lastAttemptEnd.getTime() - timestampLong;
            addValue(TOTAL_ELAPSED_TIME_KEY, String.valueOf(elapsedTime));
        } else {
            addValue(TOTAL_ELAPSED_TIME_KEY, String.valueOf(lastAttemptTotalElapsedTime));
        }

        addValue(RESULT_KEY, result);

        // The MAC of the current attempt is reported only for a success result, and only when it
        // is known.
        if (RESULT_SUCCESS.equals(result) && connInfo != null && connInfo.getCurrentBridgeAttempt() != null
                && connInfo.getCurrentBridgeAttempt().getMacAddress() != null) {
            addValue(BRIDGE_MAC_ADDRESS_KEY, connInfo.getCurrentBridgeAttempt().getMacAddress());
        }

        User.getInstance();
        // The connection timeout is added only for an authenticated user.
        if (User.isAuthenticated()) {
            addValue(CONNECTION_TIMEOUT_KEY, User.getInstance().getCredentials().getConnectionTimeout());
        }

        // Attempts are written in list order, one string map each; the whole list is left out when
        // there are no attempts.
        if (connInfo != null && !connInfo.getBridgeAttempts().isEmpty()) {
            List<Map<String, String>> attempts = Lists.newArrayList();
            for (ConnectionInfo.BridgeAttempt ba : connInfo.getBridgeAttempts()) {
                Map<String, String> a = Maps.newHashMap();
                a.put(TIMESTAMP_KEY,
                        DateUtils.get().formatDate(ba.getTimestamp(), DateUtils.get().formatDate(ba.getTimestamp(), "yyyy-MM-dd HH:mm:ssZ")));
                a.put(AVI_ON_TIME_KEY, String.valueOf(ba.getAvionTime()));
                a.put(CSR_TIME_KEY, String.valueOf(ba.getCsrTime()));
                a.put(BRIDGE_SIGNAL_STRENGTH_KEY, ba.getRssi());
                a.put(BRIDGE_RESULT_KEY, ba.getResult());
                a.put(ATTEMPT_MAC_ADDRESS_KEY, ba.getMacAddress());
                attempts.add(a);
            }
            addValue(BRIDGE_ATTEMPTS_KEY, attempts);
        }
    }

    @Override
    public String getEventName() {
        return CONNECTION_EVENT;
    }
}
