/*
 * Runs an identity check in front of the camera, using a singleton face engine that reports
 * results through the listener callbacks in this activity. A VerifyTask starts the engine off the
 * UI thread and then starts face detection. After that, the action button takes a snapshot and
 * uploads it, then starts recording and plays a turn-left voice prompt. Head-rotation detection
 * follows, then an optional spoken confirmation, then face verification against the ID-card image
 * and a server auth request. The callbacks set shared boolean flags and post codes to MainHandler,
 * which does all UI work. Once every flag is set, a police-database check runs, and on success a
 * background upload service starts and the result goes back to the caller.
 */
package com.torvora.app.sjkh.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvora.app.sjkh.common.ErrorMessageHelper;
import com.torvora.app.sjkh.common.ResourceHelper;
import com.torvora.app.sjkh.service.BlockUploadService;
import com.torvora.app.sjkh.util.ActivityHelper;
import com.torvora.app.sjkh.util.AudioUtil;
import com.torvora.app.sjkh.util.AuthRequestHelper;
import com.torvora.app.sjkh.util.FileSaver;
import com.torvora.app.sjkh.util.FileUploadUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.calvetix.activity.SetFaceView;
import org.calvetix.camera.BasedActivity;
import org.calvetix.camera.BlockCameraSurfaceView;
import org.calvetix.camera.CameraInterface;
import org.calvetix.model.Face;
import org.calvetix.nativeservice.FaceEnumResult;
import org.calvetix.nativeservice.FaceRecognize;
import org.calvetix.nativeservice.FaceRecognizeListener;
import org.calvetix.nativeservice.SpeechRecognizeHelper;

/**
 * 视频见证话术和活体检测
 */
public class BlockSVideoVerifyActivity extends BasedActivity implements FileUploadUtil.UploadCallback, AuthRequestHelper.AuthListener, FaceRecognizeListener{

	private static final String TAG = "BlockSVideoVerifyActivity";
	/**
	 * Singleton engine fetched in VerifyTask.doInBackground and then used from the handler and the
	 * lifecycle methods. It stays null until that task has run, so no handler code that touches it
	 * should run before then.
	 */
	private FaceRecognize faceRecognizer;

	/**
	 * Request code for the video preview screen. onActivityResult only acts on results that carry
	 * this code.
	 */
	private static final int REQUEST_CODE_SVIDEO = 20;
	private static final short LIMIT_COUNT_NO_CONNECTION = 1;	// 连接服务器失败最大次数
	private static final short LIMIT_COUNT_FACE_VERIFY = 3; 	// 人脸识别最大次数
	private static final short LIMIT_COUNT_SPEECH_VERIFY = 5; 	// 语音识别最大次数
	/**
	 * Self-reposting poll message that waits until all stage flags are true before the final check
	 * starts.
	 */
	private static final int CHECK_STATUS_REPEAT = 1000;
	/**
	 * Codes that the detection callbacks post to MainHandler. Their values must not clash with the
	 * raw step codes 0–60 handled in the same switch.
	 */
	private static final int MOUTHOPEN_VERIFY_FAILED = 1001;
	private static final int HEADROTATE_VERIFY_FAILED = 1002;
	private static final int SPEECH_VERIFY_FAILED = 1003;
	private static final int OPENMOUTH_VERIFY_SUCCESS = 2002;
	private static final int HEADROTATE_VERIFY_SUCCESS = 2001;
	private static final int MSG_UPDATE_TIP = 4001;
	private static final int MSG_UPDATE_ALERT = 4002;
	private static final int START_PLAY_AUDIO = 3000;
	/**
	 * Public codes, so that other components holding the handler can post face-in-area changes and
	 * dialog requests.
	 */
	public static final int MSG_ALERT_IN_AREA = 5001;
	public static final int MSG_ALERT_IN_AREA_CLEAR = 5002;
	public static final int MSG_SHOW_DIALOG = 5003;		// 弹框处理
	public static final int MSG_SHOW_DIALOG_EXT = 5004;		// 扩展：弹框处理
	public static final int MSG_UPLOAD_PHOTO = 5005;  //上传照片
	
	private static final int MSG_PHOTO_UPLOAD_SUCCESS = 2003;

	/**
	 * Values stored in cmdIndex. They are also used as indexes into alertMsgList, so the order of
	 * the two must stay aligned.
	 */
	private static final short CMD_START_VIDEO_VERIFY = 0;
	private static final short CMD_START_OPEN_MOUTH_VERIFY = 1;
	private static final short CMD_START_TURN_LEFT_VERIFY = 2;
	private static final short CMD_START_SPEECH_VERIFY = 3;
	private static final short CMD_START_TAKE_PHOTO = 4;
	private static final short CMD_RETAKE_PHOTO = 5;

	// -------------------------------------------
	private ImageButton backBtn;
	private ActivityHelper loadingDialogHelper;
	private Button previewBtn;

	// -------------------------------------------
	private String strUserName;
	private String strIPAddress;
	private String strFtpServer;
	private String strIdCardUrl;
	private String cookiestr;
	private String cookieDomain;
	private String strUserId;
	private String picUploadUrl; // 头像上传地址
	private String videoUploadUrl; // 视频上传地址
	private String authUrl;		// 实名认证地址
	private String notifyUrl;
	private String confirmMind;
	private String policeVerifyUrl;	// 公安库验证地址

	// -------------------------------------------
	private short faceVerifyCount = 0;
	/**
	 * Counts face-engine verification errors. With LIMIT_COUNT_NO_CONNECTION = 1, one error
	 * retries and the next one ends in a dialog.
	 */
	private short connecteCount = 0;
	/**
	 * Counts photo upload attempts. It is incremented before each upload, and onUploadFailure
	 * retries only while it is below 2, so at most two attempts are made.
	 */
	private short uploadPhotoCount = 0;
	/**
	 * Static, but written from the instance array in onCreate. It bounds the lookup in
	 * updateAlertInfo.
	 */
	private static short alertMsgListSize;
	/**
	 * Indexed by cmd codes: 1 is mouth, 2 is head rotation, 3 is speech. Entries 0 and 4 are
	 * empty, so those commands show no alert text.
	 */
	private String[] alertMsgList = new String[] { "",
			"系统无法识别，请重新开始", // 张嘴检测失败
			"系统无法识别，请重新开始", // 偏头检测失败
			"系统无法识别您所说的内容，请根据提示重新回答“是”或“对”", // 语音识别失败
			"" };
	/**
	 * Chooses what the action button does on its next click. Failure handlers set it to the step
	 * that has to be retried.
	 */
	private int cmdIndex = CMD_START_VIDEO_VERIFY;
	/**
	 * Step codes paired by position with listStepNames. OnDetectFaceStatus and
	 * OnSpeechRecogCheckResult read the entry at nStep.
	 */
	private int listSteps[] = { 52, // 张嘴检测
			51, // 偏头检测
			56, // 拍照
			57, // 录像
			53, // 语音检测
			54, // 唇语检测
			55 // 人脸识别
	};
	private String[] listStepNames = { "开始张嘴检测", "开始偏头检测", "拍照", "开始录像",
			"开始语音检测", "开始唇语检测", "开始人脸识别" };
	private AudioUtil audioPlayer;
	/**
	 * Index into listSteps that the engine callbacks use to tell the current step apart.
	 */
	private int nStep = 0;
	/**
	 * True between StartRecord and StopRecord. Message 57 toggles recording based on this flag, so
	 * it must always match the engine's real state.
	 */
	private boolean bRecording = false;

