/*
 * Carries a hotspot's SSID, battery percent, 5G flag and phone network state between protobuf
 * bytes, a protobuf builder and an Android Bundle. Outgoing instances come from
 * generateSoftApInfoMessage and incoming ones from parse. fill copies the four fields into a
 * builder the caller owns, and asBundle exposes them under fixed string keys. equals and hashCode
 * both cover all four fields, so two messages compare by content. toString prints an MD5 hex of
 * the SSID instead of the SSID itself.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.os.Bundle;

import com.xiaomi.mirror.message.proto.SoftapInfo;

import java.nio.ByteBuffer;
import java.util.Objects;

import app.mirror.util.MiscUtils;

public class SoftApInfoMessage implements Message {
  private String ssid;
  private int batteryPercent;
  private boolean is5G;
  private int phoneNetState;

  /**
   * Stores the arguments as given with no range check, so a null ssid or a battery value outside
   * 0–100 is kept unchanged.
   */
  public static SoftApInfoMessage generateSoftApInfoMessage(String ssid, int batteryPercent, boolean is5G,
      int phoneNetState) {
    SoftApInfoMessage softApInfoMessage = new SoftApInfoMessage();
    softApInfoMessage.ssid = ssid;
    softApInfoMessage.batteryPercent = batteryPercent;
    softApInfoMessage.is5G = is5G;
    softApInfoMessage.phoneNetState = phoneNetState;
    return softApInfoMessage;
  }

  public static SoftApInfoMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
    // Malformed bytes throw InvalidProtocolBufferException. Fields absent from the bytes read back
    // as the proto's default values.
    SoftapInfo.ProtoSoftApInfo softApInfo = SoftapInfo.ProtoSoftApInfo.parseFrom(data);
    SoftApInfoMessage softApInfoMessage = new SoftApInfoMessage();
    softApInfoMessage.ssid = softApInfo.getSsid();
    softApInfoMessage.batteryPercent = softApInfo.getBatteryPercent();
    softApInfoMessage.is5G = softApInfo.getIs5G();
    softApInfoMessage.phoneNetState = softApInfo.getPhoneNetState();
    return softApInfoMessage;
  }

  public Bundle asBundle() {
    Bundle bundle = new Bundle();
    // Readers of the Bundle must use these exact keys, including "apId5G" for the 5G flag.
    bundle.putString("apSsid", getSsid());
    bundle.putBoolean("apId5G", isIs5G());
    bundle.putInt("batteryPercent", getBatteryPercent());
    bundle.putInt("phoneNetState", getPhoneNetState());
    return bundle;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SoftApInfoMessage apInfo = (SoftApInfoMessage) o;
    // The SSID goes through Objects.equals because it can be null here (generateSoftApInfoMessage
    // accepts null), and a null SSID matches only another null.
    return batteryPercent == apInfo.batteryPercent && is5G == apInfo.is5G && Objects.equals(ssid, apInfo.ssid)
        && phoneNetState == apInfo.phoneNetState;
  }

  public void fill(SoftapInfo.ProtoSoftApInfo.Builder builder) {
    // Protobuf builder setters reject null, so a message built with a null ssid throws
    // NullPointerException here.
    builder.setSsid(ssid)
        .setIs5G(is5G)
        .setBatteryPercent(batteryPercent)
        .setPhoneNetState(phoneNetState);
  }

  public int getBatteryPercent() {
    return batteryPercent;
  }

  @Override
  public int getClassType() {
    return 47;
  }

  public int getPhoneNetState() {
    return phoneNetState;
  }

  public String getSsid() {
    return ssid;
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal messages get equal hash codes.
    return Objects.hash(ssid, batteryPercent, is5G, phoneNetState);
  }

  public boolean isIs5G() {
    return is5G;
  }

  @Override
  public String toString() {
    return "SoftApInfoMessage{" +
        "ssid='" + MiscUtils.md5Hex(ssid) + '\'' +
        ", batteryPercent=" + batteryPercent +
        ", is5G=" + is5G +
        ", phoneNetState=" + phoneNetState +
        '}';
  }

}
