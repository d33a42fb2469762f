/* Stand-in of the host platform: how a distributed cache survives failures; kept, not used. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean failover, boolean consistent) {
    }
}
