/*
 * Callbacks for each stage of a check: snapshot, face detection with position and head angles,
 * mouth and head-turn checks, speech and lip results, and the final verification with its score
 * and next step.
 */
package org.calvetix.nativeservice;

/**
 * What the face engine reports back; statuses are the FaceEnumResult codes.
 */
public interface FaceRecognizeListener {
	void OnSnapShot(int status);
	void OnDetectFaceStatus(int status);
	void OnDetectFaceInfo(int left, int top, int width, int height, float pitch, float yaw, float roll,
			float mouthOpened);
	void OnMouthDetectResult(int status);
	void OnHeadRotateDetectResult(int status);
	void OnSpeechRecogUpdate(String text);
	void OnSpeechRecogResult(int status);
	void OnSpeechLipRecogResult(int status);
	void OnFaceVerifyResult(int status, double score, String nextStep);
	/**
	 * Called with the recognised text while the user reads the digits aloud; true when it holds
	 * the digits asked for.
	 */
	boolean OnSpeechRecogCheckResult(String text);
}
