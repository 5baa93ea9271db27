// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package app.signal;

public class InitResult {
}
