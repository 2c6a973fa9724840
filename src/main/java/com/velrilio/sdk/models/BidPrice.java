/*
 * Currency codes for bid prices; the private constructor blocks instantiation.
 */
package com.velrilio.sdk.models;

/**
 * 竞价价格的币种
 */
public class BidPrice {
    public static final String USD = "USD";
    public static final String CNY = "CNY";

    private BidPrice() {
    }
}
