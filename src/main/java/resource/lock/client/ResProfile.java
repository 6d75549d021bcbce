/*
 * Value holder for bandwidth and latency hints, all 0 by default; ResourceRequest.Builder uses an
 * empty instance when none is given and passes its suggested and limit values to the channel
 * bundle writer.
 */
package resource.lock.client;

public class ResProfile {

    public int latencyMax = 0;
    public int latencySuggest = 0;
    public int bandwidthMin = 0;
    public int bandwidthSuggest = 0;

    public int getBandwidthMin() {
        return bandwidthMin;
    }

    public int getBandwidthSuggest() {
        return bandwidthSuggest;
    }

    public int getLatencyMax() {
        return latencyMax;
    }

    public int getLatencySuggest() {
        return latencySuggest;
    }

    @Override
    public String toString() {
        return "ResProfile{" +
                ", latencyMax=" + latencyMax +
                ", latencySuggest=" + latencySuggest +
                ", bandwidthMin=" + bandwidthMin +
                ", bandwidthSuggest=" + bandwidthSuggest +
                '}';
    }
}
