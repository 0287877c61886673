/*
 * Maps the integer state codes 0 to 3 onto the four progress states; any other code gives null.
 */
package com.cyvevo.adobeDrm;

public enum StateProgress{
	NOT_STARTED, // 0
	IN_PROGRESS,
	FINISHED,
	ABORTED ;

	public static StateProgress fromInteger(int x) {
		switch(x) {
		case 0:
			return NOT_STARTED;
		case 1:
			return IN_PROGRESS;
		case 2:
			return FINISHED;
		case 3:
			return ABORTED;
		}
		return null;
	}
}
