/*
 * Payload-free message with class type 52, plus two compile-time flags that are both false.
 */
package com.xiaomi.mirror.message;

public class TestMessage implements Message {
  public static final boolean TEST_SERVER = false;
  public static final boolean TEST_CLIENT = false;

  @Override
  public int getClassType() {
    return 52;
  }
}
