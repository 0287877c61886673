package com.cyvevo.books.dataholder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * ES<br>
 * Tamaño (ancho y alto) de una portada o thumbnail.
 */
public final class CoverSizes implements Comparable<CoverSizes>, Parcelable {
	/**
	 * Accepts digits, exactly one non-digit separator, digits, e.g. "120-160" or "120x160"; no
	 * sign, spaces or trailing text.
	 */
	private static Pattern sCoverSizesStringPattern = Pattern.compile("^(\\d+)\\D{1}(\\d+)$");

	public static final Creator<CoverSizes> CREATOR = new Creator<CoverSizes>() {
		@Override public CoverSizes createFromParcel(Parcel source) { return new CoverSizes(source); }
		@Override public CoverSizes[] newArray(int size) { return new CoverSizes[size]; }
	};
	
	public final int w, h;

	public CoverSizes(final int w, final int h) {
		this.h = h;
		this.w = w;
	}

	/**
	 * Reads h before w, matching the order writeToParcel writes them; both sides must change
	 * together.
	 */
	private CoverSizes(final Parcel in) {
		this.h = in.readInt();
		this.w = in.readInt();
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(this.h);
		dest.writeInt(this.w);
	}

	/**
	 * True when either side is zero or negative, e.g. 0x160 or 120x-1.
	 */
	public boolean hasProblem(){
		return h <=  0 || w <= 0;
	}
	
	@Override public String toString() {
		return "cover sizes width=" + w + " height=" + h;
	}
	
	/**
	 * ES<br>
	 * Constroyo un String para usar en el query na URI indicada para asi obtener el thumbnail 
	 * con las medidas indicadas 
	 * @return el formato para el parte del URI: integerW+"-"+integerH
	 */
	public String toPartUriString() {
		// Output parses back with fromString, e.g. w=120, h=160 gives "120-160".
		return Integer.toString(w)+"-"+Integer.toString(h);
	}

	/**
	 * ES<br>
	 * Obtenir de un String que ha sido obtenido con el metodo: toPartUriString() el plancho en si
	 * @param str String 
	 * @return el plancho si la String es correcta, si no null
	 */
	public static CoverSizes fromString(String str) {
		String w, h;
		Matcher m = sCoverSizesStringPattern.matcher(str);
		if (m.find()){
			w = m.group(1);
			h = m.group(2);

			// Digits longer than int range make parseInt throw NumberFormatException instead of
			// returning null.
			return new CoverSizes(Integer.parseInt(w), Integer.parseInt(h));
		} else {
			return null;
		}
	}

	@Override public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.h;
		result = prime * result + this.w;
		return result;
	}

	@Override public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CoverSizes other = (CoverSizes) obj;
		if (this.h != other.h) {
			return false;
		}
		if (this.w != other.w) {
			return false;
		}
		return true;
	}
	
	/**
	 * ES<br>
	 * Compara los planchos por su superficie (ancho * alto)
	 * @param o otro plancho
	 * @return negativo si o es mas grande, 0 si es igual, positivo si o es mas pequeño
	 */
	@Override 
	public int compareTo(final CoverSizes o) {
		int result;
		if (this == o){
			result = 0;
		} else {
			// The product is computed in int before widening to long, so large sides can overflow;
			// 100x100 gives 10000.
			final long mySquare = this.h*this.w;
			final long otherSquare = o.w*o.h;
			// Equal areas compare as 0 even when w and h differ, e.g. 100x200 and 200x100, while
			// equals returns false for them.
			result = Long.valueOf(mySquare).compareTo(otherSquare);
		}
		return result;
	}
}
