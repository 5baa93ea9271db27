// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package remote;

import android.os.IBinder;

/**
 * The remote side's binder and the interface descriptor its calls start with.
 */
public class RemoteProxy {
    public final IBinder binder;
    public final String descriptor;

    public RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }
}
