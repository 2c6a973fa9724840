// Stands in for com.czhj.sdk.common.models.AdStatus of the outside czhj common library (no registry serves it).
package com.czhj.sdk.common.models;

public enum AdStatus {
    AdStatusNone,
    AdStatusLoading,
    AdStatusReady,
    AdStatusPlaying,
    AdStatusClose
}
