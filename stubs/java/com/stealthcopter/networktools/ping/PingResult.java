package com.stealthcopter.networktools.ping;

/**
 * Part of the small networktools replacement (see Ping): the outcome of one ping. fullString
 * holds the report in ping's own lines: a header line, the reply line, a blank line, then the
 * summary.
 */
public class PingResult {

    public boolean isReachable;
    public String fullString;

    public boolean isReachable() {
        return isReachable;
    }
}
