// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package sdk;

public interface FailureListener {
    void onSuccess(Object result);

    void onFailure(Throwable failure);
}
