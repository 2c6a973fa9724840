/*
 * Exposes a JavaScript-callable object that lets a page run public static methods, chosen by name,
 * of a fixed set of utility classes. Every entry point resolves the class through getAllowedClass,
 * looks up a method whose parameters are exactly the given number of Strings, invokes it with a
 * null receiver and logs the outcome to standard output. Any lookup, access, invocation or cast
 * failure is caught and logged. The methods that return a value then hand back their default, an
 * empty string or false. Pages reach these methods through the name X5WebView registers the bridge
 * under.
 */
package com.common.x5;

import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * X5内核以后，js要直接调用android接口，可以用addJavascriptInterface方式。
 * 这里封装运行时调用android的类方法，主要还是用来静态方法。
 */
public class X5Bridge
{

    /**
     * Web view that owns this bridge, set once by the constructor.
     */
    private X5WebView       m_webView;

    // 页面只能调用这些工具类的静态方法
    private static final List<String> s_allowedClasses = Arrays.asList(
            "com.common.general.ClipboardUtils",
            "com.common.general.InstallUtils",
            "com.common.general.XiangWanUtils",
            "com.common.wx.WeixinUtils",
            "com.common.x5.X5WebUtils");

    public X5Bridge(X5WebView webView) {
        m_webView = webView;
    }

    @JavascriptInterface
    public void callStaticMethod(String className, String methodName, String parameter) {
        JSONObject dataJson = JSON.parseObject(parameter);
        String value = dataJson.toJSONString();
        try {
            Class<?> clazz = getAllowedClass(className);
            // getMethod finds only public methods taking exactly one String; an overload with
            // another parameter type raises NoSuchMethodException, which lands in the catch below.
            Method method = clazz.getMethod(methodName, String.class);
            // A null receiver works only for static methods; an instance method throws
            // NullPointerException here, and exceptions thrown by the target itself arrive wrapped
            // in InvocationTargetException.
            method.invoke(null, value);
            System.out.println("==>> callStaticMethod: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " SUCCESS");
        } catch (Exception e) {
            System.out.println("==>> callStaticMethod: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " FAILED");
            System.out.println(e.getLocalizedMessage());
        }
    }

    /**
     * Same one-String call as callStaticMethod, but str is passed through unchanged without JSON
     * parsing, so any text, including non-JSON, reaches the target as is.
     */
    @JavascriptInterface
    public void callStaticVoidStr(String className, String methodName, String str) {
        try {
            Class<?> clazz = getAllowedClass(className);
            Method method = clazz.getMethod(methodName, String.class);
            method.invoke(null, str);
            System.out.println("==>> callStaticVoid: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " SUCCESS");
        } catch (Exception e) {
            System.out.println("==>> callStaticVoid: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " FAILED");
            System.out.println(e.getStackTrace());
            System.out.println(e.getMessage());
        }
    }

    @JavascriptInterface
    public void callStaticVoid(String className, String methodName) {
        try {
            Class<?> clazz = getAllowedClass(className);
            Method method = clazz.getMethod(methodName);
            method.invoke(null);
            System.out.println("==>> callStaticVoid: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " SUCCESS");
        } catch (Exception e) {
            System.out.println("==>> callStaticVoid: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " FAILED");
            System.out.println(e.getLocalizedMessage());
        }
    }

    /**
     * Passes key and value as two positional Strings, so the target must declare exactly (String,
     * String) in that order.
     */
    @JavascriptInterface
    public void callStaticTwoString(String className,
                                    String methodName,
                                    String key,
                                    String value) {
        try {
            Class<?> clazz = getAllowedClass(className);
            Method method = clazz.getMethod(methodName, String.class, String.class);
            method.invoke(null, key, value);
            System.out.println("==>> callStaticTwoString: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " SUCCESS");
        } catch (Exception e) {
            System.out.println("==>> callStaticTwoString: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " FAILED");
            System.out.println(e.getLocalizedMessage());
        }
    }

    @JavascriptInterface
    public String callStaticMethodString(String className, String methodName) {
        String result = "";
        try {
            Class<?> clazz = getAllowedClass(className);
            Method method = clazz.getMethod(methodName);
            // A non-String return value makes this cast throw ClassCastException, which leaves
            // result at its empty default; a null return passes the cast and is returned as null.
            result = (String) method.invoke(null);
            System.out.println("==>> callStaticMethodString: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " SUCCESS");
        } catch (Exception e) {
            System.out.println("==>> callStaticMethodString: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " FAILED");
            System.out.println(e.getStackTrace());
            System.out.println(e.getMessage());
        }
        return result;
    }

    /**
     * One-String variant of callStaticMethodString, with the same empty-string fallback.
     */
    @JavascriptInterface
    public String callStaticMethodStr(String className, String methodName, String str) {
        String result = "";
        try {
            Class<?> clazz = getAllowedClass(className);
            Method method = clazz.getMethod(methodName, String.class);
            result = (String) method.invoke(null, str);
            System.out.println("==>> callStaticMethodString: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " SUCCESS");
        } catch (Exception e) {
            System.out.println("==>> callStaticMethodString: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " FAILED");
            System.out.println(e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Returns the target's boolean result, falling back to false on any failure.
     */
    @JavascriptInterface
    public boolean callStaticMethodBoolean(String className, String methodName) {
        boolean result = false;
        try {
            Class<?> clazz = getAllowedClass(className);
            Method method = clazz.getMethod(methodName);
            // Unboxing through the Boolean cast throws NullPointerException when the target
            // returns null and ClassCastException when it returns another type; both are caught
            // and leave result false.
            result = (Boolean) method.invoke(null);
            System.out.println("==>> callStaticMethodBoolean: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " SUCCESS");
        } catch (Exception e) {
            System.out.println("==>> callStaticMethodBoolean: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " FAILED");
            System.out.println(e.getLocalizedMessage());
        }
        return result;
    }

    @JavascriptInterface
    public boolean callStaticMethodBooleanWithOne(String className,
                                                  String methodName,
                                                  String parameter) {
        boolean result = false;
        try {
            Class<?> clazz = getAllowedClass(className);
            Method method = clazz.getMethod(methodName, String.class);
            // The same unboxing rule as in callStaticMethodBoolean applies to this one-argument
            // call.
            result = (Boolean) method.invoke(null, parameter);
            System.out.println("==>> callStaticMethodBoolean: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " SUCCESS");
        } catch (Exception e) {
            System.out.println("==>> callStaticMethodBoolean: className = "
                    + className
                    + " methodName = "
                    + methodName
                    + " FAILED");
            System.out.println(e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Checks className by exact string match against s_allowedClasses before loading it. For
     * example 'com.common.x5.X5WebUtils' resolves, while an unlisted name, or a listed one with
     * different case, is rejected. Rejection reuses ClassNotFoundException, so each caller's
     * single catch treats it like a class that does not exist.
     */
    private static Class<?> getAllowedClass(String className) throws ClassNotFoundException {
        if (!s_allowedClasses.contains(className)) {
            throw new ClassNotFoundException(className);
        }
        return Class.forName(className);
    }
}
