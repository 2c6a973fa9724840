/*
 * Standalone error point with ac_type 602, built only through WindError, which fills category, sub
 * category, the error code as a decimal string and the message.
 */
package com.velrilio.sdk.point;

/**
 * 不依附于某次请求的错误打点
 */
public class PointEntityWMError extends PointEntityBase {

    private PointEntityWMError() {
        super("602");
    }

    public static PointEntityWMError WindError(String category, String subCategory, int errorCode, String errorMessage) {
        PointEntityWMError point = new PointEntityWMError();
        point.setCategory(category);
        point.setSub_category(subCategory);
        point.setError_code(String.valueOf(errorCode));
        point.setError_message(errorMessage);
        return point;
    }
}
