/*
 * Endpoint wrapper whose text form reads every field from the wrapped endpoint, not from its own
 * inherited state.
 */
package idm;

import app.idm.param.Endpoint;

public class MaskedEndPoint extends Endpoint
{
    private Endpoint endPoint;

    public MaskedEndPoint(Endpoint endPoint)
    {
        this.endPoint = endPoint;
    }

    @Override
    public String toString()
    {
        // Each value comes from the wrapped endpoint through its getters, so this object's own
        // fields never appear in the output.
        return "MaskedEndPoint{" +
                "idhash='" + endPoint.getIdhash() + '\'' +
                ", idHashOffset='" + endPoint.getIdHashOffset() + '\'' +
                ", deviceIdHash='" + endPoint.getDeviceIdHash() + '\'' +
                ", name='" + endPoint.getName() + '\'' +
                ", mcVersion=" + endPoint.getMcVersion() +
                ", verifyStatus=" + endPoint.getVerifyStatus() +
                ", compareNum='" + endPoint.getCompareNum() + '\'' +
                ", deviceType=" + endPoint.getDeviceType() +
                ", rssi=" + endPoint.getRssi() +
                ", distance=" + endPoint.getDistance() +
                ", altitude=" + endPoint.getAltitude() +
                ", azimuth=" + endPoint.getAzimuth() +
                ", hasLyra=" + endPoint.getHasLyra() +
                '}';
    }
}
