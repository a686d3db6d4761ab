/*
 * Maps the device's Build brand, manufacturer and model to one of five vendor keys, or to an empty
 * string when nothing matches.
 */
package com.cyviren.plcpush;

import android.os.Build;
import android.text.TextUtils;

/**
 * 按 Build 信息映射 vendor。
 */
public final class VendorRouter {

  private VendorRouter() {}

  /** 返回 huawei / honor / xiaomi / vivo / oppo，无法识别则为空串 */
  public static String resolveVendor() {
    String brand = safe(Build.BRAND);
    String manu = safe(Build.MANUFACTURER);
    String model = safe(Build.MODEL);
    // All three values are joined and lower-cased so a keyword can match in any of them. Checks
    // run in order and the first hit wins, so "honor" is returned before the "huawei" test runs.
    String c = (brand + " " + manu + " " + model).toLowerCase();
    if (c.contains("honor")) {
      return "honor";
    }
    if (c.contains("huawei") || c.contains("harmony")) {
      return "huawei";
    }
    if (c.contains("xiaomi") || c.contains("redmi") || c.contains("poco") || c.contains("blackshark")) {
      return "xiaomi";
    }
    if (c.contains("oppo") || c.contains("realme") || c.contains("oneplus")) {
      return "oppo";
    }
    if (c.contains("vivo") || c.contains("iqoo")) {
      return "vivo";
    }
    return "";
  }

  private static String safe(String s) {
    return TextUtils.isEmpty(s) ? "" : s.trim();
  }
}
