/*
 * Each of the four level methods reads the public static delegate once into a local. It then sends
 * the tag and message either to that sink or to the matching android.util.Log call. Replacing the
 * delegate at runtime redirects all later logging.
 */
package app.common;

import android.util.Log;

/**
 * Log implement wrapper.
 *
 * Forwards to the delegate if one is set, otherwise to android.util.Log.
 */
public abstract class Logger2 {

  public interface LogSink {

    public void error(String tag, String msg);
    public void debug(String tag, String msg);
    public void warn(String tag, String msg);
    public void info(String tag, String msg);
  };

  public static abstract class LogDelegate implements LogSink {
  }

  /**
   * Set this to null to fall back to the platform log.
   */
  public static LogDelegate delegate;

  public Logger2() {
  }

  public static void error(final String tag, final String msg) {
    LogSink sink = Logger2.delegate;
    if (null != sink) {
      sink.error(tag, msg);
    } else {
      Log.e(tag, msg);
    }
  }

  public static void debug(final String tag, final String msg) {
    LogSink sink = Logger2.delegate;
    if (null != sink) {
      sink.debug(tag, msg);
    } else {
      Log.d(tag, msg);
    }
  }

  public static void warn(final String tag, final String msg) {
    LogSink sink = Logger2.delegate;
    if (null != sink) {
      sink.warn(tag, msg);
    } else {
      Log.w(tag, msg);
    }
  }

  public static void info(final String tag, final String msg) {
    LogSink sink = Logger2.delegate;
    if (null != sink) {
      sink.info(tag, msg);
    } else {
      Log.i(tag, msg);
    }
  }
}
