/*
 * Holds one link shown on screen: its index, link type, target URI and a coordinate array. Each
 * rectangle takes six ints, with left, top, width and height at offsets 2 to 5. Equality, hashing
 * and ordering all use the index, URI and coordinates and ignore the link type, so the three stay
 * consistent. distTo measures how far a point lies from one of the link's rectangles.
 */
package com.cyvevo.bookviewer.lib;

import android.util.FloatMath;

import java.util.Arrays;

/**
 * Link on screen
 */
public class ScrLink implements Comparable<ScrLink> {
	public static final ScrLink[] EMPTY_ARRAY = new ScrLink[] {};
    public final int idx;
	public final DisplayLink dlink;
	public final String uri;
	public  final int[] coords;

	@Override
	public String toString() {
		return "ScrLink[type=" + dlink + ", uri=" + uri + "]";
	}

	ScrLink(int idx, int dl, String uri, int[] coords) {
        this.idx = idx;
		// dl must be a valid DisplayLink ordinal, or the array lookup throws.
		this.dlink = DisplayLink.VALUES[dl];
		// A null URI becomes an empty string so equals, hashCode and compareTo can call methods on
		// it.
		this.uri = uri != null ? uri : "";
		this.coords = coords;
	}

    @Override
    public int compareTo(ScrLink other) {
        if (this == other)
            return 0;
        if (idx != other.idx)
            return idx - other.idx;
        if (!uri.equals(other.uri))
            return uri.compareTo(other.uri);
        // Coordinates compare element by element, and when one array is a prefix of the other the
        // longer one is greater, so [1,2] vs [1,2,3] gives -1.
        if(!Arrays.equals(coords, other.coords)){
            for(int i=0; i < Math.max(coords.length, other.coords.length); i++){
                if (other.coords.length <= i) {
                    return 1;
                }
                if (coords.length <= i) {
                    return -1;
                }
                if (coords[i] != other.coords[i]) {
                    return coords[i] - other.coords[i];
                }
            }
        }
        return 0;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = prime * prime * idx + uri.hashCode();
        result = prime * result + Arrays.hashCode(coords);
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (obj instanceof ScrLink) {
            ScrLink other = (ScrLink) obj;
            if (idx != other.idx) return false;
            if (!uri.equals(other.uri)) return false;
            if (!Arrays.equals(coords, other.coords)) return false;
            return true;
        }
        return false;
    }

    /**
     * Returns 0 inside or on the edge of rectangle i, the straight-line distance to the nearest
     * corner in diagonal regions, and the axis distance beside an edge. For example, left 10, top
     * 20, width 30, height 10 gives right 40 and bottom 30; point (5,15) is top-left, so
     * sqrt(25+25) truncates to 7.
     */
    public int distTo(int i, int x, int y) {
        int l = coords[i * 6 + 2];
        int r = coords[i * 6 + 4] + l;
        int t = coords[i * 6 + 3];
        int b = coords[i * 6 + 5] + t;
        if (x >= l && x <= r && y >= t && y <= b) {
            return 0;			// inside
        } else if (x < l && y < t) {
            return (int) FloatMath.sqrt((l - x)*(l - x) + (t - y)*(t - y));	// left-top corner
        } else if (x < l && y > b) {
            return (int) FloatMath.sqrt((l - x)*(l - x) + (b - y)*(b - y));	// left-bottom corner
        } else if (x > r && y < t) {
            return (int) FloatMath.sqrt((r - x)*(r - x) + (t - y)*(t - y));	// right-top corner
        } else if (x > r && y > b) {
            return (int) FloatMath.sqrt((r - x)*(r - x) + (b - y)*(b - y));	// right-bottom corner
        } else if (x >= l && x <= r && y <= t) {
            return t - y;	// top
        } else if (x >= l && x <= r && y >= b) {
            return y - b;	// bottom
        } else if (y >= t && y <= b && x <= l) {
            return l - x;	// left
        } else if (y >= t && y <= b && x >= r) {
            return x - r;	// right
        }
        return Integer.MAX_VALUE;	// unable to calculate
    }
}
