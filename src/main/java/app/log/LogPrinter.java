/*
 * Writes error, warning and info lines to the Android log. Each level method funnels into
 * printLog, which prefixes the tag through buildTag and hands the line to Log.println with the
 * matching priority.
 */
package app.log;

import android.text.TextUtils;
import android.util.Log;

public abstract class LogPrinter {
   /**
    * Holds the class's package name with its trailing dot, "app.log." here, cut at the last dot of
    * the fully qualified name.
    */
   public static final String TAG_PREFIX = LogPrinter.class.getName().substring(0, LogPrinter.class.getName().lastIndexOf(".") + 1);

   public static void error(String tag, String message) {
      logError(tag, false, message, null);
   }

   public static void errorWithThrowable(String tag, String message, Throwable throwable) {
      logError(tag, false, message, throwable);
   }

   /**
    * The throwable's toString is appended straight after the message with no separator, so
    * "failed" plus a bare IOException prints as "failedjava.io.IOException"; without a throwable
    * the message is printed as given.
    */
   public static void logError(String tag, boolean flag, String message, Throwable throwable) {
      String text = message;
      if (throwable != null) {
         StringBuilder builder = new StringBuilder();
         builder.append(message);
         builder.append(throwable.toString());
         text = builder.toString();
      }

      printLog(Log.ERROR, tag, flag, text);
   }

   public static String getTagBase() {
      // No hook is ever installed, so this branch cannot complete normally.
      if (LogConfig.isDisabled()) {
         LogConfig.getHook();
         throw null;
      }
      return "Cir_";
   }

   public static void info(String tag, String message) {
      infoWithFlag(tag, false, message);
   }

   public static void infoWithFlag(String tag, boolean flag, String message) {
      printLog(Log.INFO, tag, flag, message);
   }

   public static void printLog(int priority, String tag, boolean flag, String message) {
      // No hook is ever installed, so this branch cannot complete normally.
      if (LogConfig.isDisabled()) {
         LogConfig.getHook();
         throw null;
      }
      Log.println(priority, buildTag(tag), message);
   }

   /**
    * Adds the "Cir_" base unless the tag is exactly that base: "Net" becomes "Cir_Net" and "Cir_"
    * stays as it is, but "Cir_Net" becomes "Cir_Cir_Net".
    */
   public static String buildTag(String tag) {
      return TextUtils.equals(getTagBase(), tag) ? tag : getTagBase() + tag;
   }

   public static void warn(String tag, String message) {
      warnWithFlag(tag, false, message);
   }

   public static void warnWithFlag(String tag, boolean flag, String message) {
      printLog(Log.WARN, tag, flag, message);
   }
}
