/*
 * Pairs each reporting outcome with a log text and the int code that CommonReporter returns.
 */
package com.xiaomi.mirrorcontrol.report;

public enum ErrorCodeEnum {

  NORMAL("normal",0),

  EVENT_NAME_ERROR("event name error",1),

  MAP_ERROR("map error",2),

  REPORTER_INIT_ERROR("report init error", 3);

  private String errorLog;
  private int errorCode;

  public String getErrorLog() {
    return errorLog;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Returns null for codes outside 0 to 3. It indexes values() by the code, so declaration order
   * must keep matching the codes.
   */
  public static String getErrorLog(int errorCode){
    if(errorCode < NORMAL.errorCode || errorCode > REPORTER_INIT_ERROR.errorCode){
      return null;
    }
    else{
      return values()[errorCode].getErrorLog();
    }
  }

  ErrorCodeEnum(String errorLog, int errorCode){
    this.errorLog = errorLog;
    this.errorCode = errorCode;
  }
}
