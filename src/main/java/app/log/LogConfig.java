/*
 * Static logging switches: a mutable debug flag, a hook that is always null and a disabled check
 * that always returns false.
 */
package app.log;

public abstract class LogConfig {
   public static boolean debugEnabled;

   public static boolean isDebugEnabled() {
      return debugEnabled;
   }

   public static LogConfig getHook() {
      return null;
   }

   public static boolean isDisabled() {
      return false;
   }
}
