// Stand-in for the connection service SDK's service watch filter (networking.ServiceConfig): which
// service a listener wants to hear about. The loopback networking service tells a listener of its
// service on every trusted device that offers it, so the device types, versions and flags are taken and not kept.
package networking;

import com.xiaomi.continuity.ServiceName;

import java.util.List;

public class ServiceConfig {
    private ServiceName serviceName;

    public void setServiceName(ServiceName serviceName) { this.serviceName = serviceName; }
    public String getServiceName() { return serviceName == null ? null : serviceName.getServiceName(); }
    public void setTypes(List<Integer> types) { }
    public void setPrimaryTypes(List<Integer> types) { }
    public void setFlags(List<Integer> flags) { }
    public void setDeviceTypes(List<Integer> types) { }
    public void setMinStartVersions(List<Integer> versions) { }
    public void setSupportedVersions(List<Integer> versions) { }
    public void setCapabilities(List<Integer> capabilities) { }
    public void setCategories(List<Integer> categories) { }
    public void setTransferMetas(List<Integer> metas) { }
    public void setConnectTypes(List<Integer> types) { }
}