	// -------------------------------------------
	private boolean mouthOpenIsOk = true;
	private boolean headRotateIsOk = false;
	private boolean takePhotoIsOk = false;
	private boolean speechIsOk = true;
	private boolean speechLipIsOk = false;
	private boolean faceVerifyIsOk = false;
	private boolean answerYes = false;

	private String openMouthVoiceUrl = "https://app.example/voice/openMouth.wav"; // 张嘴语音
	private String faceLeftVoiceUrl = "https://app.example/voice/left.wav"; // 向左语音
	private String confirmVoiceUrl = "https://app.example/voice/confirm.wav"; // 询问语音
	/**
	 * Tip and question clips played in order by START_PLAY_AUDIO and OnSpeechRecogResult. The two
	 * counters are reset there and point at the next clip.
	 */
	private String[] voiceTipArray = { };
	private short voiceTipNo = 0;
	private String[] voiceQuestionArray = { };
	private short voiceQuestionNo = 0;
	/**
	 * Directory for downloaded voice clips, the snapshot and the video. It is set only when
	 * external storage is mounted, so otherwise it stays null.
	 */
	private String voiceFileDirPath;
	/**
	 * Local paths filled in by onDownloadCompletion. Until a download lands, or if the file is
	 * missing, playback falls back to the remote URL.
	 */
	private String voiceFileNameOpenMouth;
	private String voiceFileNameTurnLeft;
	private String voiceFileNameConfirm;
	/**
	 * Created only when confirmMind is "1", and used only in that same case.
	 */
	private AudioUtil confirmVoicePlayer;
	/**
	 * Snapshot path. It is written by takePicture, read by uploadPhoto, and the file is deleted
	 * after a successful image upload.
	 */
	private String picFilePath = "";
	private String videoFilePath = "";

	// -------------------------------------------
	private String textSpeech;
	private String textSpeeched;
	private ImageButton actionBtn;
	private Button renewBtn;
	private TextView alertTextView;
	private TextView faceInArea;

	// -------------------------------------------
	private ViewGroup tipVGMouthOpen;
	private TextView tipTextView;
	private static final String OPEN_MOUTH_TIP = "请缓慢张开嘴巴";
	private static final String FACE_LEFT_TIP = "请缓慢向左转头";
	private static final String YES_NO_TIP = "请根据语音提示回答“是”或“对”";
	/**
	 * Shared uploader. Its results come back through onStartUpload, onUploadSuccess and
	 * onUploadFailure, using the type strings "IMAGE" and "VIDEO".
	 */
	private FileUploadUtil uploadUtil;

	// =============================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// requestWindowFeature above has to run before setContentView, or the framework rejects
		// the feature request.
		setContentView(ResourceHelper.getResourceId("layout",
				"block_activity_verify"));

		// The voice clip URLs come from the caller's page URL. For example, ".../indexnew" becomes
		// ".../voice/openMouth.wav". Every occurrence of "indexnew" is replaced, and the extra
		// must be present.
		String url = getIntent().getStringExtra("serverUrl");
		openMouthVoiceUrl = url.replaceAll("indexnew", "voice/openMouth.wav");
		faceLeftVoiceUrl = url.replaceAll("indexnew", "voice/left.wav");
		confirmVoiceUrl = url.replaceAll("indexnew", "voice/confirm.wav");

		// Must be set before any alert lookup. With five entries, indexes 0–4 are valid.
		alertMsgListSize = (short) alertMsgList.length;

		loadingDialogHelper = new ActivityHelper(this);
		initData();
		initBackBtn();
		initActionBtn();
		initRenewBtn();
		initPreviewBtn();
		initSurfaceView();

		// The handler is created before VerifyTask runs, because the task's onPostExecute posts to
		// it.
		mMainHandler = new MainHandler();
		VerifyTask mVT = new VerifyTask();
		mVT.execute("");
		bRecording = false;

		// 初始化文件通用工具方法。
		uploadUtil = new FileUploadUtil(this);

		// 语音播放实现
		initAudioPlayer();

		// 问询语音播放
		if ("1".equals(confirmMind)) {
			initConfirmVoicePlayer();
		}

		// 提示信息
		initTipViewGroup();

		// 人脸照片拍摄
		cmdIndex = CMD_START_TAKE_PHOTO;

