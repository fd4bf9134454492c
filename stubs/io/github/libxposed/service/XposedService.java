// Stand-in for the libxposed service library (io.github.libxposed:service), which no registry serves
// here: the framework's description that the module app reads once the service binds.
package io.github.libxposed.service;

public final class XposedService {
    private final int apiVersion;
    private final String frameworkName;
    private final long frameworkVersionCode;

    public XposedService(int apiVersion, String frameworkName, long frameworkVersionCode) {
        this.apiVersion = apiVersion;
        this.frameworkName = frameworkName;
        this.frameworkVersionCode = frameworkVersionCode;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public String getFrameworkName() {
        return frameworkName;
    }

    public long getFrameworkVersionCode() {
        return frameworkVersionCode;
    }
}
