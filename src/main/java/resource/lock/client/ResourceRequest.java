/*
 * Describes one resource-lock request, assembled by the nested Builder. build fills defaults for
 * package name, timeout and resource, then uses ChannelBundleWriter to write bandwidth, latency
 * and a link preference chosen from the resource type into a new extras Bundle keyed by the
 * business id. The preempt and yield maps are stored as given and read by ResourceConflictManager,
 * while the package name, business id, tag and remote device id are read by RequestController.
 */
package resource.lock.client;

import android.content.Context;
import android.os.Bundle;

import app.resource.lock.ResourceLockCallback;
import com.xiaomi.continuity.channel.ChannelBundleWriter;
import com.xiaomi.resource.lock.common.Resource;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ResourceRequest {

    public final String bizId;
    public final String packageName;
    public final Resource resource;
    /**
     * When built through Builder, holds the channel parameters written in build rather than caller
     * data.
     */
    public final Bundle extras;
    public final String remoteDeviceId;
    /**
     * In milliseconds; Builder turns an unset value into 5000.
     */
    public final long timeout;
    public final ResourceLockCallback listener;
    public final String tag;
    /**
     * Looked up for its grab_all and grab_none lists; may be null.
     */
    public final Map preemptConfig;
    public final Map yieldConfig;

    public final boolean preemptable;

    public final boolean yieldable;

    public ResourceRequest(
            String bizId,
            String packageName,
            String serviceName,
            Resource resource,
            Map taskPreemptConfig,
            Map taskYieldConfig,
            long timeout,
            String remoteDeviceId,
            ResourceLockCallback listener,
            Bundle extras,
            boolean preemptable,
            boolean yieldable) {

        this.bizId = bizId;
        this.packageName = packageName;
        // The service name becomes tag, which RequestController reports as the AllocationResult's
        // service name.
        tag = serviceName;
        this.resource = resource;
        this.preemptConfig = taskPreemptConfig;
        this.yieldConfig = taskYieldConfig;
        this.timeout = timeout;
        this.remoteDeviceId = remoteDeviceId;
        this.listener = listener;
        this.extras = extras;
        this.preemptable = preemptable;
        this.yieldable = yieldable;
    }

    public String getBizId() {
        return bizId;
    }
    public Map getPreemptConfig() {
        return preemptConfig;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bundle getExtras() {
        return extras;
    }

    public String getRemoteDeviceId() {
        return remoteDeviceId;
    }

    public long getTimeout() {
        return timeout;
    }

    public Resource getResource() {
        return this.resource;
    }

    public ResourceLockCallback getListener() {
        return listener;
    }

    public String getTag() {
        return tag;
    }

    public Map getYieldConfig() {
        return yieldConfig;
    }

    public boolean isPreemptable() {
        return preemptable;
    }

    public boolean isYieldable() {
        return yieldable;
    }


    /**
     * Collects request fields; only the device id, resource, listener and tag have fluent setters,
     * the rest are public fields assigned directly. build writes its defaults back into these
     * fields, so a second build reuses them.
     */
    public static class Builder {
        public final Context context;
        public final String bizId;

        /**
         * Left null, build fills it with the context's package name.
         */
        public String packageName;

        public ResProfile profile;

        public Resource resource;

        public Map preemptConfig;

        public Map yieldConfig;
        /**
         * -1 marks the value as unset; any other value, including 0, is kept by build unchanged.
         */
        public long timeout = -1;
        public String remoteDeviceId;

        public ResourceLockCallback listener;

        public String tag;

        public boolean preemptable;
        public boolean yieldable;

        public Builder(Context context, String bizId) {
            this.context = context;
            this.bizId = bizId;
        }


        public Builder setRemoteDeviceId(String device) {
            this.remoteDeviceId = device;
            return this;
        }

        public Builder setResource(Resource res){
            this.resource =res;
            return this;
        }

        public Builder setListener(ResourceLockCallback listener) {
            this.listener = listener;
            return this;
        }


        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ResourceRequest build() {
            if (packageName == null) {
                packageName = context.getPackageName();
            }

            // An unset timeout becomes TimeUnit.SECONDS.toMillis(5), that is 5000 ms.
            if (timeout == -1) {
                timeout = TimeUnit.SECONDS.toMillis(5);
            }

            // A missing resource becomes type res:none, which keeps the DEFAULT link preference
            // below.
            if(resource == null){
                resource = new Resource("res:none");
            }


            Bundle bundle = new Bundle();
            if (profile == null) {
                profile = new ResProfile();
            }
            ChannelBundleWriter writer = new ChannelBundleWriter(bizId);

            writer.setBandwidth(profile.getBandwidthSuggest(),profile.getBandwidthMin());
            writer.setLatency(profile.getLatencySuggest(), profile.getLatencyMax());
            // Only the four channel types listed change the preference: the plain wlan and p2p
            // types ask to prefer that link, the _only types ask for that link alone, and any
            // other type keeps DEFAULT.
            ChannelBundleWriter.LinkPreference preference = ChannelBundleWriter.LinkPreference.DEFAULT;
            if("res:channel_wlan".equals(resource.getType())){
                preference = ChannelBundleWriter.LinkPreference.WLAN_PREFER;
            }else if("res:channel_wlan_only".equals(resource.getType())){
                preference = ChannelBundleWriter.LinkPreference.WLAN_ONLY;
            }else if("res:channel_p2p".equals(resource.getType())){
                preference = ChannelBundleWriter.LinkPreference.P2P_PREFER;
            }else if("res:channel_p2p_only".equals(resource.getType())){
                preference = ChannelBundleWriter.LinkPreference.P2P_ONLY;
            }
            writer.setLinkPreference(preference);
            writer.writeTo(bundle, bizId);
            return new ResourceRequest(
                    bizId, packageName,
                    tag, resource,preemptConfig,yieldConfig, timeout, remoteDeviceId, listener,
                    bundle, preemptable, yieldable);
        }
    }

}
