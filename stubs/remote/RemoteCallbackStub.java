// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package remote;

import android.os.Binder;

import callback.LoadCallback;

/**
 * The binder the remote side answers a load request through.
 */
public class RemoteCallbackStub extends Binder {
    public final LoadCallback callback;

    public RemoteCallbackStub(LoadCallback callback) {
        this.callback = callback;
    }
}
