// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package remote;

public interface IRemoteSdk {
    Object getService();
}
