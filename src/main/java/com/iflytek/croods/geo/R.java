package com.iflytek.croods.geo;

/**
 * 自动生成的R类，请勿手动更改
 */
public final class R {
  /** 
   * 字符串资源。
   */
  public static final class string {
    /**
     * string_name = app_name
     * <br/>
     * 应用程序名称。
     */
    public static final int app_name = 0x7f0b001e;

  }
}
