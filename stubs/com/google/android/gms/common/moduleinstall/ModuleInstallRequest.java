// Stand-in for Google Play services module install (ModuleInstallRequest): which modules to install
// and who hears the progress; the stand-in client never installs anything.
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.common.api.OptionalModuleApi;

import java.util.ArrayList;
import java.util.List;

public class ModuleInstallRequest {
    private final List<OptionalModuleApi> mApis;
    private final InstallStatusListener mListener;

    private ModuleInstallRequest(List<OptionalModuleApi> apis, InstallStatusListener listener) {
        mApis = apis;
        mListener = listener;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final List<OptionalModuleApi> mApis = new ArrayList<>();
        private InstallStatusListener mListener;

        private Builder() {
        }

        public Builder addApi(OptionalModuleApi api) {
            mApis.add(api);
            return this;
        }

        public Builder setListener(InstallStatusListener listener) {
            mListener = listener;
            return this;
        }

        public ModuleInstallRequest build() {
            return new ModuleInstallRequest(mApis, mListener);
        }
    }
}
