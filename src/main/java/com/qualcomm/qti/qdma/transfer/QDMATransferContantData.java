/*
 * Parcelable carrier for the fields of one upload or download request. The three-argument
 * constructor sets the index, file name and URI. QDMATransferContantSetU then fills the upload
 * fields and QDMATransferContantSetD the download fields, and both set the shared connection type,
 * connection timer and request type. writeToParcel and the Parcel constructor move all fourteen
 * strings in one fixed order, so any field added or moved must change both in step. _A and
 * savedName are assigned only from a Parcel.
 */
package com.qualcomm.qti.qdma.transfer;

import android.os.Parcel;
import android.os.Parcelable;

public class QDMATransferContantData implements Parcelable {

    /* Upload */
    private String _M; // metadata
    private String _A; // application ID

    /* Download */
    private String _N; // file name
    private String _C; // client id
    private String _V; // client version
    private String _K; // additional key
    private String _S; // present size

    private String url;
    private String idx;
    private String savedName;

    /* same field */
    private String connType; // connection type
    private String connTimer; // connection timer

    private String requestType;
    private String requestSender;

    public QDMATransferContantData(String _idx, String _N, String _Uri) {
        this.idx = _idx;
        this._N = _N;
        this.url = _Uri;
    }

    /**
     * The read order must match writeToParcel exactly; a shifted order silently puts values into
     * the wrong fields.
     */
    public QDMATransferContantData(Parcel in) {
        idx = in.readString();
        _M = in.readString();
        _A = in.readString();
        _N = in.readString();
        _C = in.readString();
        _V = in.readString();
        _K = in.readString();
        _S = in.readString();
        url = in.readString();
        savedName = in.readString();
        connType = in.readString();
        connTimer = in.readString();
        requestType = in.readString();
        requestSender = in.readString();
    }

    /**
     * requestSender and the download fields are left with whatever values they already held.
     */
    public void QDMATransferContantSetU(String _M, String _C, String reqType,
            String connType, String connTimer) {
        this._M = _M;
        this._C = _C;
        this.connType = connType;
        this.connTimer = connTimer;
        this.requestType = reqType;
    }

    /**
     * _M and _A are left untouched, so a download object carries no metadata unless it was read
     * from a Parcel.
     */
    public void QDMATransferContantSetD(String _C, String _V, String _K, String _S,
            String sender, String reqType, String connType, String connTimer) {
        this._C = _C;
        this._V = _V;
        this._K = _K;
        this._S = _S;
        this.connType = connType;
        this.connTimer = connTimer;
        this.requestType = reqType;
        this.requestSender = sender;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(idx);
        out.writeString(_M);
        out.writeString(_A);
        out.writeString(_N);
        out.writeString(_C);
        out.writeString(_V);
        out.writeString(_K);
        out.writeString(_S);
        out.writeString(url);
        out.writeString(savedName);
        out.writeString(connType);
        out.writeString(connTimer);
        out.writeString(requestType);
        out.writeString(requestSender);
    }

    public String getIdx() {
        return idx;
    }
    public String getUri() {
        return url;
    }
    public String getFileName() {
        return _N;
    }

    public String getAppid() {
        return _A;
    }
    public String getMeta() {
        return _M;
    }

    public String getClientId() {
        return _C;
    }
    public String getClientVer() {
        return _V;
    }
    public String getAdditionKey() {
        return _K;
    }
    public String getPresentSize() {
        return _S;
    }

    public String getConnType() {
        return connType;
    }
    public String getConnTimer() {
        return connTimer;
    }


    public String getreqSender() {
        return requestSender;
    }

    public String getreqType() {
        return requestType;
    }

    /**
     * The platform looks up this public static field by the name CREATOR to rebuild objects from a
     * Parcel.
     */
    public static final Parcelable.Creator<QDMATransferContantData> CREATOR = new Parcelable.Creator<QDMATransferContantData>() {
        @Override
        public QDMATransferContantData createFromParcel(Parcel in) {
            return new QDMATransferContantData(in);
        }

        @Override
        public QDMATransferContantData[] newArray(int size) {
            return new QDMATransferContantData[size];
        }
    };
}
