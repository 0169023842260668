// Stand-in for Google Play services (OptionalModuleApi): marks an API whose code is an optional
// module that ModuleInstall can download (here: the ML Kit subject segmenter).
package com.google.android.gms.common.api;

public interface OptionalModuleApi {
}
