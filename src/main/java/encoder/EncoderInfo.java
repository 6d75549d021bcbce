/*
 * Carries one requested encoder change and its reason to EncoderInfoProcessor, which resizes when
 * config is set and otherwise updates fps and bitRate.
 */
package encoder;

import mirror.display.DisplayConfig;

public class EncoderInfo {
    public DisplayConfig config;
    public int fps;
    /**
     * When config is null, a value of 0 or less means only fps is updated.
     */
    public int bitRate;
    public boolean needUpdateFpsBitrateWhenResize;
    public long timeStampMs;
    public ChangeReason reason;

    @Override
    public String toString() {
        return "EncoderInfo{" +
                "bitRate=" + bitRate +
                ", fps=" + fps +
                ", config=" + config +
                ", needUpdateFpsBitrateWhenResize=" + needUpdateFpsBitrateWhenResize +
                ", reason=" + reason +
                ", timeStampMs=" + timeStampMs +
                '}';
    }
}
