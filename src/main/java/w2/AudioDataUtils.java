/*
 * Small checks used by the capture loop on raw PCM buffers and on records.
 */
package w2;

import android.media.AudioRecord;

import miui.media.MiDynamicAudioRecord;

public abstract class AudioDataUtils {

    public static boolean isSilent(byte[] buf) {
        byte b = 0;
        // ORing every byte leaves zero only when all bytes are zero, so an empty buffer also
        // counts as silent.
        for (byte buf1 : buf) {
            b |= buf1;
        }
        return b == 0;
    }

    public static boolean isRecording(MiDynamicAudioRecord record) {
        if (record == null) {
            return false;
        }
        try {
            return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        } catch (Exception ignored) {
        }
        return false;
    }
}
