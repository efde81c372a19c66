/*
 * Carries a reserve result and a user ID through a Parcel. The result is written with Java
 * serialization and the ID as a string. The creator rebuilds the object by reading the two values
 * back in that same order.
 */
package jp.co.telvezo.oru.service;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.telvezo.oru.webapi.ReserveResult;

/**
 * IResolverView.start に渡す予約結果とユーザIDです。
 */
public class ResolverViewParam implements Parcelable {

    public final ReserveResult reserveResult;
    public final String userId;

    public ResolverViewParam(ReserveResult reserveResult, String userId) {
        this.reserveResult = reserveResult;
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        // Zero reports that no special contents, such as file descriptors, are included.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(reserveResult);
        dest.writeString(userId);
    }

    public static final Parcelable.Creator<ResolverViewParam> CREATOR = new Parcelable.Creator<ResolverViewParam>() {
        @Override
        public ResolverViewParam createFromParcel(Parcel source) {
            // Reads the serializable first and the string second, matching writeToParcel, and a
            // different order on either side would misread the parcel.
            return new ResolverViewParam((ReserveResult) source.readSerializable(), source.readString());
        }

        @Override
        public ResolverViewParam[] newArray(int size) {
            return new ResolverViewParam[size];
        }
    };
}
