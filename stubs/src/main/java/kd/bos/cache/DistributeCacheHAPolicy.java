/* Stand-in of the host platform: how a distributed cache survives failures; kept, not used. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean failover;

    private final boolean consistent;

    public DistributeCacheHAPolicy(boolean failover, boolean consistent) {
        this.failover = failover;
        this.consistent = consistent;
    }

    public boolean isFailover() {
        return failover;
    }

    public boolean isConsistent() {
        return consistent;
    }
}
