// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package binder;

public interface BinderCallback {
    void sendLoadRequest(Object sdkCores, Object listener);
}
