/*
 * Picks one of two fixed dialog texts for a face verification status by looking the status up, as
 * a string, in ErrorCodes.codes; either text ends with the status in parentheses.
 */
package com.torvora.app.sjkh.common;

import com.torvora.app.sjkh.util.ErrorCodes;

/**
 * Turns a face verification status into the dialog to show: { type, text }, where type "1" asks
 * for the ID photo again and "2" sends the user to the online video.
 */
public class ErrorMessageHelper {

	public static String[] getErrorMessage(int status) {
		if (ErrorCodes.codes.contains("" + status)) {
			return new String[] { "1", "不能读取身份证照片信息，请重新上传身份证照片后再进行视频（" + status + "）" };
		}
		return new String[] { "2", "人脸识别服务异常，请通过“在线视频”进行验证（" + status + "）" };
	}
}
