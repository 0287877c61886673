package com.cyvevo.adobeDrm;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Java JNI interface class for load native implementation
 */
public class AdobeDrmJni {
	/**
	 * Set once in the constructor; every native callback below forwards to it, so it is never
	 * null.
	 */
	private AdobeDrmMessageCallBack adobeDrmCallBack;
	public AdobeDrmJni(AdobeDrmMessageCallBack adobeDrmCallBack) {
		if (adobeDrmCallBack == null) throw new NullPointerException("AdobeDrmCallBack must be not null");
		this.adobeDrmCallBack = adobeDrmCallBack;
	}
	/** Activate
	 * @param login Adobe user name
	 * @param password Adobe user password
	 * @return activation result, false if the native library is missing
	 */
	public boolean activate(String login, String password) {
		// Despite the name, this is the fallback result returned when the native library cannot be
		// linked.
		boolean exception = false;
		try {
			return activate0(login, password);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		return exception;
	}
	/** Deactivate
	 * @return deactivation result, false if the native library is missing
	 */
	public boolean deactivate() {
		boolean exception = false;
		try {
			return deactivate0();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		return exception;
		
	}
	public String getUserName() {
		String exception = null;
		try {
			return getUserName0();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			exception = null;
		}
		return exception;
	}
	/** Fulfilment
	 * @param uri source for fulfilment; for the "file" scheme only the path is passed
	 * @return fulfilment result  
	 */
	public boolean fulfilmentAdobeDRM(Uri uri) {
		boolean nativeRes = false;
		// A null uri or one without a scheme is never passed to native code and yields false.
		if (uri != null && !TextUtils.isEmpty(uri.getScheme())) {
			try {
				// For the "file" scheme only the path is handed to native code; for other schemes
				// the full uri string is passed.
				if ("file".equalsIgnoreCase(uri.getScheme()))
					nativeRes = fulfilmentAdobeDRM0(uri.getPath());
				else 
					nativeRes = fulfilmentAdobeDRM0(uri.toString());
				} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
		}
		return nativeRes;
	}
	/** Stop fulfilment process  
	 */
	public void fulfilmentAbort() {
		try {
			fulfilmentAbort0();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
	/** Error message callback from native module
	 * @param message error message. 
	 */
	public void errorMessage(String message){
		adobeDrmCallBack.errorMessageAdobeDrmCallback(message);
	}
	/** Progress state callback from native module
	 * @param stateProgress state code
	 * @param floatProgress progress value
	 */
	public void stateProgressChange(int stateProgress, float floatProgress){
		// Codes outside 0..3 reach the callback as a null state, so implementations must handle
		// null.
		adobeDrmCallBack.stateProgressChange(StateProgress.fromInteger(stateProgress), floatProgress);
	}
	/** Download complete callback from native module
	 * @param filename local filename. 
	 */
	public void downloadComplete(String filename) {
		adobeDrmCallBack.downloadComplete(filename);
	}
	private native boolean activate0(String login, String pass);
	private native String getUserName0();
	private native boolean deactivate0();
		
	private native boolean fulfilmentAdobeDRM0(String inputFileName);
	private native void fulfilmentAbort0();
}
