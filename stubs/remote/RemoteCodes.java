// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package remote;

public class RemoteCodes {
    public static final int offset = 0;
}
