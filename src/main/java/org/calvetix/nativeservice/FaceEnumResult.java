/*
 * Defines integer return codes for a face engine and its local native interface, grouped by
 * numeric range. Zero means success, the 100 to 700 ranges cover local interface, detection,
 * registration, quality and liveness statuses, and 1000 upward covers engine-side errors. The
 * codes are plain public static final ints, so callers compare results against these fields with
 * == or switch. getMessage turns any code into a display string, but it only embeds the number and
 * does not look up any of these constants.
 */
package org.calvetix.nativeservice;

/**
 * 人脸引擎返回值的定义
 *
 */
public class FaceEnumResult {
    /**
     * Zero is the general success value. Liveness results in the 700 range report their own
     * successes with nonzero codes such as 700 and 713, so a check for 0 alone would treat those
     * as failures.
     */
    public static final int EnumOK = 0;
    /**
     * Codes 100 to 131 form one contiguous block for the local interface. Every value in this
     * class differs from every other, so a single int identifies its meaning without extra
     * context.
     */
    public static final int EnumLocalUndefine = 100;					//本地接口没定义错误
    public static final int EnumLocalLoginError = 101;					//本地登陆错误
    public static final int EnumLocalfaceInfoError = 102;				//本地接口获取faceinfo错误
    public static final int EnumLocalNoFace = 103;						//本地接口图像中无人脸
    public static final int EnumLocalMultiFace = 104;					//本地接口图像中多个人脸
    public static final int EnumLocalStdImgNoFace = 105;				//本地接口授权图像中无人脸
    public static final int EnumLocalStdImgMultiFace = 106;			//本地接口授权图像中多个人脸
    public static final int EnumLocalFaceIsSmall = 107;				//本地接口脸部区域太小
    public static final int EnumLocalFaceIsBig = 108;                  //本地接口脸部区域太大
    public static final int EnumLocalIsBright = 109;					//本地接口图像太亮
    public static final int EnumLocalIsDark = 110;						//本地接口图像太暗
    public static final int EnumLocalImgIsBlur = 111;					//本地接口图像模糊
    public static final int EnumLocalIsWearGlasses = 112;				//本地接口图像戴眼睛
    public static final int EnumLocalNetError = 113;					//本地接口网络错误
    public static final int EnumLocalImgIsPoor = 114;					//本地接口图像质量差
    public static final int EnumLocalImgDataError = 115;				//本地接口图像数据非法
    public static final int EnumLocalImgIsLarge = 116;					//本地接口图像数据长度过大
    public static final int EnumLocalNewImgBufIsSmall = 117;			//本地接口新图像数据buff太小
    public static final int EnumLocalNoImg = 118;						//本地接口没有图像
    public static final int EnumLocalWriteFile = 119;					//本地接口写文件错误
    public static final int EnumLocalImgRoi = 120;						//本地接口截取人脸失败
    public static final int EnumLocalImgScale = 121;					//本地接口改变大小失败
    public static final int EnumLocalImgConvert = 122;					//本地接口图像转化格式失败
    public static final int EnumLocalInit = 123;						//本地反初始化失败
    public static final int EnumLocalInitDect = 124;					//本地接口反初始化动检失败
    public static final int EnumLocalInitKey = 125;					//本地接口加载关键点库失败
    public static final int EnumLocalInitQau = 126;					//本地接口加载质量库失败
    public static final int EnumLocalUnInit = 127;						//本地接口反初始化失败
    public static final int EnumLocalHttpInit = 128;					//本地接口网络初始化失败
    public static final int EnumLocalHttpUnInit = 129;					//本地接口网络反初始化失败
    public static final int EnumLocalNoStartA = 130;					//本地接口未启动动检分析
    public static final int EnumLocalIdFindError = 131;				//本地接口找不到身证号
    //本地接口Detect错误码
    public static final int EnumLocalKeyPoint = 300;					//关键点检测错误
    //本地接口RegisterError错误码
    public static final int EnumLocalRegUserIDorPwd = 400;				//注册人员设置id或者用户失败
    //本地接口Process错误码
    public static final int EnumLocalVideoBufNoFace = 200;				//视频图像中没有人脸数据
    /**
     * Declaration order does not follow numeric order, because the 300 and 400 codes appear before
     * this 200 block. The value, not its position in the file, decides which group a code belongs
     * to.
     */
    public static final int EnumLocalVideoImgIsLarge = 201;			//视频图像数据太大
    //本地接口db错误码
    public static final int EnumLocalMsgFaceIsSmall = 500;				//脸部图像中不够大
    /**
     * Codes 501 to 503 mark successive registration steps passing, while 500 reports a face that
     * is too small. This block therefore mixes progress messages with an error.
     */
    public static final int EnumLocalMsgFaceStand = 501;				//注册第2步, 脸部正面识别正确
    public static final int EnumLocalMsgSymScore = 502;				//注册第3步, 侧脸角度识别正确
    public static final int EnumLocalMsgWearGlasses = 503;				//注册第4步,无戴眼镜检测正确
    //本地接口状态错误码
    public static final int EnumLocalProcessBusy = 600;				//本地接口状态错误码
    //本地活体检测状态码
    public static final int EnumLocalDetectMouthOpen = 700;  			//张张嘴检测成功
    public static final int EnumLocalDetectMouthOpenTimeOut = 701;  	//张张嘴检测超时
    /**
     * The 700 block is also declared out of order, with 713 to 715 placed between 701 and 702.
     * Several codes here (700, 708, 710, 713, 716) report success and others report timeouts or
     * failures, so callers need to test the specific value.
     */
    public static final int EnumLocalDetectLipOk = 713;             	//对口型检测成功
    public static final int EnumLocalDetectLipFail = 714;              //对口型检测失败,口令和用户发声不一致
    public static final int EnumLocalDetectLipTimeOut = 715;           //对口型检测超时
    /**
     * Codes 702 to 707 each name one head-rotation direction timing out. Codes 708 and 709 cover
     * the nod in any direction, as success and timeout respectively.
     */
    public static final int EnumLocalHeadRotateDetectPitchU = 702; 	//向上俯仰超时
    public static final int EnumLocalHeadRotateDetectPitchD = 703; 	//向下俯仰超时
    public static final int EnumLocalHeadRotateDetectYawL = 704;   	//向左摇头超时
    public static final int EnumLocalHeadRotateDetectYawR = 705; 		//向右摇头超时
    public static final int EnumLocalHeadRotateDetectRollL = 706; 		//向左绕转超时
    public static final int EnumLocalHeadRotateDetectRollR = 707; 		//向右绕转超时
    public static final int EnumLocalHeadRotateDetect = 708; 			//向任意点点头成功
    public static final int EnumLocalHeadRotateDetectTimeOut = 709; 	//向任意点点头超时
    public static final int EnumLocalDetectSpeechOk = 710;             //发声检测成功
    public static final int EnumLocalDetectSpeechFail = 711;           //发声失败
    public static final int EnumLocalDetectSpeechTimeOut = 712;        //发声超时
    public static final int EnumLocalSnapshotOk = 716;                 //抓拍照片成功
    public static final int EnumLocalSnapshotTimeout = 717;            //抓拍照片超时
    public static final int EnumLocalOCRFail = 718;                    //OCR身份证解析失败
    //engine错误码
    public static final int EnumEngineNoFace = 1100;					//图像中未检测到人脸
    public static final int EnumEngineMultiFace = 1101;					//图像中检测到多个人脸
    public static final int EnumEngineFaceIsSmall = 1102;				//图像中人脸太小
    public static final int EnumEngineFaceIsBig = 1103;				    //图像中人脸太大
    public static final int EnumEngineIsBright = 1200;					//图像中人脸过亮
    public static final int EnumEngineIsDark = 1201;					//图像中人脸过暗
    public static final int EnumEngineImgIsBlur = 1202;					//图像中人脸像素化
    public static final int EnumEngineIsWearGlasses = 1203;				//图像中人脸配戴眼镜
    public static final int EnumEngineImgIsPoor = 1300;					//图像质量不符合标准
    public static final int EnumEngineImgDataError = 1301;				//图像格式不符合标准
    public static final int EnumEngineImgIsLarge = 1302;				//图像大小超过系统允许值
    public static final int EnumEngineImgIsSmall = 1303;				//图像大小低于系统允许值
    public static final int EnumEngineBufferTooSmall = 1304;			//图像缓冲空间太小
    /**
     * The 2000s cover feature extraction and recognition, the 2100s cover user registration
     * records, the 3000s cover request protocol and image upload, and the 4000s cover the state of
     * the engine service.
     */
    public static final int EnumEngineGetOrigFeatureError = 2000;		//图像原始特征提取失败
    public static final int EnumEngineOrigFeatureSizeError = 2001;		//图像原始特征维度错误
    public static final int EnumEngineGetKeyPtError = 2002;				//图像关键点检测失败
    public static final int EnumEngineGetPCAError = 2003;				//图像PCA特征提取失败
    public static final int EnumEnginePCAFeatureSizeError = 2004;		//图像PCA特征维度错误
    public static final int EnumEngineRecogError = 2005;				//图像识别比对失败
    public static final int EnumEngineSimilarityError = 2006;			//图像得分错误
    public static final int EnumEngineUserAlreadyRegistered = 2100;		//用户已经注册
    public static final int EnumEngineUserNotExist = 2101;				//用户不存在
    public static final int EnumEngineUserRegisterError = 2102;			//用户注册信息存储失败
    public static final int EnumEngineUserCancellationError = 2103;		//用户注销失败
    public static final int EnumEngineProtocolError = 3000;				//协议错误
    public static final int EnumEngineInfoIncomplete = 3001;			//参数信息不完整
    public static final int EnumEngineImgUploadError = 3002;			//图片上传失败
    public static final int EnumEngineImgNotExist = 3003;				//图片服务器上不存在
    public static final int EnumEngineTimeout = 4000;					//人脸引擎服务超时
    public static final int EnumEngineUnInitialized = 4001;				//人脸引擎服务未初始化
    public static final int EnumEngineBusy = 4002;						//人脸引擎服务繁忙
    public static final int EnumEngineParamBufferIsSmall = 4003;		//服务参数缓冲空间过小
    /**
     * The generic engine error sits at 1000, numerically below the specific engine blocks even
     * though it is declared last.
     */
    public static final int EnumEngineUndefine = 1000;					//引擎未定义错误

    /**
     * Builds the message purely by concatenating the number into a fixed pattern, so any int
     * yields a string, including values not defined above and negative ones. For example, 105
     * gives 返回码 = (105). The method never returns null and has no failing input.
     */
    public static String getMessage(int errCode) {
        String message="返回码 = ("+errCode+")";
        return message;
    }
}
