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
    private List<Integer> supportedVersions = new ArrayList<>();
    private List<Integer> capabilities = new ArrayList<>();
    private List<Integer> categories = new ArrayList<>();
    private List<Integer> transferMetas = new ArrayList<>();
    private List<Integer> connectTypes = new ArrayList<>();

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
    public void setSupportedVersions(List<Integer> versions) { supportedVersions = versions; }
    public List<Integer> getSupportedVersions() { return supportedVersions; }
    public void setCapabilities(List<Integer> capabilities) { this.capabilities = capabilities; }
    public List<Integer> getCapabilities() { return capabilities; }
    public void setCategories(List<Integer> categories) { this.categories = categories; }
    public List<Integer> getCategories() { return categories; }
    public void setTransferMetas(List<Integer> metas) { transferMetas = metas; }
    public List<Integer> getTransferMetas() { return transferMetas; }
    public void setConnectTypes(List<Integer> types) { connectTypes = types; }
    public List<Integer> getConnectTypes() { return connectTypes; }
}
