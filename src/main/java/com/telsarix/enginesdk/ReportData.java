/*
 * Parcelable value carried by the report service calls: issuer, issue id and recipient strings,
 * plus a network type that can still change. Instances come from ReportData.Builder, which rejects
 * missing strings, or from CREATOR when unparcelling. writeToParcel and the parcel constructor
 * must keep the same field order.
 */
package com.telsarix.enginesdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class ReportData implements android.os.Parcelable {
    /**
     * The service stub uses this to rebuild the object after the non-zero marker.
     */
    public static final Creator<ReportData> CREATOR = new Creator<ReportData>() {
        @Override
        public ReportData createFromParcel(Parcel source)
        {
            return new ReportData(source);
        }

        @Override
        public ReportData[] newArray(int size)
        {
            return new ReportData[size];
        }
    };

    /**
     * The only mutable field; setNetworkType changes it after construction, while the three
     * strings are final.
     */
    public int networkType;
    public final String issuer;
    public final String issueID;
    public final String recipient;

    private ReportData(Parcel parcel)
    {
        // Reads in exactly the order writeToParcel writes: issuer, issueID, recipient,
        // networkType; reordering either side mixes up the fields.
        this.issuer = parcel.readString();
        this.issueID = parcel.readString();
        this.recipient = parcel.readString();
        this.networkType = parcel.readInt();
    }

    private ReportData(String vendor, String issueID, String userID, int nType)
    {
        this.issuer = vendor;
        this.issueID = issueID;
        this.recipient = userID;
        this.networkType = nType;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public void setNetworkType(int createdNetworkType)
    {
        this.networkType = createdNetworkType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.issuer);
        dest.writeString(this.issueID);
        dest.writeString(this.recipient);
        dest.writeInt(this.networkType);
    }

    public static final class Builder {
        /**
         * The fields are public, so they can be set directly instead of through the setters, with
         * the same check in build.
         */
        public int networkType;
        public String issuer;
        public String issueID;
        public String recipient;

        public ReportData build()
        {
            // Only the three strings are checked; networkType stays 0 when never set.
            if (this.issuer == null ||
                this.issueID == null ||
                this.recipient == null) {
                throw new IllegalStateException("Insufficient Report Data Properties");
            }

            return new ReportData(this.issuer, this.issueID, this.recipient, this.networkType);
        }

        public Builder setIssueID(String createdIssueID)
        {
            this.issueID = createdIssueID;
            return this;
        }

        public Builder setIssuer(String createdIssuer)
        {
            this.issuer = createdIssuer;
            return this;
        }

        public Builder setNetworkType(int createdNetworkType)
        {
            this.networkType = createdNetworkType;
            return this;
        }

        public Builder setRecipient(String createdRecipient)
        {
            this.recipient = createdRecipient;
            return this;
        }
    }
}
