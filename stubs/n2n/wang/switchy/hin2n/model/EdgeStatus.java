/*
 * Stand-in for the n2n VPN edge library (a native VPN device that no registry serves), written
 * from this app's callers only. See N2NService.
 */
package wang.switchy.hin2n.model;

public class EdgeStatus {
    public enum RunningStatus {
        CONNECTING,
        CONNECTED,
        DISCONNECT
    }
}
