// Stand-in for Alipay SDK AuthTask (static a).
package com.alipay.sdk.app;

public class AuthTask {
    public static void a(AuthTask task) {}
}
