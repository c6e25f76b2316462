/*
 * Runs a camera liveness check. The first tap on the action button takes a snapshot, starts
 * recording and asks the user to open the mouth; after that the user must turn the head. Detection
 * results arrive through the face engine's listener callbacks and become numbered messages for
 * MessageHandler, which makes the engine calls and UI changes on the main thread. A head turn
 * starts face verification against idCardUrl, and its score is posted to authUrl; once the server
 * accepts it, message 1000 polls until all progress flags are set and then uploads the video.
 * Boolean flags shared across callbacks track progress, and every exit goes through
 * finishWithResult.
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

import com.torvora.app.sjkh.R;
import com.torvora.app.sjkh.common.ResourceHelper;
import com.torvora.app.sjkh.util.ActivityHelper;
import com.torvora.app.sjkh.util.AudioUtil;
import com.torvora.app.sjkh.util.AuthRequestHelper;
import com.torvora.app.sjkh.util.ErrorCodes;
import com.torvora.app.sjkh.util.FileSaver;
import com.torvora.app.sjkh.util.FileUploadUtil;
import com.torvora.app.sjkh.view.GifView;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

import org.apache.http.client.CookieStore;
import org.calvetix.activity.SetFaceView;
import org.calvetix.camera.BasedActivity;
import org.calvetix.camera.CameraInterface;
import org.calvetix.camera.CameraSurfaceView;
import org.calvetix.model.Face;
import org.calvetix.nativeservice.FaceEnumResult;
import org.calvetix.nativeservice.FaceRecognize;
import org.calvetix.nativeservice.FaceRecognizeListener;
import org.calvetix.nativeservice.SpeechRecognizeHelper;

public class SVideoVerifyActivity extends BasedActivity
		implements FileUploadUtil.UploadCallback, AuthRequestHelper.AuthListener, FaceRecognizeListener {

	/**
	 * Read from the "threshold" float extra with 0.1 as default; in this class it is only logged.
	 */
	private double threshold;
	/**
	 * Launch values filled by readIntentExtras; cookieStr and cookieDomain are rebuilt into a
	 * cookie store for each upload and for the auth request.
	 */
	private String idCardUrl, cookieStr, cookieDomain, picUploadUrl, videoUploadUrl, authUrl;
	/**
	 * The value passed to setVolume doubles as a step marker: the completion listener reads it
	 * back with getVolume to decide what runs after a sound ends.
	 */
	private AudioUtil audioUtil;
	/**
	 * expectedNumbers is set by messages 53 and 54 before recognition starts; speechResult holds
	 * the latest recognizer text.
	 */
	private String ftpServer, expectedNumbers, speechResult;
	private TextView tipText, alertText, alertInAreaText;
	private GifView mouthOpenGif, playVoiceGif, hereGif;
	private Button previewButton, renewButton;
	private ImageButton actionButton, backButton;
	private ViewGroup tipLayout;
	/**
	 * Assigned from FaceRecognize.getInstance() inside InitTask's background step, so handler
	 * messages that call the engine depend on that task having run.
	 */
	private FaceRecognize fr;

	private String username, ipAddress;
	private FileUploadUtil uploadUtil;
	/**
	 * errCount allows one automatic face-verification retry after an engine failure; failCount
	 * allows three re-verifications after the server rejects the score.
	 */
	private short failCount = 0, errCount = 0;
	/**
	 * Indexed by the currentStep value passed to showErrorTip; empty entries show the retry button
	 * without alert text.
	 */
	private String[] errorMessages = {
			"", // 张嘴
			"系统无法识别，请重新开始", // 张嘴超时
			"系统无法识别，请重新开始", // 偏头
			"系统无法识别您所说的内容，请根据提示重新回答“是”或“对”", // 读数字
			"" // 人脸识别
	};
	/**
	 * Set in onCreate to the errorMessages length and used as the bounds check in showErrorTip.
	 */
	private static short messageCount;
	/**
	 * Selects what the action button does: 4 at start (snapshot, then mouth step), 1 to 3 after a
	 * timeout or wrong answer, 0 from message 2003 or a dialog restart.
	 */
	private int currentStep = 0;

	// 每一步对应的消息码和提示语，顺序为：张嘴、偏头、拍照、录像、朗读、唇语、人脸
	private int[] stepCodes = { 52, 51, 56, 57, 53, 54, 55 };
	@SuppressWarnings("unused")
	private String[] stepPrompts = { // 步骤提示语
			"开始张嘴检测", "开始偏头检测", "拍照", "开始录像", "开始语音检测", "开始唇语检测", "开始人脸识别"
	};
	/**
	 * Only read in this class, so lookups through it use the first stepCodes entry, 52.
	 */
	private int stepIndex = 0; // 人脸验证阶段走到哪一步

	private boolean recording = false; // 是否正在录像
	private boolean mouthOpened = false; // 是否已经正常张嘴
	private boolean headRotated = false; // 是否已经正常偏头
	private boolean imageUploaded = false; // 是否已经上传头像照片
	private boolean imageUploading = false; // 头像照片是否正在上传
	/**
	 * Starts true and is reset to true on restart, so message 55 shows its tip and message 59
	 * hides the tip layout unless the last speech answer was wrong.
	 */
	private boolean speechOk = true; // 是否已经正确朗读数字或回答“是”或“对”
	private boolean verifyPassed = false; // 整个人脸识别是否已经通过
	private boolean faceVerified = false; // 人脸识别验证是否已经完成
	private boolean speechCorrect = false; // 是否已经朗读和回答正确

	/**
	 * Replaced in onCreate with a URL built from the crh_server_url resource; onDownloadCompletion
	 * also matches downloaded filenames against it.
	 */
	private String openMouthUrl = "https://app.example/voice/openMouth.wav";
	private String headRotateUrl = "https://app.example/voice/left.wav";
	/**
	 * Set when the matching download completes; while null, or when the file is absent, prompts
	 * are streamed from the URL instead.
	 */
	private String openMouthFilePath, headRotateFilePath;
	/**
	 * Walked by promptIndex and answerIndex; message 3000 resets both indices to 0 before
	 * playback.
	 */
	private String[] promptUrls = {};
	private String[] answerUrls = {};
	private short promptIndex = 0, answerIndex = 0;
	/**
	 * Set by takeSnapshot; the file is deleted after a successful upload, or after a failed upload
	 * once two attempts have been made.
	 */
	private String snapshotPath = "";
	private String videoFilePath = "";
	private String svideoDir;
	/**
	 * Counts snapshot upload attempts, including ones where the file was missing; message 1000
	 * stops re-uploading once it reaches 2.
	 */
	private short snapshotUploadCount = 0;
	private ActivityHelper progressHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the user follows prompts and the video is recorded.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceHelper.getId("layout", "activity_verify"));
		String ceshiurl = getString(ResourceHelper.getId("string", "crh_server_url"));
		// Both sound URLs come from the server URL resource by replacing "indexnew" with the voice
		// file path.
		openMouthUrl = ceshiurl.replaceAll("indexnew", "voice/openMouth.wav");
		headRotateUrl = ceshiurl.replaceAll("indexnew", "voice/left.wav");
		messageCount = (short) errorMessages.length;
		progressHelper = new ActivityHelper(this);
		readIntentExtras();
		initBackButton();
		initActionButton();
		initRenewButton();
		initPreviewButton();
		initCamera();
		// Must exist before InitTask finishes, because its result posts message 1 through this
		// handler.
		mMainHandler = new MessageHandler();
		new InitTask().execute("");
		recording = false;
		uploadUtil = new FileUploadUtil(this);
		initAudioPlayer();
		bindViews();
		// With step 4, the first action-button tap takes the snapshot and then starts the mouth
		// step.
		currentStep = 4;
		// 下载提示音到指定目录
		downloadResources();
	}

	private void downloadResources() {
		// 检测SD卡是否存在
		String sdcardPath;
		// svideoDir is the base directory for the snapshot, the video and the downloaded prompt
		// sounds.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			File sdDir = null;
			sdDir = Environment.getExternalStorageDirectory();
			sdcardPath = sdDir.getAbsolutePath();
			svideoDir = sdcardPath + "/SJKH";
		}
		// Each download reports back through onDownloadCompletion, which records where the sound
		// was saved.
		FileUploadUtil fu = new FileUploadUtil(this);
		fu.download(openMouthUrl);
		fu.download(headRotateUrl);

	}

	private void bindViews() {
		tipLayout = (ViewGroup) findViewById(R.id.vg_img_tip_mouthopen);
		tipText = (TextView) findViewById(R.id.tv_tip);
		alertText = (TextView) findViewById(R.id.tv_alert);
		alertInAreaText = (TextView) findViewById(R.id.tv_alert_in_area);
		mouthOpenGif = (GifView) findViewById(R.id.gif_mouthopen);
		playVoiceGif = (GifView) findViewById(R.id.gifview_playvoice);
		hereGif = (GifView) findViewById(R.id.gif_here);
	}

	private void initAudioPlayer() {
		audioUtil = new AudioUtil(this);
		// This listener moves the flow forward when a sound ends, branching on the mode stored
		// with setVolume.
		audioUtil.setCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				playVoiceGif.setPaused(true);
				playVoiceGif.setVisibility(View.GONE);
				switch (audioUtil.getVolume()) {
				// Mode 1 marks a gesture prompt: until the mouth is open it starts mouth detection
				// (52), after that head-turn detection (51).
				case 1:
					if (!mouthOpened) {
						mMainHandler.obtainMessage(52).sendToTarget();
						break;
					}
					if (!headRotated) {
						mMainHandler.obtainMessage(51).sendToTarget();
					}
					break;
				// Mode 2 marks a spoken question: when it ends, the answer sound for answerIndex
				// plays in mode 3.
				case 2:
					playVoiceGif.setVisibility(View.VISIBLE);
					playVoiceGif.setMovieResource(R.drawable.play_voice);
					try {
						audioUtil.setVolume((short) 3);
						audioUtil.play(answerUrls[answerIndex]);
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
				// Mode 3 marks an answer sound: when it ends, speech recognition starts through
				// message 53.
				case 3:
					mMainHandler.obtainMessage(53).sendToTarget();
					break;
				}
			}
		});
	}

	private void initCamera() {
		surfaceView = (CameraSurfaceView) findViewById(R.id.cameraSurfaceView1);
		// Resets the surface view's verification counters and state before the camera starts, and
		// sets the face frame as a percentage of the view.
		surfaceView.verifyFace_success_count = 0;
		surfaceView.verifyFace_count = 0;
		surfaceView.isFirst = true;
		surfaceView.isSend = false;
		surfaceView.strType = "login";
		surfaceView.setW_percent(70);
		surfaceView.setH_percent(60);
		// The view's size at this point is what CameraInterface receives as the screen size.
		int w = surfaceView.getWidth();
		int h = surfaceView.getHeight();
		CameraInterface.screen_width_px = w;
		CameraInterface.screen_height_px = h;
		CameraInterface.fixH = 0;
	}

	private void initPreviewButton() {
		previewButton = (Button) findViewById(R.id.btn_preview);
		previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SVideoVerifyActivity.this, VideoPreviewActivity.class);
				intent.putExtra("videoFilePath", videoFilePath);
				// Request code 20 is matched in onActivityResult, which uploads the video when the
				// preview returns result 1.
				startActivityForResult(intent, 20);
			}
		});
	}

	private void initRenewButton() {
		renewButton = (Button) findViewById(R.id.btn_renew);
		renewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CameraSurfaceView) surfaceView).isVerifyFaceSuccess = false;
				// Clears the progress flags but keeps currentStep, the failure counters and the
				// snapshot upload count, and sends no recording message.
				mouthOpened = false;
				headRotated = false;
				imageUploaded = false;
				speechOk = true;
				verifyPassed = false;
				faceVerified = false;
				speechCorrect = false;
				showTipWithImage("请按图示做“张嘴”动作", R.drawable.open);
				try {
					audioUtil.setVolume((short) 1);
					// Prefers the downloaded prompt file; the URL is used until a download has
					// been saved.
					if (openMouthFilePath != null && new File(openMouthFilePath).exists()) {
						audioUtil.play(openMouthFilePath);
					}
					else {
						audioUtil.play(openMouthUrl);
					}
				} catch (Exception e) {
					// If the prompt cannot play, mouth detection starts at once instead of waiting
					// for the sound to end.
					mMainHandler.obtainMessage(52).sendToTarget();
					e.printStackTrace();
				}
				hereGif.setVisibility(View.INVISIBLE);
				hereGif.setPaused(true);
				actionButton.setVisibility(View.INVISIBLE);
				renewButton.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void initActionButton() {
		actionButton = (ImageButton) findViewById(R.id.imgbtn_action);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// currentStep 1 to 3 repeat only the step that timed out or failed, while 4 and 5
				// take a snapshot first.
				switch (currentStep) {
				case 0:
					startMouthStep();
					break;
				case 1: // 张嘴超时
					showTipWithImage("请按图示做“张嘴”动作", R.drawable.open);
					mMainHandler.obtainMessage(52).sendToTarget();
					break;
				case 2: // 偏头超时
					showTipWithImage("请按图示做“左转头”动作", R.drawable.headrotate);
					mMainHandler.obtainMessage(51).sendToTarget();
					break;
				case 3: // 朗读超时
					mMainHandler.obtainMessage(53).sendToTarget();
					break;
				case 4:
					takeSnapshot();
					currentStep = 0;
					startMouthStep();
					break;
				case 5:
					takeSnapshot();
					break;
				}
				// Hides the alert, the button and the pointer animation after every tap, whatever
				// step ran.
				hideTips();
			}
		});
	}

	private void initBackButton() {
		backButton = (ImageButton) findViewById(R.id.imgbtn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result -1 tells the caller the user left with the back button.
				finishWithResult(-1);
			}
		});
	}

	private void readIntentExtras() {
		username = getIntent().getStringExtra("username");
		ipAddress = getIntent().getStringExtra("ipAddress");
		ftpServer = getIntent().getStringExtra("ftpserver");
		idCardUrl = getIntent().getStringExtra("idCardUrl");
		cookieStr = getIntent().getStringExtra("cookiestr");
		cookieDomain = getIntent().getStringExtra("cookieDomain");
		picUploadUrl = getIntent().getStringExtra("picUploadUrl");
		videoUploadUrl = getIntent().getStringExtra("videoUploadUrl");
		// Any negative threshold falls back to the default, so an extra of -0.5 becomes 0.1.
		threshold = getIntent().getFloatExtra("threshold", 0.10000f);
		if (threshold < 0)
			threshold = 0.10000f;
		authUrl = getIntent().getStringExtra("authUrl");
	}

	private void showErrorTip(int errCode) {
		String error = null;
		// Codes at or above messageCount get no text; code 0 maps to an empty string, so only the
		// button and pointer appear.
		if (errCode < messageCount) {
			error = errorMessages[errCode];
		}
		if (error != null && !"".equals(error)) {
			alertText.setVisibility(View.VISIBLE);
			alertText.setText(error);
		}
		// The button and the "here" animation invite the user to tap and retry the current step.
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setBackgroundResource(R.drawable.start);
		hereGif.setVisibility(View.VISIBLE);
		hereGif.setMovieResource(R.drawable.here);
		hereGif.setPaused(false);
		switch (errCode) {
		case 0: // 张嘴
			break;
		case 1: // 张嘴超时
			break;
		case 2: // 偏头超时
			break;
		case 3: // 朗读超时
			break;
		}
	}

	private void hideTips() {
		alertText.setVisibility(View.INVISIBLE);
		actionButton.setVisibility(View.INVISIBLE);
		hereGif.setVisibility(View.INVISIBLE);
		hereGif.setPaused(true);
	}

	private void startMouthStep() {
		showTipWithImage("请按图示做“张嘴”动作", R.drawable.open);
		// Message 57 toggles recording, so this starts it only if no recording is running.
		mMainHandler.obtainMessage(57).sendToTarget();
		try {
			// Mode 1 makes the completion listener start mouth detection once the prompt ends.
			audioUtil.setVolume((short) 1);
			if (openMouthFilePath != null && new File(openMouthFilePath).exists()) {
				audioUtil.play(openMouthFilePath);
			}
			else {
				audioUtil.play(openMouthUrl);
			}
		} catch (Exception e) {
			mMainHandler.obtainMessage(52).sendToTarget();
			e.printStackTrace();
		}
	}

	private void showTipWithImage(String tip, int resId) {
		tipLayout.setVisibility(View.VISIBLE);
		tipText.setVisibility(View.VISIBLE);
		tipText.setText(tip);
		// A resource id of 0 means text only; message 55 uses that for the face-verification tip.
		if (resId == 0) {
			mouthOpenGif.setVisibility(View.GONE);
		} else {
			mouthOpenGif.setVisibility(View.VISIBLE);
			mouthOpenGif.setPaused(false);
			mouthOpenGif.setMovieResource(resId);
		}
	}

	private void hideTipLayout() {
		mouthOpenGif.setPaused(true);
		tipLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * 验证失败后重开/视频柜台
	 */
	private void showRetryDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage(message);
		// Result -100 tells the caller to switch to the online video session.
		builder.setNegativeButton("在线视频", new DialogInterface.OnClickListener() {
			// 在线视频
			public void onClick(DialogInterface dialog, int whichButton) {
				finishWithResult(-100);
			}
		});
		// Restart clears the counters and flags and runs the mouth step again; imageUploaded and
		// snapshotUploadCount are kept, so an already uploaded snapshot is not sent again.
		builder.setPositiveButton("重新开始", new DialogInterface.OnClickListener() {
			// 重新开始
			public void onClick(DialogInterface dialog, int whichButton) {

				((CameraSurfaceView) surfaceView).isVerifyFaceSuccess = false;
				mouthOpened = false;
				headRotated = false;
				speechOk = true;
				verifyPassed = false;
				faceVerified = false;
				speechCorrect = false;
				failCount = 0;
				errCount = 0;
				currentStep = 0;
				startMouthStep();
			}
		});
		builder.show();
	}

	/**
	 * 消息对话框
	 */
	private void showMessageDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// Dismissing this dialog always ends the activity with result -100.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finishWithResult(-100);
			}
		});
		builder.show();
	}

	/**
	 * android生命周期
	 */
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
		// onStop stopped face detection, so init runs again; on success it posts message 1 to
		// restart detection.
		new InitTask().execute("");
		Log.i("LifeStatus", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onPause() {
		Log.i("LifeStatus", "onPause");
		// Stops any prompt so it does not keep playing while the activity is paused.
		audioUtil.stop();
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i("LifeStatus", "onStop");
		FaceRecognize fr = FaceRecognize.getInstance();
		// Ends recording and detection when the activity is hidden; message 59 stops speech
		// recognition once the handler runs it, unless the activity is finishing.
		if (recording) {
			fr.StopRecord();
			recording = false;
		}
		fr.StopDetectFace();
		mMainHandler.obtainMessage(59).sendToTarget();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("LifeStatus", "onDestroy");
		((CameraSurfaceView) surfaceView).sl.unregisterListener();
		super.onDestroy();
	}

	/**
	 * 拍照，结果在截图回调中处理
	 */
	private void takeSnapshot() {
		try {
			// A fixed filename, so each snapshot overwrites the last; the result comes through
			// OnSnapShot.
			snapshotPath = svideoDir + "/" + "sjkh_snapshot.jpg";
			fr.SnapShot(snapshotPath, 1000);
		} catch (Exception e) {
			Toast.makeText(this, "请检查SD卡状态", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == ResourceHelper.getId("string", "action_settings")) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 如果点的是 返回键 执行返回处理
		// Checking the repeat count means a held back key finishes the activity only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finishWithResult(-1);
		}

		return false;
	}

	@Override
	public void OnSnapShot(int status) {
		Log.i("SVideoVerifyActivity", "OnSnapShot(" + status + ")");
		new SetFaceView(this).UpdateUI(FaceEnumResult.getMessage(status));
		// The upload starts whatever status the snapshot reported; uploadSnapshot checks whether
		// the file exists.
		uploadSnapshot();
	}

	private void uploadSnapshot() {
		// The count rises before the file check, so a missing file also uses up an attempt.
		snapshotUploadCount++;
		File f = new File(snapshotPath);
		if (f.exists()) {
			imageUploading = true;
			uploadUtil.uploadImage(picUploadUrl, f, "face", FileUploadUtil.createCookieStore(this, cookieDomain, "/", cookieStr));
		} else {
			Message msg = new Message();
			msg.what = 5003;
			msg.arg1 = 2;
			msg.obj = "未找到头像图片，请重新开始或转“在线视频”";
			// arg1 2 makes message 5003 show the retry dialog with this text.
			mMainHandler.sendMessage(msg);
		}
	}

	@Override
	public void OnDetectFaceStatus(int status) {
		// Face status text is shown only while the current step code is 55, face verification.
		if (stepCodes[stepIndex] == 55)
			new SetFaceView(SVideoVerifyActivity.this).UpdateUI(FaceEnumResult.getMessage(status));
	}

	@Override
	public void OnDetectFaceInfo(int iLeft, int iTop, int iWidth,
			int iHeight, float dPitch, float dYaw, float dRoll,
			float dMouthOpened) {
		// A positive width means a face was found and its rectangle is drawn; otherwise message 2
		// clears the drawn faces.
		if (iWidth > 0) {
			int[] rect = { iLeft, iTop, iWidth, iHeight };
			new SetFaceView(SVideoVerifyActivity.this).UpdateUI(rect);
			if (Math.abs(dPitch) < 1 && Math.abs(dYaw) < 1 && Math.abs(dRoll) < 1) {
			}
			Log.i("OnDetectFaceInfo", "facePitch: " + dPitch
					+ "\nfaceYaw: " + dYaw
					+ "\nfaceRoll: " + dRoll
					+ "\ndMouthOpened: " + dMouthOpened);
		} else {
			mMainHandler.obtainMessage(2).sendToTarget();
		}
	}

	@Override
	public void OnMouthDetectResult(int status) {
		Log.i("SVideoVerifyActivity", "OnMouthDetectResult(): " + status);
		// 701 is the mouth timeout: message 1001 sets currentStep to 1 and shows the retry button.
		if (status == 701) {
			// 张嘴超时
			mouthOpened = false;
			mMainHandler.sendEmptyMessage(1001);
		} else {
			// 张嘴正常
			new SetFaceView(SVideoVerifyActivity.this).UpdateUI(FaceEnumResult.getMessage(status));
			mouthOpened = true;
			// Message 2002 plays the head-turn prompt in mode 1; because mouthOpened is now true,
			// the completion listener then starts head-turn detection.
			mMainHandler.sendEmptyMessage(2002);
		}
	}

	@Override
	public void OnHeadRotateDetectResult(int status) {
		Log.i("SVideoVerifyActivity", "OnHeadRotateDetectResult(): " + status);
		// 709 is the head-turn timeout, handled like the mouth one with currentStep 2.
		if (status == 709) {
			// 偏头超时
			headRotated = false;
			mMainHandler.sendEmptyMessage(1002);
		} else {
			// 偏头正常
			headRotated = true;
			new SetFaceView(SVideoVerifyActivity.this).UpdateUI(FaceEnumResult.getMessage(status));
			mMainHandler.sendEmptyMessage(2001);
			// A completed head turn goes straight to face verification through message 55.
			mMainHandler.obtainMessage(55).sendToTarget();
		}
	}

	@Override
	public void OnSpeechRecogUpdate(String speechStr) {
		Log.i("OnSpeech", "----- " + speechStr);
		if (speechStr == null) {
			speechCorrect = false;
		}
		else {
			speechResult = speechStr;
			mMainHandler.obtainMessage(11).sendToTarget();// 语音结果
			// An answer starting with "是" or "对" counts as correct, and recognition is stopped
			// early through message 59.
			if (speechResult.startsWith("是") || speechResult.startsWith("对")) {
				speechCorrect = true; // 结束语音检测
				mMainHandler.obtainMessage(59).sendToTarget();
			} else {
				speechCorrect = false;
			}
		}
	}

	@Override
	public void OnSpeechRecogResult(int status) {
		Log.i("SVideoVerifyActivity", "OnSpeechRecogResult(): " + status);
		new SetFaceView(SVideoVerifyActivity.this).UpdateUI("语音识别结束");
		mMainHandler.obtainMessage(59).sendToTarget();
		Log.i("OnSpeech", speechOk+"");
		// A correct answer moves to the next answer sound, whose completion starts recognition
		// again; after the last one speechOk becomes true.
		if (speechCorrect) {
			answerIndex += 1;
			if (answerIndex < answerUrls.length) {
				mMainHandler.sendEmptyMessage(4001);
				try {
					audioUtil.setVolume((short) 3);
					audioUtil.play(answerUrls[answerIndex]);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				speechOk = true; // 识别正确，无超时
			}
		} else {
			// 识别错误
			speechOk = false;
			// Message 1003 sets currentStep to 3, so the next tap restarts recognition.
			mMainHandler.sendEmptyMessage(1003);
		}
	}

	@Override
	public void OnSpeechLipRecogResult(int status) {
		Log.i("SVideoVerifyActivity", "OnSpeechLipRecogResult(): " + status);
		if (status != 710) {
			new SetFaceView(SVideoVerifyActivity.this).UpdateUI(FaceEnumResult.getMessage(status));
		} else {
			new SetFaceView(SVideoVerifyActivity.this).UpdateUI(FaceEnumResult.getMessage(status));
		}
		// Lip recognition is stopped after any result.
		mMainHandler.obtainMessage(60).sendToTarget();
	}

	@Override
	public void OnFaceVerifyResult(int status, double score, String NextStep) {
		Log.i("test", "FaceVerifyResult-->" + ipAddress);
		Log.i("test", "FaceVerifyResult-->" + idCardUrl);
		Log.i("test", "ret-->" + status);
		Log.i("test", "FaceVerifyResult-->" + FaceEnumResult.getMessage(status));
		Log.i("test", "score-->" + score);
		Log.i("test", "authUrl-->" + authUrl);
		Log.i("test", "dbThreshold-->" + threshold);
		Log.i("test", "uploadVideourl-->" + videoUploadUrl);
		Log.i("SVideoVerifyActivity", "OnFaceVerifyResult(" + status + ", " + score + "(" + threshold + "), " + NextStep + ")");

		// Status 0 from the engine means it accepted the face; the score is then posted with the
		// session cookie, and the reply comes to onSuccess or onFailure.
		if (status == 0) {
			// 活体识别成功
			AuthRequestHelper auther = new AuthRequestHelper(this);
			RequestParams params = new RequestParams();
			params.put("videoThreshold", "" + score);
			// The verification score goes to authUrl with the session cookie for cookieDomain, and
			// the result arrives in onSuccess or onFailure.
			auther.request(authUrl, params, AuthRequestHelper.createCookieStore(this, cookieDomain, "/", cookieStr));
		} else {
			// 活体识别失败
			faceVerified = false;
			new SetFaceView(SVideoVerifyActivity.this).UpdateUI(FaceEnumResult.getMessage(status));
			// The first failure retries verification automatically; the second stops audio and
			// recording and shows a dialog that finishes with -100.
			if (errCount < 1) {
				errCount++;
				// 重新开始人脸识别
				mMainHandler.obtainMessage(55).sendToTarget();
			} else {
				String retryMessage;
				// Status codes listed in ErrorCodes get the re-upload-the-ID-photo wording, and
				// all others get the service-error wording.
				if (ErrorCodes.codes.contains("" + status)) {
					// 图片质量不可读
					retryMessage = "不能读取身份证照片信息，请重新上传身份证照片后再进行视频（" + status + "）";
				} else {
					retryMessage = "人脸识别服务异常，请通过“在线视频”进行验证（" + status + "）";
				}
				stopAll();
				Message msg = new Message();
				msg.what = 5003;
				msg.arg1 = 1;
				msg.obj = retryMessage;
				mMainHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public boolean OnSpeechRecogCheckResult(String speechResult) {
		// With stepIndex at 0 the code is 52, so the recognized text is reduced to digits and
		// compared with expectedNumbers.
		if (stepCodes[stepIndex] == 53) {
			return true; // 语音检测步骤不校验数字
		} else {
			String recogNumbers = SpeechRecognizeHelper.getNumbers(speechResult);
			return SpeechRecognizeHelper.checkResult(expectedNumbers, recogNumbers);
		}
	}

	/**
	 * uploadRetryCount limits automatic video retries; uploadParams keeps the file and type so
	 * retries resend the same request.
	 */
	private int uploadRetryCount = 0; //上传失败重新上传计数器
	RequestParams uploadParams = new RequestParams();

	public void uploadVideo() {
		Log.i("FaceVerify", "videoFilePath -->" + videoFilePath);
		Log.i("FaceVerify", "cookieDomain -->" + cookieDomain);
		Log.i("FaceVerify", "videoUploadUrl -->" + videoUploadUrl);
		File f = new File(videoFilePath);
		try {
			uploadParams.put("myFiles", f);
			uploadParams.put("fileType", ".mp4");
		} catch (FileNotFoundException e) {
			Toast.makeText(this, "找不到视频文件", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		CookieStore cs = FileUploadUtil.createCookieStore(this, cookieDomain, "/", cookieStr);
		// 点击上传，试图计数器置零
		uploadRetryCount = 0;
		// 调用上传
		try {
			uploadUtil.uploadVideo(videoUploadUrl, uploadParams, cs);
		} catch (Exception e) {
			Toast.makeText(this, "上传失败，请稍后重试", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * 上传失败重新上传
	 */
	public void retryUploadVideo() {
		// 当前上传试图计数器自增
		uploadRetryCount += 1;
		Log.i("FaceVerify", "重新上传 -->第" + uploadRetryCount + "次");
		Log.i("FaceVerify", "videoFilePath -->" + videoFilePath);
		Log.i("FaceVerify", "cookieDomain -->" + cookieDomain);
		Log.i("FaceVerify", "videoUploadUrl -->" + videoUploadUrl);
		CookieStore cs = FileUploadUtil.createCookieStore(this, cookieDomain, "/", cookieStr);
		// 重新上传
		try {
			uploadUtil.uploadVideo(videoUploadUrl, uploadParams, cs);
		} catch (Exception e) {
			Toast.makeText(this, "上传失败，请稍后重试", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onStartUpload(String tag) {
		// The progress dialog is shown only for tag "2"; success and failure paths both hide it.
		if ("2".equals(tag)) {
			progressHelper.showProgress("视频上传中，请稍候...");
		}
	}

	@Override
	public void onUploadSuccess(String tag, String response) {
		progressHelper.hideProgress();
		if ("VIDEO".equals(tag)) {
			// 视频上传成功
			Toast.makeText(this, "上传成功", Toast.LENGTH_LONG).show();
			// Result 0 tells the caller the video was uploaded.
			finishWithResult(0);
		} else if ("IMAGE".equals(tag)) {
			// 头像上传成功，先检测SD卡截图是否存在，如果存在则删除
			imageUploaded = true;
			imageUploading = false;
			File f = new File(snapshotPath);
			if (f.exists()) {
				f.delete();
			}
		}
		Log.i("SVideoVerifyActivity", "onUploadSuccess");
	}

	@Override
	public void onUploadFailure(String tag, String response) {
		if ("VIDEO".equals(tag)) {
			// Retries while the count is 0 or 1, so the third failed attempt shows the dialog;
			// confirming calls uploadVideo, which resets the count.
			if (uploadRetryCount < 2) {
				// 视频上传失败，重传2次
				retryUploadVideo();
			} else {
				// 重传3次失败，弹出提示框
				progressHelper.hideProgress();
				// 视频上传失败提示框
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("上传失败");
				builder.setMessage(response + "\n是否重新上传？");
				// 确定按钮
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 重新上传
						uploadVideo();
					}
				});
				// 取消按钮
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		} else if ("IMAGE".equals(tag)) {
			progressHelper.hideProgress();
			Toast.makeText(this, response, Toast.LENGTH_LONG).show();
			imageUploading = false;
			File f = new File(snapshotPath);
			// After the first failure the file is kept so message 1000 can upload it again; from
			// the second attempt on it is deleted.
			if (f.exists() && snapshotUploadCount >= 2) {
				f.delete();
			}
		}
	}

	@Override
	public void onSuccess(String nextStep) {
		// The server accepted the score; this is the last flag the message 1000 check waits for.
		faceVerified = true;
		new SetFaceView(SVideoVerifyActivity.this).UpdateUI("人脸验证成功");
		// Message 57 stops a running recording here, and the completion check starts 1 s later.
		if (recording) {
			mMainHandler.obtainMessage(57).sendToTarget();
		}
		mMainHandler.sendEmptyMessageDelayed(1000, 1000);
		Log.i("test", "faceVerifyIsOk -->" + faceVerified);
	}

	@Override
	public void onFailure(String response) {
		faceVerified = false;
		new SetFaceView(SVideoVerifyActivity.this).UpdateUI("人脸验证失败");
		// The score is sent for verification up to three more times; the fourth rejection stops
		// audio and recording and shows the retry dialog.
		if (failCount < 3) {
			failCount += 1;
			mMainHandler.obtainMessage(55).sendToTarget();
		} else {
			stopAll();
			Message msg = new Message();
			msg.what = 5003;
			msg.arg1 = 2;
			msg.obj = "人脸识别失败，请重新开始或转“在线视频”";
			mMainHandler.sendMessage(msg);
		}
	}

	/**
	 * 录像预览后返回的复合操作
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("test", "" + requestCode);
		// Only a result of 1 from the preview started with request code 20 uploads the video.
		if (resultCode == RESULT_OK && requestCode == 20 && data.getIntExtra("result", -99) == 1) {
			uploadVideo();
		}
	}

	/**
	 * Runs on the main thread; each message code stands for one engine call or UI change, and
	 * callbacks post here instead of touching views directly.
	 */
	public class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Dropping messages once finishing stops the delayed 1000 polling and late engine
			// messages from touching views or the engine.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 0: // 消息-绘制人脸区域
				Face[] faces = (Face[]) msg.obj;
				surfaceView.setFaces(faces);
				break;
			case 1: // 检测人脸
				fr.StartDetectFace();
				break;
			case 2:
				surfaceView.clearFaces();
				break;
			case 4:
				surfaceView.drawVerifyFaceSuccessPrompt();
				break;
			case 6:
				surfaceView.drawVerifyFaceFailPrompt();
				finishWithResult(-2);
				break;
			case 1000: // 检查是否全部完成
				// The snapshot is uploaded again if no upload is done or running; with two
				// attempts already used, the photo-failure dialog replaces further polling.
				if ((!imageUploaded) && !imageUploading) {
					if (snapshotUploadCount < 2) {
						uploadSnapshot();
					}
					else {
						showMessageDialog("", "照片上传失败，请转“在线视频”继续开户流程");
						break;
					}
				}
				// Only when all four flags are set is the video uploaded; otherwise the check
				// repeats every 100 ms, so a missing flag keeps it polling.
				if (mouthOpened && headRotated && imageUploaded && faceVerified) {
					Toast.makeText(SVideoVerifyActivity.this, "视频录制已完成", Toast.LENGTH_LONG).show();
					((CameraSurfaceView) surfaceView).isVerifyFaceSuccess = true;
					uploadVideo();
				} else {
					mMainHandler.sendEmptyMessageDelayed(1000, 100);
				}
				break;
			case 52: // 张嘴
				fr.StartMouthOpenDetect(5);
				break;
			case 51: // 偏头
				// The spoken direction is fixed to left, matching the left.wav prompt and the
				// head-turn tip.
				int ret2 = (Math.abs(new Random().nextInt()) % 4) + 1;
				String tips2 = "请轻微向";
				// 方向固定为向左
				switch (1) {
				case 1:
					tips2 += "左";
					break;
				case 2:
					tips2 += "右";
					break;
				case 3:
					tips2 += "上";
					break;
				case 4:
					tips2 += "下";
					break;
				}
				tips2 += "转头并稍等";

				fr.StartHeadRotateDetect(1, 5, 5);
				break;
			case 57: // 未在录像则开始录像，否则停止录像
				if (!recording) {
					try {
						videoFilePath = svideoDir + "/" + "sjkh_svideo.mp4";
						fr.StartRecord(videoFilePath, 25, 512);
						recording = true;
					} catch (Exception e) {
						Toast.makeText(SVideoVerifyActivity.this, "请检查SD卡状态", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				} else {
					fr.StopRecord();
					recording = false;
				}
				break;
			case 58:
				fr.StopRecord();
				break;
			case 53: // 语音朗读
				// An empty expected number string with the 10 argument starts recognition for a
				// yes-or-no answer rather than digits.
				expectedNumbers = "";
				speechResult = "XXXX";
				fr.StartSpeechRecog(expectedNumbers, 10, SVideoVerifyActivity.this);
				break;
			case 54: // 唇语
				// 生成4位随机数字
				expectedNumbers = SpeechRecognizeHelper.getRandomNumber(4);
				speechResult = "XXXX";
				fr.StartSpeechLipRecog(expectedNumbers, 10, SVideoVerifyActivity.this);
				break;
			case 55: // 人脸识别
				// The waiting tip appears only if the last speech answer was accepted and
				// verification has not yet succeeded; verification starts either way.
				if (speechOk && !faceVerified) {
					showTipWithImage("亲，正在进行人脸识别，请稍候...", 0);
				}
				int s = fr.StartFaceVerify(idCardUrl);
				Log.i("SVideoVerifyActivity", "StartFaceVerify() = " + s);
				break;
			case 56:
				takeSnapshot();
				break;
			case 59: // 停止语音识别
				fr.StopSpeechRecog();
				if (speechOk) {
					hideTipLayout();
				}
				break;
			case 60: // 停止唇语识别
				fr.StopSpeechLipRecong();
				break;
			case 1001: // “张嘴”超时
				hideTipLayout();
				currentStep = 1;
				showErrorTip(currentStep);
				break;
			case 1002: // “偏头”超时
				hideTipLayout();
				currentStep = 2;
				showErrorTip(currentStep);
				break;
			case 1003: // 朗读错误，显示重新回答提示
				currentStep = 3;
				showErrorTip(currentStep);
				break;
			case 2001: // 偏头完成后隐藏提示
				hideTipLayout();
				break;
			case 2002: // 张嘴后，摄像头检测到用户已张嘴
				showTipWithImage("请按图示做“左转头”动作", R.drawable.headrotate);
				try {
					audioUtil.setVolume((short) 1);
					if (headRotateFilePath != null && new File(headRotateFilePath).exists()) {
						audioUtil.play(headRotateFilePath);
					}
					else {
						audioUtil.play(headRotateUrl);
					}
				} catch (Exception e) {
					mMainHandler.obtainMessage(51).sendToTarget();
					e.printStackTrace();
				}
				break;
			case 2003:
				currentStep = 0;
				showErrorTip(currentStep);
				break;
			case 3000: // 画面中央显示“请根据语音提示回答“是”或“对”
				tipLayout.setVisibility(View.VISIBLE);
				tipText.setText("请根据语音提示回答“是”或“对”");
				playVoiceGif.setVisibility(View.VISIBLE);
				playVoiceGif.setMovieResource(R.drawable.play_voice);

				// Both indexes restart at 0, so the first prompt plays in mode 2, and its
				// completion plays the first answer in mode 3.
				promptIndex = 0;
				answerIndex = 0;
				try {
					if (promptIndex < promptUrls.length) {
						audioUtil.setVolume((short) 2);
						audioUtil.play(promptUrls[promptIndex]);
						promptIndex += 1;
					}
					else {
						audioUtil.setVolume((short) 3);
						audioUtil.play(answerUrls[answerIndex]);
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
			case 4001:
				playVoiceGif.setVisibility(View.VISIBLE);
				playVoiceGif.setMovieResource(R.drawable.play_voice);
				break;
			case 5001: // 人脸识别时位置超出指定区域
				alertInAreaText.setVisibility(View.VISIBLE);
				// Out-of-area warnings hide or restore the retry tips only for steps 4 and 5, so
				// timeout tips for steps 1 to 3 stay in place.
				if (currentStep == 4 || currentStep == 5)
					hideTips();
				break;
			case 5002: // 人脸识别时位置回到指定区域
				alertInAreaText.setVisibility(View.INVISIBLE);
				if (currentStep == 4 || currentStep == 5)
					showErrorTip(currentStep);
				break;
			case 5003:
				// arg1 1 shows a dialog that ends with -100; arg1 2 shows the
				// restart-or-online-video dialog, with a default text when none is given.
				switch (msg.arg1) {
				case 1: // 提示后返回
					String retryMessage = "";
					if (msg.obj != null) {
						retryMessage = (String) msg.obj;
					}
					showMessageDialog("", retryMessage);
					break;
				case 2: // 转“在线视频”
					String message = (String) msg.obj;
					if (message == null || message.equals("")) {
						message = "人脸识别失败，请重新开始或转“在线视频”";
					}
					showRetryDialog(message);
					break;
				}

				break;
			}
			super.handleMessage(msg);
		}
	}

	private void finishWithResult(int resultCode) {
		// The outcome is in the "result" extra (0 uploaded, -1 back, -2 verification failed, -100
		// online video); the activity result itself is always RESULT_OK.
		Intent it = new Intent();
		it.putExtra("result", resultCode);
		setResult(RESULT_OK, it);
		finish();
	}

	@Override
	public void onDownloadCompletion(byte[] resourceData, String filename) {
		// filename is matched against each sound URL to decide which prompt path it sets; with
		// null data the path is set but no file is written, so exists() fails and the URL is used.
		String path = svideoDir + filename;
		if (openMouthUrl.contains(filename)) {
			openMouthFilePath = path;
		} else if (headRotateUrl.contains(filename)) {
			headRotateFilePath = path;
		}
		if (resourceData != null)
			FileSaver.save(resourceData, new File(path));
		Log.i("test", svideoDir);
	}

	private void stopAll() {
		// Stops audio, posts the speech-recognition stop and ends any recording before a final
		// failure dialog.
		audioUtil.stop();
		mMainHandler.obtainMessage(59).sendToTarget();
		if (recording) {
			fr.StopRecord();
			recording = false;
		}
	}

	/**
	 * Runs engine setup off the main thread and reports a numeric result string to the main
	 * thread.
	 */
	private class InitTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			return initAndValidate(params);
		}

		@Override
		protected void onPostExecute(String resultCode) {
			checkInitResult(resultCode);
		}

		/**
		 * 初始化服务并验证SDK合法性
		 */
		protected String initAndValidate(String... params) {
			String resultCode;
			fr = FaceRecognize.getInstance();
			// Init, then Validate; the first nonzero code is returned, and SetListener's return
			// value is only logged.
			int ret = fr.Init(ipAddress, 8, "<sdk-user>", "<sdk-key>");
			Log.i("SVideoVerifyActivity", "fr.Init() = " + ret);
			if (ret != 0) {
				resultCode = String.valueOf(ret);
			} else {
				ret = fr.Validate("<sdk-user>", "<sdk-key>");
				Log.i("SVideoVerifyActivity", "fr.Validate() = " + ret);
				if (ret != 0) {
					resultCode = String.valueOf(ret);
				} else {
					ret = fr.SetListener(SVideoVerifyActivity.this);
					Log.i("SVideoVerifyActivity", "fr.SetListener() = " + ret);
					resultCode = "0";
				}
			}
			return resultCode;
		}

		/**
		 * 检查返回结果
		 */
		protected void checkInitResult(String resultCode) {
			// Only 0 acts: message 1 starts face detection after 10 ms, while any failure code
			// leaves detection off.
			int ret = Integer.parseInt(resultCode);
			switch (ret) {
			case 0:
				mMainHandler.sendEmptyMessageDelayed(1, 10);
				break;
			}
		}
	}
}
