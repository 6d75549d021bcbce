/*
 * Shared ObjectIdentifier constants under one common prefix, declared in an interface so they are
 * implicitly public static final fields.
 */
package asn1.oid;

import asn1.ObjectIdentifier;

public interface ObjectIdentifiers
{
  /**
   * rootOid ends in .1, and the entries below are its siblings (.2, .3, .12 and so on) under the
   * same parent, not its children.
   */
  ObjectIdentifier rootOid = new ObjectIdentifier("1.3.6.1.4.1.11591.1");

  ObjectIdentifier oid2 = new ObjectIdentifier("1.3.6.1.4.1.11591.2");
  ObjectIdentifier oid21 = new ObjectIdentifier("1.3.6.1.4.1.11591.2.1");
  ObjectIdentifier oid211 = new ObjectIdentifier("1.3.6.1.4.1.11591.2.1.1");

  ObjectIdentifier oid3 = new ObjectIdentifier("1.3.6.1.4.1.11591.3");

  ObjectIdentifier oid12 = new ObjectIdentifier("1.3.6.1.4.1.11591.12");
  ObjectIdentifier oid122 = new ObjectIdentifier("1.3.6.1.4.1.11591.12.2");

  ObjectIdentifier oid13 = new ObjectIdentifier("1.3.6.1.4.1.11591.13");
  ObjectIdentifier oid132 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2");
  ObjectIdentifier oid1321 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.1");
  ObjectIdentifier oid1322 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.2");
  ObjectIdentifier oid1323 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.3");
  ObjectIdentifier oid1324 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.4");
  ObjectIdentifier oid13221 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.21");
  ObjectIdentifier oid13222 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.22");
  ObjectIdentifier oid13223 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.23");
  ObjectIdentifier oid13224 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.24");
  ObjectIdentifier oid13241 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.41");
  ObjectIdentifier oid13242 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.42");
  ObjectIdentifier oid13243 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.43");
  ObjectIdentifier oid13244 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.44");

  ObjectIdentifier oid14 = new ObjectIdentifier("1.3.6.1.4.1.11591.14");
  ObjectIdentifier oid141 = new ObjectIdentifier("1.3.6.1.4.1.11591.14.1");

  ObjectIdentifier oid15 = new ObjectIdentifier("1.3.6.1.4.1.11591.15");
  /**
   * The only entry built from another constant: branch on oid15 with "1" instead of a full literal
   * string.
   */
  ObjectIdentifier oid151 = oid15.branch("1");
}
