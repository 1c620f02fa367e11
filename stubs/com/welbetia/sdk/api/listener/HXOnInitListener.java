// Stand-in for the HX ad SDK's internals (an ad service, not rebuilt here): the init failure callback.
package com.welbetia.sdk.api.listener;

public interface HXOnInitListener {
    void onFail(int code, String message);
}
