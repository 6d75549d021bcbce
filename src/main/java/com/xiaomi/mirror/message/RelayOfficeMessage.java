/*
 * Converts an office-document relay message between its protobuf form and plain public fields.
 * parse reads a ProtoOffice from a byte buffer and maps its enums to small integer codes, and fill
 * writes those codes back onto a builder. Office types WORD, EXCEL, PPT, PDF and TXT map to 1
 * through 5. The progress oneof maps to progressType 1 (page), 2 (range) or 3 (string).
 * getProgressBundle exposes the same progress code and value as an Android Bundle, and the session
 * id is read and written through the SessionMessage accessors.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.os.Bundle;

import com.xiaomi.mirror.message.proto.RelayOffice;

import java.nio.ByteBuffer;

public class RelayOfficeMessage implements SessionMessage {

    public int officeType;
    public String downloadURL;
    public String downloadPATH;
    public long downloadSize;
    public int progressType;
    public int progressInt;
    public String progressString;
    public String packageName;

    public static RelayOfficeMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        RelayOffice.ProtoOffice proto = RelayOffice.ProtoOffice.parseFrom(buffer);
        RelayOfficeMessage message = new RelayOfficeMessage();
        // Any office type outside the five named cases leaves officeType at 0, which fill then
        // writes as no office type at all, because its switch has no case 0.
        switch (proto.getOfficeType()) {
            case WORD:
                message.officeType = 1;
                break;
            case EXCEL:
                message.officeType = 2;
                break;
            case PPT:
                message.officeType = 3;
                break;
            case PDF:
                message.officeType = 4;
                break;
            case TXT:
                message.officeType = 5;
                break;
            default:
                break;
        }
        message.downloadURL = proto.getDownloadUrl();
        message.downloadPATH = proto.getDownloadPath();
        message.downloadSize = proto.getDownloadSize();
        // Only one progress field is filled, chosen by which member of the progress oneof the
        // sender set; with none set, progressType stays 0 and both progressInt and progressString
        // keep their defaults.
        switch (proto.getProgressCase()) {
            case PROGRESS_PAGE:
                message.progressType = 1;
                message.progressInt = proto.getProgressPage();
                break;
            case PROGRESS_RANGE:
                message.progressType = 2;
                message.progressInt = proto.getProgressRange();
                break;
            case PROGRESS_STRING:
                message.progressType = 3;
                message.progressString = proto.getProgressString();
                break;
            default:
                break;
        }
        message.packageName = proto.getPkg();
        message.sessionId = proto.getSessionId();
        message.useAdv = proto.getUseAdv();
        return message;
    }

    /**
     * Codes 1 to 5 and progress codes 1 to 3 are turned back into the proto enum and oneof member;
     * any other code adds nothing, so a field left unset by parse stays unset after fill.
     */
    public void fill(RelayOffice.ProtoOffice.Builder builder) {
        switch (officeType) {
            case 1:
                builder.setOfficeType(RelayOffice.ProtoOffice.OfficeType.WORD);
                break;
            case 2:
                builder.setOfficeType(RelayOffice.ProtoOffice.OfficeType.EXCEL);
                break;
            case 3:
                builder.setOfficeType(RelayOffice.ProtoOffice.OfficeType.PPT);
                break;
            case 4:
                builder.setOfficeType(RelayOffice.ProtoOffice.OfficeType.PDF);
                break;
            case 5:
                builder.setOfficeType(RelayOffice.ProtoOffice.OfficeType.TXT);
                break;
        }
        switch (progressType) {
            case 1:
                builder.setProgressPage(progressInt);
                break;
            case 2:
                builder.setProgressRange(progressInt);
                break;
            // For progress type 3 the caller must have set progressString, since only the download
            // and package strings below are checked for null before their setters.
            case 3:
                builder.setProgressString(progressString);
                break;
        }
        // Nullable strings are written only when present because protobuf builder setters reject
        // null.
        if (downloadURL != null) {
            builder.setDownloadUrl(downloadURL);
        }
        if (downloadPATH != null) {
            builder.setDownloadPath(downloadPATH);
        }
        // downloadSize, sessionId and useAdv are primitives and are written every time, even when
        // they are 0.
        builder.setDownloadSize(downloadSize);
        if (packageName != null) {
            builder.setPkg(packageName);
        }
        builder.setSessionId(sessionId);
        builder.setUseAdv(useAdv);
    }

    @Override
    public int getClassType() {
        return 39;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Session id shared with the peer; parse fills it from the proto and fill writes it back.
     */
    public long sessionId;
    public String deviceId;
    /**
     * Copied as-is between the proto and the message; nothing here interprets its value.
     */
    public int useAdv;

    @Override
    public String toString() {
        return "RelayOfficeMessage{" +
                "officeType=" + officeType +
                ", downloadURL='" + downloadURL + '\'' +
                ", downloadPATH='" + downloadPATH + '\'' +
                ", downloadSize='" + downloadSize + '\'' +
                ", progressType=" + progressType +
                ", progressInt=" + progressInt +
                ", progressString=" + progressString +
                ", packageName='" +packageName+
                ", sessionId='" + sessionId +
                '}';
    }

    /**
     * The progress code goes under relay_file_progress_type and the value under
     * relay_file_progress, stored as an int for codes 1 and 2 and as a String for code 3; for
     * example progressType 2 with progressInt 40 gives type 2 and progress 40, while code 0 gives
     * only the type key.
     */
    public Bundle getProgressBundle(){
        Bundle progressBundle = new Bundle();
        progressBundle.putInt("relay_file_progress_type", progressType);

        switch (progressType) {
            case 1:
            case 2:
                progressBundle.putInt("relay_file_progress", progressInt);
                break;
            case 3:
                progressBundle.putString("relay_file_progress", progressString);
                break;
            default:
                break;
        }

        return progressBundle;
    }
}
