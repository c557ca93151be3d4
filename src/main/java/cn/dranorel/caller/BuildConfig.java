/**
 * Automatically generated file. DO NOT MODIFY
 */
package cn.dranorel.caller;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cn.dranorel.caller";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.1.0";
  // The server: system properties point the app at another one (the stand-in under stubs/ sets them).
  public static final String API_BASE_URL = System.getProperty("caller.api.base", "https://app-server.example/");
  public static final String CHAT_WS_URL = System.getProperty("caller.chat.ws", "wss://im.service.example/wss");
  public static final String DIAL_WS_URL = System.getProperty("caller.dial.ws", "wss://dial.caller.example/wss");
}
