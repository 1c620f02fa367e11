// The HX ad SDK's privacy hooks, which the library's caller hands in with its config.
package com.welbetia.sdk.api;

import android.content.pm.PackageInfo;
import java.util.List;

public interface HXCustomController {
    boolean isCanUseOaid();

    String getDevOaid();

    boolean isCanUseAppList();

    List<PackageInfo> getInstallPackageInfoList();
}
