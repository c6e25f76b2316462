/*
 * Lists, as decimal strings, the FaceEnumResult codes for which ErrorMessageHelper asks for the ID
 * photo again, since it tests contains("" + status); every other status gets the online video
 * text.
 */
package com.torvora.app.sjkh.util;

import java.util.Arrays;
import java.util.List;

import org.calvetix.nativeservice.FaceEnumResult;

/**
 * Face engine statuses that mean the ID photo could not be read, so it has to be uploaded again.
 */
public class ErrorCodes {

	public static final List<String> codes = Arrays.asList(
			"" + FaceEnumResult.EnumLocalStdImgNoFace,
			"" + FaceEnumResult.EnumLocalStdImgMultiFace,
			"" + FaceEnumResult.EnumLocalOCRFail,
			"" + FaceEnumResult.EnumEngineImgIsPoor,
			"" + FaceEnumResult.EnumEngineImgDataError,
			"" + FaceEnumResult.EnumEngineImgNotExist);
}