		// Starts with cmdIndex on the photo step, so the first action-button click takes the
		// snapshot. Voice clips download in the background, and the play calls check whether the
		// local file exists yet.
		downloadVoiceFile();
	}

	/**
	 * Requests each clip. Each completed download arrives in onDownloadCompletion, which matches
	 * it back to its URL by file name. The confirmation clip is fetched only when confirmMind is
	 * "1".
	 */
	private void downloadVoiceFile() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sd = Environment.getExternalStorageDirectory();
			voiceFileDirPath = sd.getAbsolutePath() + "/SJKH";
		}

		FileUploadUtil downloader = new FileUploadUtil(this);
		downloader.download(openMouthVoiceUrl);
		downloader.download(faceLeftVoiceUrl);
		if ("1".equals(confirmMind)) {
			downloader.download(confirmVoiceUrl);
		}
	}

	// 提示信息
	private void initTipViewGroup() {
		tipVGMouthOpen = (ViewGroup) findViewById(ResourceHelper.getResourceId(
				"id", "vg_img_tip_mouthopen"));
		tipTextView = (TextView) findViewById(ResourceHelper.getResourceId(
				"id", "tv_tip"));
		alertTextView = (TextView) findViewById(ResourceHelper.getResourceId(
				"id", "tv_alert"));
		faceInArea = (TextView) findViewById(ResourceHelper.getResourceId("id",
				"tv_alert_in_area"));
	}

	// 问询语音播放
	private void initConfirmVoicePlayer() {
		// When the confirmation question finishes, face verification (message 55) is posted with a
		// 2000 ms delay.
		confirmVoicePlayer = new AudioUtil(this);
		confirmVoicePlayer
				.setCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						// 问询语音播放完毕后开始人脸识别
						mMainHandler
								.sendEmptyMessageDelayed(55,
										2000);
					}
				});
	}

	// 语音播放实现
	private void initAudioPlayer() {
		// The volume value set before each play call acts as a stage tag, and the completion
		// listener reads it back. 1 means a mouth or turn-left prompt, 2 means a tip, and 3 means
		// a question.
		audioPlayer = new AudioUtil(this);
		audioPlayer
				.setCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						switch (audioPlayer.getVolume()) {
						case 1: // 张嘴或左转头语音播放完毕
							// Starts whichever motion check is still pending: mouth (52) first,
							// then head rotation (51). If both flags are already true, nothing is
							// posted.
							if (!mouthOpenIsOk) {
								mMainHandler
										.obtainMessage(52)
										.sendToTarget();
							} else if (!headRotateIsOk) {
								mMainHandler
										.obtainMessage(51)
										.sendToTarget();
							}
							break;
						case 2: // 语音提示播放完毕，开始问询
							// After a tip, the current question is played with tag 3, so its
							// completion starts speech recognition.
							try {
								audioPlayer.setVolume((short) 3);
								audioPlayer
										.play(voiceQuestionArray[voiceQuestionNo]);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							break;
						case 3: // 问询语音播放完毕，开始语音识别
							// Starts speech recognition (message 53) once the question clip has
							// ended.
							mMainHandler
									.obtainMessage(
											53)
									.sendToTarget();
							break;
						}
					}
				});
	}

	private void initSurfaceView() {
		// Resets the surface view's verification counters and flags, and sets the face frame to
		// 70% width and 60% height.
		surfaceView = (BlockCameraSurfaceView) findViewById(ResourceHelper
				.getResourceId("id", "cameraSurfaceView1"));
		surfaceView.verifyFace_success_count = 0;
		surfaceView.verifyFace_count = 0;
		surfaceView.isFirst = true;
		surfaceView.isSend = false;
		surfaceView.strType = "login";
		surfaceView.setW_percent(70);
		surfaceView.setH_percent(60);

		int surfaceWidth = surfaceView.getWidth();
		int surfaceHeight = surfaceView.getHeight();

		// Copies the view's current size into CameraInterface's static fields, where other camera
		// code reads it.
		CameraInterface.screen_width_px = surfaceWidth;
		CameraInterface.screen_height_px = surfaceHeight;
		CameraInterface.fixH = 0;
	}

	private void initPreviewBtn() {
		previewBtn = (Button) findViewById(ResourceHelper.getResourceId("id",
				"btn_preview"));
		// Opens the preview for the recorded video. If the preview returns result 1 under
		// REQUEST_CODE_SVIDEO, the upload starts in onActivityResult.
		previewBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BlockSVideoVerifyActivity.this,
						VideoPreviewActivity.class);
				intent.putExtra("videoFilePath", videoFilePath);
				startActivityForResult(intent, REQUEST_CODE_SVIDEO);
			}
		});

	}

	private void initRenewBtn() {
		renewBtn = (Button) findViewById(ResourceHelper.getResourceId("id",
				"btn_renew"));
		// Restarts from head rotation. It clears the stage flags but not the retry counters or
		// cmdIndex, and it does not toggle recording.
		renewBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 重置变量。
				((BlockCameraSurfaceView) surfaceView).isVerifyFaceSuccess = false;
				mouthOpenIsOk = true;
				headRotateIsOk = false;
				takePhotoIsOk = false;
				speechIsOk = true;
				speechLipIsOk = false;
				faceVerifyIsOk = false;
				answerYes = false;

				updateTipView(
						FACE_LEFT_TIP,
						ResourceHelper.getResourceId("drawable", "headrotate"));
				// If playing the voice prompt throws, head-rotation detection (51) starts directly
				// so the flow does not stall.
				try {
					// 播放左转头语音
					audioPlayer.setVolume((short) 1);
					if (voiceFileNameTurnLeft != null
							&& new File(voiceFileNameTurnLeft).exists()) {
						audioPlayer.play(voiceFileNameTurnLeft);
					} else {
						audioPlayer.play(faceLeftVoiceUrl);
					}
				} catch (Exception e) {
					mMainHandler
							.obtainMessage(51)
							.sendToTarget();
					e.printStackTrace();
				}

				// Both buttons stay hidden until a failure handler calls updateAlertInfo again.
				actionBtn.setVisibility(View.INVISIBLE);
				renewBtn.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void initActionBtn() {
		actionBtn = (ImageButton) findViewById(ResourceHelper.getResourceId(
				"id", "imgbtn_action"));
		actionBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// cmdIndex picks the action. The photo case also switches to
				// CMD_START_VIDEO_VERIFY and starts the video flow right away in the same click.
				switch (cmdIndex) {
				case CMD_START_VIDEO_VERIFY:
					startVerify();
					break;
				case CMD_START_OPEN_MOUTH_VERIFY:
					updateTipView(
							OPEN_MOUTH_TIP,
							ResourceHelper.getResourceId("drawable", "open"));
					mMainHandler
							.obtainMessage(52)
							.sendToTarget();
					break;
				case CMD_START_TURN_LEFT_VERIFY:
					updateTipView(
							FACE_LEFT_TIP,
							ResourceHelper.getResourceId("drawable",
									"headrotate"));
					mMainHandler
							.obtainMessage(51)
							.sendToTarget();
					break;
				case CMD_START_SPEECH_VERIFY:
					mMainHandler.obtainMessage(53)
							.sendToTarget();
					break;
				case CMD_START_TAKE_PHOTO:
					takePicture();
					cmdIndex = CMD_START_VIDEO_VERIFY;
					startVerify();
					break;
				case CMD_RETAKE_PHOTO:
					takePicture();
					break;
				}

				// The alert text and the button are hidden after every action. Failure handlers
				// show them again.
				hideAlertInfo();
			}
		});

	}

	private void initBackBtn() {
		backBtn = (ImageButton) findViewById(ResourceHelper.getResourceId("id",
				"imgbtn_back"));
		// Leaving returns result -1 with an empty command.
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BlockSVideoVerifyActivity.this.returnToCallActivity(
						-1, "");
			}
		});
	}

	private void initData() {
		// Reads the caller's settings from intent extras. Any missing extra is null, and later
		// code such as policeVerify calls methods on these values.
		Intent jsonData = getIntent();
		strUserName = jsonData.getStringExtra("username");
		strIPAddress = jsonData.getStringExtra("ipAddress");
		strFtpServer = jsonData.getStringExtra("ftpserver");
		strIdCardUrl = jsonData.getStringExtra("idCardUrl");
		cookiestr = jsonData.getStringExtra("cookiestr");
		cookieDomain = jsonData.getStringExtra("cookieDomain");
		picUploadUrl = jsonData.getStringExtra("picUploadUrl");
		videoUploadUrl = jsonData.getStringExtra("videoUploadUrl");
		confirmMind = jsonData.getStringExtra("confirmMind");
		authUrl = jsonData.getStringExtra("authUrl");
		strUserId = jsonData.getStringExtra("userId");
		policeVerifyUrl = jsonData.getStringExtra("policeVerifyUrl"); // 公安库验证地址
		notifyUrl = jsonData.getStringExtra("notifyUrl"); // 通知开户流程总控地址
	}

	/**
	 * The alert text is shown only for a non-empty entry within range. For example, cmdIndex 2
	 * shows the head-rotation message, 4 maps to "" and shows nothing, and 5 is not below 5, so no
	 * lookup happens.
	 */
	private void updateAlertInfo(int iIndex) {
		String msg = null;

		if (iIndex < alertMsgListSize) {
			msg = alertMsgList[iIndex];
		}
		if (msg != null && !"".equals(msg)) {
			alertTextView.setVisibility(View.VISIBLE);
			alertTextView.setText(msg);
		}

		// The action button is always shown with the start image, so the user can retry the step
		// stored in cmdIndex.
		actionBtn.setVisibility(View.VISIBLE);
		actionBtn
				.setBackgroundResource(ResourceHelper.getResourceId("drawable",
						"start"));

		switch (iIndex) {
		case CMD_START_TURN_LEFT_VERIFY:
			break;
		case CMD_START_OPEN_MOUTH_VERIFY:
			break;
		case CMD_RETAKE_PHOTO:
			break;
		case CMD_START_SPEECH_VERIFY:
			break;
		}
	}

	private void hideAlertInfo() {
		alertTextView.setVisibility(View.INVISIBLE);
		actionBtn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Posts 57, which starts recording if none is running and stops it otherwise. It then plays
	 * the turn-left prompt tagged 1, whose completion starts head-rotation detection.
	 */
	private void startVerify() {
		mMainHandler.obtainMessage(57)
				.sendToTarget();
		updateTipView(FACE_LEFT_TIP,
				ResourceHelper.getResourceId("drawable", "headrotate"));

		// Uses the downloaded clip when its file exists, and otherwise streams the URL. On any
		// exception it starts detection (51) directly.
		try {
			// 播放左转头语音
			audioPlayer.setVolume((short) 1);
			if (voiceFileNameTurnLeft != null
					&& new File(voiceFileNameTurnLeft).exists()) {
				audioPlayer.play(voiceFileNameTurnLeft);
			} else {
				audioPlayer.play(faceLeftVoiceUrl);
			}
		} catch (Exception e) {
			mMainHandler.obtainMessage(51)
					.sendToTarget();
			e.printStackTrace();
		}
	}

	/**
	 * Shows the tip group and text. The drawable id is passed in, but this method does not read
	 * it.
	 */
	private void updateTipView(String text, int nDrawableId) {
		tipVGMouthOpen.setVisibility(View.VISIBLE);
		tipTextView.setVisibility(View.VISIBLE);
		tipTextView.setText(text);
	}

	private void hideTipView() {
		tipVGMouthOpen.setVisibility(View.INVISIBLE);
	}

	/**
	 * Plays the open-mouth prompt after confirmation. CMD_START_OPEN_MOUTH_VERIFY equals 1, which
	 * is the stage-1 tag.
	 */
	private void showRecordDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("接下来您需录制一段视频");
		alertDialog.setMessage("请确保本人操作且手机的麦克风、扬声器、摄像头可以正常使用");
		alertDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						updateTipView(
								OPEN_MOUTH_TIP,
								ResourceHelper.getResourceId("drawable", "open"));
						// On a playback error, mouth detection (52) starts without the prompt.
						try {
							// 播放张嘴语音
							audioPlayer.setVolume(CMD_START_OPEN_MOUTH_VERIFY);
							if (voiceFileNameOpenMouth != null
									&& new File(voiceFileNameOpenMouth)
											.exists()) {
								audioPlayer.play(voiceFileNameOpenMouth);
							} else {
								audioPlayer.play(openMouthVoiceUrl);
							}
						} catch (Exception e) {
							mMainHandler
									.obtainMessage(52)
									.sendToTarget();
							e.printStackTrace();
						}
					}

				});
		alertDialog.create().show();
	}

	// 选择重新开始或转在线视频
	private void showSelectWayDialog(String msg) {
		// Offers two choices: go back to the caller for online video (result -100), or restart the
		// whole verification here.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("");
		alertDialog.setMessage(msg);
		alertDialog.setNegativeButton("在线视频",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BlockSVideoVerifyActivity.this.returnToCallActivity(
								-100, "showVideoSelection();");
					}

				});
		alertDialog.setPositiveButton("重新开始",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 重置变量
						((BlockCameraSurfaceView) surfaceView).isVerifyFaceSuccess = false;
						// A restart clears the stage flags and both retry counters, unlike the
						// renew button, so a new round gets the full retry limits again.
						mouthOpenIsOk = true;
						headRotateIsOk = false;
						speechIsOk = true;
						speechLipIsOk = false;
						faceVerifyIsOk = false;
						answerYes = false;
						faceVerifyCount = 0;
						connecteCount = 0;
						
						// Resets to CMD_START_VIDEO_VERIFY. startVerify's message 57 then starts
						// recording again if stopVerify had stopped it.
						cmdIndex = 0;
						
						startVerify();
					}
				});

		alertDialog.show();
	}

	/**
	 * Both buttons return -1. The command string tells the caller which page to load: the photo
	 * step or manual video.
	 */
	private void showUploadPicOrOnlineVideoDialog(String msg) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton("返回修改",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BlockSVideoVerifyActivity.this.returnToCallActivity(-1,
								"CRHloadPage(\"/returnPhoto.do\")");
					}

				});
		alertDialog.setNegativeButton("人工视频",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BlockSVideoVerifyActivity.this.returnToCallActivity(-1,
								"CRHloadPage(\"/goOnlineVideo.do\")");
					}

				});
		alertDialog.create().show();
	}

	// 提示转在线视频见证
	private void showToServiceVerifyDialog(String title, String msg) {
		// Single-button dialog that returns -100 with the online-video command.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BlockSVideoVerifyActivity.this.returnToCallActivity(
								-100, "showVideoSelection();");
					}

				});
		alertDialog.show();
	}

	/**
	 * Prepares the face engine off the UI thread. doInBackground returns the first non-zero error
	 * code as text, or "0". onPostExecute then runs on the UI thread and starts detection.
	 */
	private class VerifyTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			// Init must succeed before Validate, and Validate before SetListener. Each failure
			// returns early with its code.
			faceRecognizer = FaceRecognize.getInstance();

			int nRet = faceRecognizer.Init(strIPAddress, 8, "FR_ACCOUNT", "FR_PASSWORD");
			Log.i(TAG, "fr.Init() = " + nRet);
			if (nRet != 0) {
				return "" + nRet;
			}

			nRet = faceRecognizer.Validate("FR_ACCOUNT", "FR_PASSWORD");
			Log.i(TAG, "fr.Validate() = " + nRet);
			if (nRet != 0) {
				return "" + nRet;
			}

			// The SetListener result is only logged. This activity receives every engine callback
			// from here on.
			nRet = faceRecognizer
					.SetListener(BlockSVideoVerifyActivity.this);
			Log.i(TAG, "fr.SetListener() = " + nRet);

			return "0";
		}

		@Override
		protected void onPostExecute(String result) {
			// Detection (message 1) starts 10 ms later, and only when both Init and Validate
			// returned 0.
			if (Integer.parseInt(result) == 0) {
				// 开始人脸检测
				mMainHandler
						.sendEmptyMessageDelayed(
								1, 10);
			}
		}
	}

	/**
	 * Central dispatcher on the main thread. Engine callbacks post codes here, so view and engine
	 * calls happen in one place, whatever thread a callback arrives on.
	 */
	public class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after finish() are dropped, so no views or engine calls are
			// touched during teardown.
			if (!BlockSVideoVerifyActivity.this.isFinishing()) {
				switch (msg.what) {
				case 0:
					// obj must be a Face array, or the cast fails.
					Face[] faces = (Face[]) msg.obj;
					surfaceView.setFaces(faces);
					break;
				// 开始人脸检测
				case 1:
					faceRecognizer.StartDetectFace();
					break;
				case 2:
					surfaceView.clearFaces();
					break;
				case 4:
					surfaceView.drawVerifyFaceSuccessPrompt();
					break;
				case 6:
					// Shows the failure prompt and then leaves immediately with result -2 and the
					// video-selection command.
					surfaceView.drawVerifyFaceFailPrompt();
					returnToCallActivity(-2, "showVideoSelection();");
					break;
				// 张嘴检测
				case 52:
					// Mouth-open detection starts, and its outcome arrives in OnMouthDetectResult.
					faceRecognizer.StartMouthOpenDetect(5);
					break;
				// 偏头检测
				case 51:
					Random random_head = new Random();
					int n4Type = Math.abs(random_head.nextInt()) % 4 + 1;
					String title = "请轻微向";
					switch (n4Type) {
					case 1:
						title += "左";
						break;
					case 2:
						title += "右";
						break;
					case 3:
						title += "上";
						break;
					case 4:
						title += "下";
						break;
					}
					title += "转头并稍等";
					// Head-rotation detection starts, and its outcome arrives in
					// OnHeadRotateDetectResult.
					faceRecognizer.StartHeadRotateDetect(1, 5, 5);
					break;
				// 语音识别
				case 53:
					// Plain speech recognition with no expected text. OnSpeechRecogCheckResult
					// accepts any result for this step.
					textSpeech = "";
					textSpeeched = "XXXX";
					faceRecognizer.StartSpeechRecog(textSpeech, 10,
							BlockSVideoVerifyActivity.this);
					break;
				// 唇语识别
				case 54:
					// Lip reading expects four random digits, which OnSpeechRecogCheckResult
					// compares against the digits recognised.
					textSpeech = SpeechRecognizeHelper
							.getRandomNumber(4);
					textSpeeched = "XXXX";
					faceRecognizer.StartSpeechLipRecog(textSpeech, 10,
							BlockSVideoVerifyActivity.this);
					break;
				// 人脸识别
				case 55:
					// The waiting tip appears only on the first verification attempt. Retries
					// after a failure leave faceVerifyIsOk false, so they show it too.
					if (speechIsOk && !faceVerifyIsOk) {
						updateTipView("亲，正在进行人脸识别，请稍候...", 0);
					}
					// Compares the live face with the ID-card image. The result arrives in
					// OnFaceVerifyResult.
					int nRet = faceRecognizer.StartFaceVerify(strIdCardUrl);
					Log.i(TAG, "StartFaceVerify() = " + nRet);
					break;
				// 开始或结束录像
				case 57:
					// Toggles recording. The path is the storage directory plus "/sjkh_sVideo_" +
					// userId + ".mp4". If StartRecord throws, bRecording stays false.
					if (!bRecording) {
						try {
							videoFilePath = voiceFileDirPath
									+ "/sjkh_sVideo_" + strUserId + ".mp4";

							faceRecognizer.StartRecord(videoFilePath, 25, 512);
							bRecording = true;
						} catch (Exception e) {
							Toast.makeText(BlockSVideoVerifyActivity.this, "请检查SD卡状态",
									1).show();
							e.printStackTrace();
						}
					} else {
						// The same message stops recording when it is already running. onSuccess
						// relies on this to end the video.
						faceRecognizer.StopRecord();
						bRecording = false;
					}
					break;
				case 58:
					faceRecognizer.StopRecord();
					break;
				case 59:
					// Stops speech recognition. The tip is hidden only when the speech stage has
					// not failed.
					faceRecognizer.StopSpeechRecog();
					if (speechIsOk) {
						hideTipView();
					}
					break;
				case 60:
					faceRecognizer.StopSpeechLipRecong();
					break;
				case 56:
					takePicture();
					break;
				case CHECK_STATUS_REPEAT:
					// Once all four stage flags are set, the final check starts once. Otherwise
					// the message re-posts itself every 100 ms.
					if (mouthOpenIsOk && headRotateIsOk && takePhotoIsOk
							&& faceVerifyIsOk) {
						Toast.makeText(BlockSVideoVerifyActivity.this, "视频录制已完成", 1)
								.show();
						((BlockCameraSurfaceView) surfaceView).isVerifyFaceSuccess = true;

						uploadVideoFile();
					} else {
						mMainHandler.sendEmptyMessageDelayed(
								CHECK_STATUS_REPEAT, 100);
					}
					break;
				case MSG_UPLOAD_PHOTO:
					uploadPhoto();
					break;
				// Failure codes save the step to retry in cmdIndex and show the matching alert, so
				// the next action-button click repeats that check.
				case MOUTHOPEN_VERIFY_FAILED:
					hideTipView();
					cmdIndex = CMD_START_OPEN_MOUTH_VERIFY;
					updateAlertInfo(cmdIndex);
					break;
				case HEADROTATE_VERIFY_FAILED:
					hideTipView();
					cmdIndex = CMD_START_TURN_LEFT_VERIFY;
					updateAlertInfo(cmdIndex);
					break;
				// Mouth success moves on to the turn-left prompt, using the same fallback to
				// detection (51) if playback fails.
				case OPENMOUTH_VERIFY_SUCCESS:
					updateTipView(
							FACE_LEFT_TIP,
							ResourceHelper.getResourceId("drawable",
									"headrotate"));
					try {
						// 播放左转头语音
						audioPlayer.setVolume((short) 1);
						if (voiceFileNameTurnLeft != null
								&& new File(voiceFileNameTurnLeft).exists()) {
							audioPlayer.play(voiceFileNameTurnLeft);
						} else {
							audioPlayer.play(faceLeftVoiceUrl);
						}
					} catch (Exception e) {
						mMainHandler
								.obtainMessage(51)
								.sendToTarget();
						e.printStackTrace();
					}
					break;
				case HEADROTATE_VERIFY_SUCCESS:
					// Only updates the tip. The next step is posted directly by
					// OnHeadRotateDetectResult.
					updateTipView("请根据语音提示回答“是”", 0);
					break;
				case SPEECH_VERIFY_FAILED:
					// Speech failure makes the action button re-run recognition (53), and the
					// alert shows the answer hint.
					cmdIndex = CMD_START_SPEECH_VERIFY;
					updateAlertInfo(cmdIndex);
					break;
				// 播放语音提示及问询
				case START_PLAY_AUDIO:
					// Plays all tips first, tagged 2, and then the questions, tagged 3.
					// CMD_START_SPEECH_VERIFY equals 3.
					tipVGMouthOpen.setVisibility(View.VISIBLE);
					tipTextView.setText(YES_NO_TIP);

					// Both counters are reset, so the sequence always starts from the first tip.
					voiceTipNo = 0;
					voiceQuestionNo = 0;
					try {
						if (voiceTipNo < voiceTipArray.length) {
							// 语音提示
							audioPlayer.setVolume((short) 2);
							audioPlayer.play(voiceTipArray[voiceTipNo]);
							voiceTipNo++;
						} else {
							// 语音问询
							audioPlayer.setVolume(CMD_START_SPEECH_VERIFY);
							audioPlayer.play(voiceQuestionArray[voiceQuestionNo]);
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				// 人脸区域检测
				case MSG_ALERT_IN_AREA:
					// During the photo steps the action button is hidden while this label is
					// shown, and shown again when the label is cleared.
					faceInArea.setVisibility(View.VISIBLE);
					if (cmdIndex == CMD_START_TAKE_PHOTO
							|| cmdIndex == CMD_RETAKE_PHOTO) {
						hideAlertInfo();
					}
					break;
				case MSG_ALERT_IN_AREA_CLEAR:
					// The button comes back through updateAlertInfo. For both photo commands the
					// alert text stays empty: entry 4 is "", and 5 is out of range.
					faceInArea.setVisibility(View.INVISIBLE);
					if (cmdIndex == CMD_START_TAKE_PHOTO
							|| cmdIndex == CMD_RETAKE_PHOTO) {
						updateAlertInfo(cmdIndex);
					}
					break;
				case MSG_SHOW_DIALOG:
					// 类型
					String tipMessage = null;
					// arg1 selects the dialog. 1 means online video only, with a null obj shown as
					// empty text. 2 means restart or online video, with a default message when obj
					// is empty.
					switch (msg.arg1) {
					case 1:
						if (msg.obj != null) {
							tipMessage = (String) msg.obj;
						} else {
							tipMessage = "";
						}
						showToServiceVerifyDialog("", tipMessage);
						break;
					case 2:
						// For arg1 2, obj must be a String or null.
						tipMessage = (String) msg.obj;
						if (tipMessage == null || tipMessage.equals("")) {
							tipMessage = "人脸识别失败，请重新开始或转“在线视频”";
						}
						showSelectWayDialog(tipMessage);
						break;
					}
					break;
				case MSG_SHOW_DIALOG_EXT:
					// obj must be a two-element String array holding a type and a text. Types "1",
					// "2" and "3" pick a dialog, and anything else is ignored.
					String[] messageArray = null;
					String msgType = null;
					String msgText = null;
					if (msg.obj != null) {
						messageArray = (String[]) msg.obj;
					}
					if (messageArray != null && messageArray.length == 2) {
						msgType = messageArray[0];
						msgText = messageArray[1];

						if ("1".equals(msgType)) {
							showUploadPicOrOnlineVideoDialog(msgText);
						} else if ("2".equals(msgType)) {
							showToServiceVerifyDialog("", msgText);
						} else if ("3".equals(msgType)) {
							showSelectWayDialog(msgText);
						}
					}
					break;
				case MSG_PHOTO_UPLOAD_SUCCESS:
					// After the photo upload, the button is set up to start video verification.
					// Entry 0 is empty, so only the button appears.
					cmdIndex = CMD_START_VIDEO_VERIFY;
					updateAlertInfo(cmdIndex);
					break;
				}

				// The base handler is called only for messages processed while the activity is not
				// finishing.
				super.handleMessage(msg);
			}
		}
	}

	@Override
	protected void onStart() {
		Log.i("LifeStatus", "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.i("LifeStatus", "onResume");

		super.onResume();
	}

	@Override
	protected void onRestart() {
		// Returning to the activity runs VerifyTask again, which re-initialises the engine and
		// restarts face detection, because onStop stopped it.
		VerifyTask mVT = new VerifyTask();
		mVT.execute("");
		Log.i("LifeStatus", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onPause() {
		Log.i("LifeStatus", "onPause");
		// Voice prompts stop whenever the activity leaves the foreground.
		audioPlayer.stop();
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i("LifeStatus", "onStop");

		// Recording and face detection stop, and speech recognition is stopped through message 59.
		FaceRecognize fr = FaceRecognize.getInstance();
		if (bRecording) {
			fr.StopRecord();
			bRecording = false;
		}

		fr.StopDetectFace();

		mMainHandler.obtainMessage(59)
				.sendToTarget();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("LifeStatus", "onDestroy");

		((BlockCameraSurfaceView) surfaceView).sl.unregisterListener();

		super.onDestroy();
	}
	
	/**
	 * The title defaults to an empty string when null. One positive button with the caller's
	 * listener.
	 */
	private void showAlertDialog(String title, String msg, String buttonText, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		if (title == null) {
			title = "";
		}
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton(buttonText,
				clickListener);
		alertDialog.show();
	}

	private void takePicture() {
		try {
			// Fixed file name, so each snapshot overwrites the previous one. The path depends on
			// voiceFileDirPath having been set.
			picFilePath = voiceFileDirPath + "/sjkh_snapshot.jpg";

			// The snapshot result arrives in OnSnapShot, which schedules the upload.
			faceRecognizer.SnapShot(picFilePath, 1000);
		} catch (Exception e) {
			Toast.makeText(this, "请检查SD卡状态", Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == ResourceHelper.getResourceId("id", "action_settings")) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press returns -1. Auto-repeat events are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				returnToCallActivity(-1, "");
			}
		}
		// Returns false for every key, so the event is reported as not consumed.
		return false;
	}

	@Override
	public void OnSnapShot(int iResult) {
		Log.i("BlockSVideoVerifyActivity", "OnSnapShot(" + iResult + ")");
		// Shows the snapshot result text. The upload is scheduled 1000 ms later on the handler.
		SetFaceView setFace = new SetFaceView(this);
		setFace.UpdateUI(FaceEnumResult.getMessage(iResult));
		
		mMainHandler.sendEmptyMessageDelayed(MSG_UPLOAD_PHOTO, 1000);
	}
	
	// 上传照片
	private void uploadPhoto() {
		// Counted before the existence check, so every call counts as one attempt toward the limit
		// of 2.
		uploadPhotoCount++;
		File file = new File(picFilePath);
		// Uploads under field "face" with the caller's cookie, and the result arrives in the
		// upload callbacks.
		if (file.exists()) {
			uploadUtil.uploadImage(picUploadUrl, file, "face",
					FileUploadUtil.createCookieStore(this, cookieDomain, "/", cookiestr));
		} else {
			// With no snapshot file, playback, recognition and recording stop, and the
			// restart-or-online-video dialog appears.
			stopVerify();
			
			Message msg = new Message();
			msg.what = MSG_SHOW_DIALOG;
			msg.arg1 = 2;
			msg.obj = "未找到头像图片，请重新开始或转“在线视频”";
			mMainHandler.sendMessage(msg);
		}
	}

	@Override
	public void OnDetectFaceStatus(int iResult) {

		// Status text is shown only when the current listSteps entry is the face-recognition step
		// 55.
		if (listSteps[nStep] == 55) {
			SetFaceView setFace = new SetFaceView(this);
			setFace.UpdateUI(FaceEnumResult.getMessage(iResult));
		}
	}

	@Override
	public void OnDetectFaceInfo(int x, int y, int width, int height,
			float facePitch, float faceYaw, float faceRoll, float mouthOpened) {
		// A positive width means a face was found and its rectangle is drawn. Otherwise message 2
		// clears the drawn faces.
		if (width > 0) {
			int[] face = { x, y, width, height };
			SetFaceView setFace = new SetFaceView(this);
			setFace.UpdateUI(face);
			
			if(Math.abs(facePitch) < 1.0 && Math.abs(faceYaw) < 1.0 && Math.abs(faceRoll) < 1.0) {
			}

			Log.i("OnDetectFaceInfo", "facePitch: " + facePitch + "\n"
					+ "faceYaw: " + faceYaw + "\n" + "faceRoll: " + faceRoll
					+ "\n" + "dMouthOpened: " + mouthOpened);

		} else {
			mMainHandler.obtainMessage(2)
					.sendToTarget();
		}
	}

	@Override
	public void OnMouthDetectResult(int iResult) {
		Log.i("BlockSVideoVerifyActivity", "OnMouthDetectResult(): " + iResult);
		// Result 701 marks mouth detection as failed. Any other code counts as success and moves
		// on to the turn-left prompt.
		if (iResult == 701) { // 张嘴检测失败
			mouthOpenIsOk = false;
			mMainHandler.sendEmptyMessage(MOUTHOPEN_VERIFY_FAILED);
		} else {
			SetFaceView setFace = new SetFaceView(this);
			setFace.UpdateUI(FaceEnumResult.getMessage(iResult));

			mouthOpenIsOk = true;
			mMainHandler.sendEmptyMessage(OPENMOUTH_VERIFY_SUCCESS);
		}
	}

	@Override
	public void OnHeadRotateDetectResult(int iResult) {
		Log.i("BlockSVideoVerifyActivity", "OnHeadRotateDetectResult(): "
				+ iResult);
		// Result 709 marks failure. Any other code sets headRotateIsOk and continues.
		if (iResult == 709) { // 偏头检测失败
			headRotateIsOk = false;
			mMainHandler.sendEmptyMessage(HEADROTATE_VERIFY_FAILED);
		} else {
			headRotateIsOk = true;

			SetFaceView setFace = new SetFaceView(this);
			setFace.UpdateUI(FaceEnumResult.getMessage(iResult));

			mMainHandler.sendEmptyMessage(HEADROTATE_VERIFY_SUCCESS);
			
			// With confirmMind "1", the confirmation question plays first, and its completion
			// posts face verification after 2000 ms. Otherwise verification starts at once.
			if ("1".equals(confirmMind)) {
				try {
					if (voiceFileNameConfirm != null
							&& new File(voiceFileNameConfirm).exists()) {
						confirmVoicePlayer.play(voiceFileNameConfirm);
					} else {
						confirmVoicePlayer.play(confirmVoiceUrl);
					}
				} catch (Exception e) {
					// If the question cannot play, face verification starts without it.
					mMainHandler.obtainMessage(55)
						.sendToTarget();
					e.printStackTrace();
				}
			} else {
				mMainHandler.obtainMessage(55)
					.sendToTarget();
			}
		}
	}

	@Override
	public void OnSpeechRecogUpdate(String strResult) {
		Log.i("OnSpeech", "----- " + strResult);
		// A null update clears answerYes. Text starting with "是" or "对" counts as yes and stops
		// recognition (59).
		if (strResult == null) {
			answerYes = false;
		} else {
			textSpeeched = strResult;
			mMainHandler.obtainMessage(11)
					.sendToTarget();

			if (strResult.startsWith("是") || strResult.startsWith("对")) {
				answerYes = true;
				mMainHandler.obtainMessage(59)
						.sendToTarget();
			} else {
				answerYes = false;
			}
		}
	}

	@Override
	public void OnSpeechRecogResult(int result) {
		Log.i("BlockSVideoVerifyActivity", "OnSpeechRecogResult(): " + result);
		SetFaceView setFace = new SetFaceView(this);
		setFace.UpdateUI("语音识别结束");

		mMainHandler.obtainMessage(59)
				.sendToTarget();

		Log.i("OnSpeech", "" + speechIsOk);
		// A yes answer moves to the next question. After the last one, speechIsOk becomes true.
		// Any other answer marks speech as failed.
		if (answerYes) {
			voiceQuestionNo++;
			// For example, with three questions a yes on question index 1 moves to 2 and plays it.
			// A yes on index 2 makes 3, which ends the questions.
			if (voiceQuestionNo < voiceQuestionArray.length) {
				mMainHandler.sendEmptyMessage(MSG_UPDATE_TIP);
				try {
					// 语音问询
					audioPlayer.setVolume(CMD_START_SPEECH_VERIFY);
					audioPlayer.play(voiceQuestionArray[voiceQuestionNo]);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				speechIsOk = true;
				
			}
		} else {
			speechIsOk = false;
			mMainHandler.sendEmptyMessage(SPEECH_VERIFY_FAILED);
		}
	}

	@Override
	public void OnSpeechLipRecogResult(int iResult) {

		Log.i("BlockSVideoVerifyActivity",
				"OnSpeechLipRecogResult(): " + iResult);

		// Both branches show the message for the code, and lip reading is then stopped through
		// message 60.
		if (iResult != 710) {
			SetFaceView setFace = new SetFaceView(this);
			setFace.UpdateUI(FaceEnumResult.getMessage(iResult));
		} else {
			SetFaceView setFace = new SetFaceView(this);
			setFace.UpdateUI(FaceEnumResult.getMessage(iResult));
		}
		mMainHandler.obtainMessage(60)
				.sendToTarget();
	}

	@Override
	public void OnFaceVerifyResult(int ret, double score, String strErrorMsg) {

		Log.i("test", "FaceVerifyResult-->" + strIPAddress);
		Log.i("test", "FaceVerifyResult-->" + strIdCardUrl);
		Log.i("test", "ret-->" + ret);
		Log.i("test", "FaceVerifyResult-->" + FaceEnumResult.getMessage(ret));
		Log.i("test", "score-->" + score);
		Log.i("test", "authUrl-->" + authUrl);
		Log.i("test", "uploadVideourl-->" + videoUploadUrl);

		Log.i("BlockSVideoVerifyActivity", "OnFaceVerifyResult(" + ret + ", "
				+ score + ", " + strErrorMsg + ")");
		
		// A non-zero ret is an engine error. A zero ret goes to the server auth request together
		// with the score.
		if (ret != 0) {
			faceVerifyIsOk = false;
			SetFaceView setFace = new SetFaceView(this);
			setFace.UpdateUI(FaceEnumResult.getMessage(ret));
			
			// connecteCount starts at 0, so the first error retries face verification and the
			// second one shows the error dialog.
			if (connecteCount < LIMIT_COUNT_NO_CONNECTION) {
				// 网络连接失败，重连一次
				connecteCount++;
				mMainHandler.obtainMessage(55)
						.sendToTarget();
			} else {
				// ErrorMessageHelper supplies the two-element array that MSG_SHOW_DIALOG_EXT
				// expects.
				String[] errorInfo = ErrorMessageHelper.getErrorMessage(ret);
				
				stopVerify();
				
				Message msg = new Message();
				msg.what = MSG_SHOW_DIALOG_EXT;
				msg.obj = errorInfo;
				mMainHandler.sendMessage(msg);
			}
		} else {
			// The server's answer arrives in onSuccess or onFailure. The score is sent as text
			// under "videoThreshold".
			AuthRequestHelper authHelper = new AuthRequestHelper(this);
			RequestParams params = new RequestParams();
			params.put("videoThreshold", ""+score);
			// The domain argument passed here is cookieDomain.
			authHelper.authenticate(authUrl, params, AuthRequestHelper.createCookieStore(this, cookieDomain, "/", cookiestr));
		}
	}

	@Override
	public boolean OnSpeechRecogCheckResult(String strResultRecog) {
		// For the plain speech step 53, any result is accepted. Otherwise the digits in the
		// recognised text must match textSpeech.
		if (listSteps[nStep] == 53) {
			return true;
		} else {
			// 比较两个字符串的相等性 true 相等，false 不相等
			return SpeechRecognizeHelper.checkResult(textSpeech,
					SpeechRecognizeHelper.getNumbers(strResultRecog));
		}
	}

	// 上传视频文件
	public void uploadVideoFile() {
		// Logs the target settings and starts the police-database check. The actual video upload
		// happens only after that check succeeds.
		Log.i("FaceVerify", "videoFilePath -->" + videoFilePath);
		Log.i("FaceVerify", "cookieDomain -->" + cookieDomain);
		Log.i("FaceVerify", "videoUploadUrl -->" + videoUploadUrl);

		policeVerify();
	}

	// 使用系统默认证书校验的SSLSocketFactory
	private SSLSocketFactory createSSLSocketFactory() {
		// Returns the default HTTP-client factory, which checks certificates against the system
		// trust store.
		return SSLSocketFactory.getSocketFactory();
	}

	// 公安库验证
	private void policeVerify() {
		// A new client for each call. The SSL factory is set only for URLs starting with "https"
		// or "HTTPS", so a mixed-case scheme keeps the default.
		AsyncHttpClient client = new AsyncHttpClient();
		// 设置安全套接字
		if (policeVerifyUrl.startsWith("https")
				|| policeVerifyUrl.startsWith("HTTPS")) {
			SSLSocketFactory sf = createSSLSocketFactory();
			if (sf != null) {
				client.setSSLSocketFactory(sf);
			}
		}

		// 设置循环的转向
		client.getHttpClient()
				.getParams()
				.setParameter("http.protocol.allow-circular-redirects", true);

		// The request carries no parameters. The server identifies the user from the caller's
		// cookie.
		RequestParams params = new RequestParams();

		// 设置cookies
		client.setCookieStore(FileUploadUtil.createCookieStore(this, cookieDomain, "/", cookiestr));
		// Timeout of 60000 ms, which is one minute.
		client.setTimeout(60000);
		client.post(policeVerifyUrl, params, new FileUploadUtil.KeptResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] data) {
				String s = null;
				try {
					// An undecodable body leaves s null, and that becomes an empty string below.
					s = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// An empty or non-JSON body makes new JSONObject throw. That lands in the catch
				// and shows the mismatch dialog.
				String jsonString = "";
				if (s != null) {
					jsonString = s;
				}

				try {
					JSONObject jsonObj = new JSONObject(jsonString);
					// errorNo 0 means the check passed, and any other value shows the name/ID
					// mismatch dialog. A missing key also throws JSONException.
					int errorNo = jsonObj.getInt("errorNo");
					// 公安库验证成功
					if (0 == errorNo) {
						Intent intent = new Intent(
								BlockSVideoVerifyActivity.this,
								BlockUploadService.class);
						intent.putExtra("filePath", videoFilePath);
						intent.putExtra("uploadBlockUrl", videoUploadUrl);
						intent.putExtra("cookieDomain", cookieDomain);
						intent.putExtra("cookiestr", cookiestr);
						intent.putExtra("notifyUrl", notifyUrl);

						// The upload service gets the video path, target URL, cookie and notify
						// URL, so the upload continues after this activity finishes with result 0.
						startService(intent);

						returnToCallActivity(0, "");
					} else {
						showpoliceDisagreeDialog();
					}
				} catch (JSONException e1) {
					showpoliceDisagreeDialog();
					e1.printStackTrace();
				}
			}

			// Network failures offer a restart or a switch to online video.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] arg2, Throwable arg3) {
				showSelectWayDialog("网络连接失败，请重新开始或转“在线视频”");
			}
		});
	}

	// 公安库验证不一致提示框
	private void showpoliceDisagreeDialog() {
		// Both buttons return -1, with commands that load either the profile-edit page or the
		// manual-video page.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage("您的姓名和身份证号不一致，请返回核对并修改或转人工视频。");
		alertDialog.setPositiveButton("返回修改",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BlockSVideoVerifyActivity.this.returnToCallActivity(-1,
								"CRHloadPage(\"/returnUserProfile.do\")");
					}
				});
		alertDialog.setNegativeButton("人工视频",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BlockSVideoVerifyActivity.this.returnToCallActivity(-1,
								"CRHloadPage(\"/goOnlineVideo.do\")");
					}
				});
		alertDialog.create().show();
	}

	@Override
	public void onStartUpload(String class_type) {
		// The loading dialog is shown only for class type "2".
		if ("2".equals(class_type)) {
			// 显示正在上传框
			loadingDialogHelper.showLoading("视频上传中，请稍候...");
		}
	}

	@Override
	public void onUploadSuccess(String type, String message) {
		// The loading dialog is hidden for every upload type before branching.
		loadingDialogHelper.hideLoading();

		if ("VIDEO".equals(type)) {
			Toast.makeText(this, "上传成功", 1).show();
			returnToCallActivity(0, "");
		} else if ("IMAGE".equals(type)) {
			// Setting takePhotoIsOk is what lets CHECK_STATUS_REPEAT finish. The local snapshot is
			// then removed.
			takePhotoIsOk = true;

			File file = new File(picFilePath);
			if (file.exists()) {
				file.delete();
			}
		}
		Log.i(TAG, "onUploadSuccess");
	}

	@Override
	public void onUploadFailure(String type, String message) {
		// Only image failures are handled here. Video failures do nothing in this method.
		if ("VIDEO".equals(type)) {

		} else if ("IMAGE".equals(type)) {
			loadingDialogHelper.hideLoading();

			Toast.makeText(this, message, 1).show();
			
			// Retries only while no upload has succeeded. For example, the first failure leaves
			// the count at 1 and retries, and the second leaves it at 2 and shows the dialog.
			if (!takePhotoIsOk) {
				// 照片重传
				if (uploadPhotoCount < 2) {
					// A retry reuses the same snapshot file and increments uploadPhotoCount again.
					uploadPhoto();
				} else {
					Message msg = new Message();
					msg.what = MSG_SHOW_DIALOG;
					msg.arg1 = 1;
					msg.obj = "照片上传失败，请转“在线视频”继续开户流程";
					mMainHandler.sendMessage(msg);
				}
			}
		}
	}

	@Override
	public void onSuccess(String jsonString) {

		// Server auth succeeded. Message 57 toggles an active recording off, and polling begins
		// after 1000 ms so the final check waits for the other flags.
		faceVerifyIsOk = true;

		SetFaceView setFace = new SetFaceView(this);
		setFace.UpdateUI("人脸验证成功");

		// 录像进行中时再次发送录像指令以结束录像
		if (bRecording) {
			mMainHandler.obtainMessage(57)
					.sendToTarget();
		}
		mMainHandler.sendEmptyMessageDelayed(CHECK_STATUS_REPEAT, 1000);

		Log.i("test", "faceVerifyIsOk -->" + faceVerifyIsOk);
	}

	@Override
	public void onFailure(String jsonString) {
		faceVerifyIsOk = false;

		SetFaceView setFace = new SetFaceView(this);
		setFace.UpdateUI("人脸验证失败");

		// faceVerifyCount starts at 0, so failures 1 to 3 each retry verification and the fourth
		// shows the mismatch dialog.
		if (faceVerifyCount < LIMIT_COUNT_FACE_VERIFY) {
			// 人脸验证失败，重试
			faceVerifyCount++;
			mMainHandler.obtainMessage(55)
					.sendToTarget();
		} else {
			// Before the dialog appears, playback, recognition and recording are stopped.
			stopVerify();
			
			Message msg = new Message();
			msg.what = MSG_SHOW_DIALOG;
			msg.arg1 = 2;
			msg.obj = "人脸与证件照片不一致，请重新开始或转“在线视频”";
			mMainHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.i("test", "" + requestCode);
		// Only a RESULT_OK result from the preview request is considered, and only "result" equal
		// to 1 starts the upload. A missing extra reads as -99.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SVIDEO) {
			int result = data.getIntExtra("result", -99);
			if (1 == result) {
				// 上传视频文件
				uploadVideoFile();
			}
		}
	}

	// -----------------------------------------------

	// 返回调用页面，并传递参数
	private void returnToCallActivity(int result, String commandString) {
		// The caller receives the numeric result and a command string in the intent extras.
		Intent data = new Intent();
		data.putExtra("result", result);
		data.putExtra("command", commandString);
		// The video path is attached only for the "uploadVideoStilly" command.
		if ("uploadVideoStilly".equals(commandString)) {
			data.putExtra("filePath", videoFilePath);
		}
		// The code is always RESULT_OK. The outcome travels in the "result" extra: 0 for success,
		// -1 for back or change, -2 or -100 for online video.
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onDownloadCompletion(byte[] fileData, String fileName) {
		// The local path is the storage directory joined directly to the reported file name.
		String fileNameLocal = voiceFileDirPath + fileName;
		// The file is matched to a clip by whether that clip's URL contains the file name. The
		// first URL that matches wins.
		if (openMouthVoiceUrl.contains(fileName)) {
			voiceFileNameOpenMouth = fileNameLocal;
		} else if (faceLeftVoiceUrl.contains(fileName)) {
			voiceFileNameTurnLeft = fileNameLocal;
		} else if (confirmVoiceUrl.contains(fileName)) {
			voiceFileNameConfirm = fileNameLocal;
		}

		// The path is recorded even when fileData is null. In that case no file is written, so the
		// playback checks fall back to the URL.
		if (fileData != null) {
			FileSaver.saveFile(fileData, new File(fileNameLocal));
		}
		Log.i("test", voiceFileDirPath);
	}
	
	// 停止语音播放、语音识别及录像
	private void stopVerify() {
		// Stops audio, sends message 59 so speech recognition ends on the handler, and stops the
		// recording directly.
		audioPlayer.stop();
		mMainHandler.obtainMessage(59)
			.sendToTarget();
		
		// Stops recording only if it is running, so bRecording stays in sync for later toggles
		// through message 57.
		if (bRecording) {
			faceRecognizer.StopRecord();
			bRecording = false;
		}
	}
}
