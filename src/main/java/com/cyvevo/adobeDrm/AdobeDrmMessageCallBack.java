package com.cyvevo.adobeDrm;

/**
 * Interface class for native callbacks
 *
 */
public interface AdobeDrmMessageCallBack {
	/** Error message callback from native module
	 * @param message error message. 
	 */
	public void errorMessageAdobeDrmCallback(String message);
	/** Progress state callback from native module
	 * @param stateProgress state
	 * @param floatProgress progress value
	 */
	public void stateProgressChange(StateProgress stateProgress, float floatProgress);
	/** Download complete callback from native module
	 * @param filename local filename. 
	 */
	public void downloadComplete(String filename);
	

}
