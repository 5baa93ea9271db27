// Stand-in for a part of an ads SDK, which is not rebuilt here (see README).
package request;

import android.os.Parcel;

public class LoadRequest {
    public final String adUnitId;
    public final String query;

    public LoadRequest(String adUnitId, String query) {
        this.adUnitId = adUnitId;
        this.query = query;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(adUnitId);
        parcel.writeString(query);
    }
}
