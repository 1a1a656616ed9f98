/*
 * Static logging helpers: each log_ method pairs its message with a fixed tag and passes it, with
 * an optional throwable, to the private log method. getExtraMsg and getFinalMsg build a prefix
 * naming the calling thread, file, line and method for a message. getExceptionMessage turns a
 * throwable's full stack trace into one string.
 */
package com.sydelix.phone.modules.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class LogUtil {
  private static final String TAG_MSG = "ma_msg";
  private static final String TAG_WEB = "ma_web";
  private static final String TAG_SERVICE = "ma_service";
  private static final String TAG_SERVICE_RESULT = "ma_result";
  private static final String TAG_IMAGE = "ma_myimage";
  private static final String TAG_STAT = "ma_stat";
  private static final String TAG_ERROR = "ma_error";

  public static void log_msg(String msg) {
    log(TAG_MSG, msg, null);
  }

  public static void log_web(String msg) {
    log(TAG_WEB, msg, null);
  }

  public static void log_service(String msg) {
    log(TAG_SERVICE, msg, null);
  }

  public static void log_service_result(String msg) {
    log(TAG_SERVICE_RESULT, msg, null);
  }

  public static void log_image(String msg) {
    log(TAG_IMAGE, msg, null);
  }

  public static void log_stat(String msg) {
    log(TAG_STAT, msg, null);
  }

  public static void log_error(String msg) {
    log_error(msg, null);
  }

  public static void log_error(String msg, Throwable e) {
    log(TAG_ERROR, msg, e);
  }

  // Logging output is disabled
  private static void log(String tag, String msg, Throwable e) {
  }

  /**
   * Walks the current thread's stack from the top, skipping native frames and frames of Thread and
   * LogUtil, so the first frame left is the code that called into LogUtil. It returns null when
   * the stack is null or every frame is skipped.
   */
  private static String getExtraMsg() {
    String res = null;
    StackTraceElement[] err = Thread.currentThread().getStackTrace();
    if (err != null) {
      for (StackTraceElement s : err) {
        if (!s.isNativeMethod()
            && !s.getClassName().equals(Thread.class.getName())
            && !s.getClassName().equals(LogUtil.class.getName())) {
          res = "t:" + Thread.currentThread().getName() + " f:" + s.getFileName() + " l:" + s.getLineNumber() + " m:" + s.getMethodName();
          break;
        }
      }
    }
    return res;
  }

  private static String getFinalMsg(Object msg) {
    // A null message is rendered as the text "null"; when a caller location is found it is joined
    // in front with " - ".
    String text = msg != null ? msg.toString() : "null";
    String extra = getExtraMsg();
    if (extra != null) {
      return extra + " - " + text;
    }
    return text;
  }

  /**
   * Prints the stack trace into an in-memory buffer and decodes the bytes with the platform
   * default charset. A null throwable throws NullPointerException inside the try, which is caught
   * and printed, so the method then returns null.
   */
  public static String getExceptionMessage(Throwable e){
    String errorMsg=null;
    ByteArrayOutputStream baos=null;
    PrintStream ps=null;
    try {
      baos=new ByteArrayOutputStream();
      ps=new PrintStream(baos);
       e.printStackTrace(ps);
        byte[] data = baos.toByteArray();
         errorMsg=new String(data);
       return errorMsg;
     } catch (Exception ex) {
         ex.printStackTrace();
     }finally{
         try {
             if(ps!=null){

                 // The print stream is closed before the byte buffer it writes into.
                 ps.close();
             }
           if(baos!=null){
                baos.close();
             }
        } catch (Exception ex) {
         ex.printStackTrace();
       }
     }
    return errorMsg;
 }

}
