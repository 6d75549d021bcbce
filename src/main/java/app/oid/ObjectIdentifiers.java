/*
 * Holds six DeviceStatus2 constants, each built once from a dotted numeric string; interface
 * fields are implicitly public, static and final.
 */
package app.oid;

import asn1.DeviceStatus2;

public interface ObjectIdentifiers {

  DeviceStatus2 firstOid = new DeviceStatus2("1.2.392.200011.61.1.1.1.2");

  DeviceStatus2 secondOid = new DeviceStatus2("1.2.392.200011.61.1.1.1.3");

  DeviceStatus2 thirdOid = new DeviceStatus2("1.2.392.200011.61.1.1.1.4");

  /**
   * These last three repeat the first three, except that the second-to-last arc is 3 instead of 1.
   */
  DeviceStatus2 fourthOid = new DeviceStatus2("1.2.392.200011.61.1.1.3.2");

  DeviceStatus2 fifthOid = new DeviceStatus2("1.2.392.200011.61.1.1.3.3");

  DeviceStatus2 sixthOid = new DeviceStatus2("1.2.392.200011.61.1.1.3.4");
}
