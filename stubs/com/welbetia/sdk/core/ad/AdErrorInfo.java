// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): error codes.
package com.welbetia.sdk.core.ad;

public enum AdErrorInfo {
    ERROR_INIT_FAIL(1001);

    private final int code;

    AdErrorInfo(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
