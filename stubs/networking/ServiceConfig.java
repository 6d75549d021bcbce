// Stand-in for the connection service SDK's service watch filter (networking.ServiceConfig): which
// service, device types and flags a listener wants to hear about.
package networking;

import com.xiaomi.continuity.ServiceName;

import java.util.ArrayList;
import java.util.List;

public class ServiceConfig {
    private ServiceName serviceName;
    private List<Integer> types = new ArrayList<>();
    private List<Integer> primaryTypes = new ArrayList<>();
    private List<Integer> flags = new ArrayList<>();
    private List<Integer> deviceTypes = new ArrayList<>();
    private List<Integer> minStartVersions = new ArrayList<>();

    public void setServiceName(ServiceName serviceName) { this.serviceName = serviceName; }
    public String getServiceName() { return serviceName == null ? null : serviceName.getServiceName(); }
    public ServiceName getName() { return serviceName; }
    public void setTypes(List<Integer> types) { this.types = types; }
    public List<Integer> getTypes() { return types; }
    public void setPrimaryTypes(List<Integer> types) { primaryTypes = types; }
    public List<Integer> getPrimaryTypes() { return primaryTypes; }
    public void setFlags(List<Integer> flags) { this.flags = flags; }
    public List<Integer> getFlags() { return flags; }
    public void setDeviceTypes(List<Integer> types) { deviceTypes = types; }
    public List<Integer> getDeviceTypes() { return deviceTypes; }
    public void setMinStartVersions(List<Integer> versions) { minStartVersions = versions; }
    public List<Integer> getMinStartVersions() { return minStartVersions; }
}
