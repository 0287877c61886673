/*
 * Carries an integer error code between processes as a Parcelable that holds a single int,
 * together with named constants and readable names for them.
 */
package com.cyvevo.books.dataholder;

import android.os.Parcel;
import android.os.Parcelable;

public class RpcErrorState implements Parcelable {
	/**
	 * These values cross the parcel as plain ints, so both sides must agree on these numbers.
	 */
	public static final int NO_ERR = 0, ERR_DB_BUSY = 1, ERR_DB_NO_OPEN = 2,
			ERR_DB_ALREADY_OPEN = 3, ERR_DB_COUNT_ERR = 4,
			ERR_SOCKET_WAS_CREATED = 5, ERR_CACH_NOT_INIT = 6;

	public int err;

	public static final Parcelable.Creator<RpcErrorState> CREATOR = new Parcelable.Creator<RpcErrorState>() {
		public RpcErrorState createFromParcel(Parcel in) {
			return new RpcErrorState(in);
		}

		public RpcErrorState[] newArray(int size) {
			return new RpcErrorState[size];
		}
	};

	/**
	 * Reads one int, matching the single int that writeToParcel writes.
	 */
	public void readFromParcel(Parcel in) {
		err = in.readInt();
	}

	public RpcErrorState() {
		this.err = NO_ERR;
	}

	private RpcErrorState(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(err);
	}

	@Override
	public String toString() {
		return getHumanReadable(err);
	}
	
	/**
	 * Maps each known constant to its name; any other value gives a generic text, for example 7
	 * gives "UNKNOWN err=<7>".
	 */
	public static String getHumanReadable(int err) {
		String str;
		switch (err) {
		case NO_ERR:
			str = "NO_ERR";
			break;
		case ERR_DB_BUSY:
			str = "ERR_DB_BUSY";
			break;
		case ERR_DB_NO_OPEN:
			str = "ERR_DB_NO_OPEN";
			break;
		case ERR_DB_ALREADY_OPEN:
			str = "ERR_DB_ALREADY_OPEN";
			break;
		case ERR_DB_COUNT_ERR:
			str = "ERR_DB_COUNT_ERR";
			break;
		case ERR_SOCKET_WAS_CREATED:
			str = "ERR_SOCKET_WAS_CREATED";
			break;
		case ERR_CACH_NOT_INIT:
			str = "ERR_CACH_NOT_INIT";
			break;
		default:
			str = "UNKNOWN err=<" + err + ">";
			break;
		}
		return str;
	}

}
