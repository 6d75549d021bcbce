/*
 * Holds the fields of one allocation outcome, filled through setters. Only the available resource
 * and the result code can be read back; toString prints every field for logging.
 */
package app.resource.lock;

import com.xiaomi.resource.lock.common.Resource;

public class AllocationResult {
    private String bizId;
    private String curBizId;
    private String serviceName;
    private String packageName;
    private int source;
    private Resource availableResource;
    /**
     * Starts at 0 with either constructor; only setResultCode changes it.
     */
    private int resultCode;

    /**
     * Leaves availableResource null until setAvailableResource is called.
     */
    public AllocationResult(String bizId) {
        this.bizId = bizId;
    }


    public AllocationResult(String bizId, Resource availableResource) {
        this.bizId = bizId;
        this.availableResource = availableResource;
        this.resultCode = 0;
    }


    public Resource getAvailableResource() {
        return availableResource;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setAvailableResource(Resource availableResource) {
        this.availableResource = availableResource;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public void setCurBizId(String curBizId) {
        this.curBizId = curBizId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String toString() {
        // String fields and the int source are wrapped in quotes. availableResource is printed
        // with the Resource class's own toString.
        return "AllocationResult{"
                + "bizId='" + bizId
                + '\''
                + ", curBizId='" + curBizId
                + '\''
                + ", serviceName='" + serviceName
                + '\''
                + ", packageName='" + packageName
                + '\''
                + ", source='" + source
                + '\''
                + ", availableResource=" + availableResource
                + ", resultCode=" + resultCode
                + '}';
    }
}
