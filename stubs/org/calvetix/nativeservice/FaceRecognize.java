package org.calvetix.nativeservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.calvetix.camera.CameraInterface;

/**
 * STAND-IN for the native face engine (a vendor's closed library with its own face comparison
 * server), which can't be had. It keeps the engine's calls and FaceEnumResult statuses and does
 * the plain part of the work with Android's own means:
 * - the camera through CameraInterface; faces in the preview frames with android.media.FaceDetector;
 * - "mouth open" and "head turned" pass when a face is seen before the time runs out (no landmarks);
 * - face verification finds one face in the snapshot and reports FaceDetector's confidence as the
 *   score; it does not compare with the ID photo (idCardUrl), which needs the vendor's server;
 * - recording with MediaRecorder, speech with android.speech.SpeechRecognizer where the device has one.
 * Validate checks the vendor's SDK licence, which no stand-in may pass: it always refuses.
 */
public class FaceRecognize implements Camera.PreviewCallback {

	private static final String TAG = "FaceRecognize";
	private static FaceRecognize instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private FaceRecognizeListener listener;
	private String server;
	private Context context;
	private byte[] frame;
	private int frameWidth, frameHeight, frameCount;
	private boolean detecting;
	/** 0 none, 1 mouth open, 2 head turn: passes at the next frame with a face. */
	private int pendingDetect;
	private MediaRecorder recorder;
	private SpeechRecognizer recognizer;
	private String lastSnapshot;
	/** the path of a snapshot that waits for the first preview frame */
	private String waitingSnapshot;

	public static synchronized FaceRecognize getInstance() {
		if (instance == null) {
			instance = new FaceRecognize();
		}
		return instance;
	}

	public int Init(String serverAddress, int port, String user, String key) {
		server = serverAddress;
		return FaceEnumResult.EnumOK;
	}

	public int Validate(String user, String key) {
		return FaceEnumResult.EnumLocalLoginError;
	}

	public int SetListener(FaceRecognizeListener listener) {
		this.listener = listener;
		return FaceEnumResult.EnumOK;
	}

	public int StartCapture(int cameraId, int width, int height, SurfaceView view) {
		context = view.getContext();
		CameraInterface camera = CameraInterface.getInstance();
		if (camera.getCameraDevice() == null && camera.doOpenCamera(null, cameraId) != 0) {
			return FaceEnumResult.EnumLocalNoImg;
		}
		camera.doStartPreview(view.getHolder(), 90, true, context);
		camera.getCameraDevice().setPreviewCallback(this);
		return FaceEnumResult.EnumOK;
	}

	public int StopCapture() {
		CameraInterface.getInstance().doStopCamera();
		frame = null;
		return FaceEnumResult.EnumOK;
	}

	public int StartDetectFace() {
		detecting = true;
		return FaceEnumResult.EnumOK;
	}

	public int StopDetectFace() {
		detecting = false;
		pendingDetect = 0;
		return FaceEnumResult.EnumOK;
	}

	public int StartMouthOpenDetect(int seconds) {
		return startDetect(1, seconds, FaceEnumResult.EnumLocalDetectMouthOpenTimeOut);
	}

	public int StartHeadRotateDetect(int type, int seconds, int angle) {
		return startDetect(2, seconds, FaceEnumResult.EnumLocalHeadRotateDetectTimeOut);
	}

	private int startDetect(final int kind, int seconds, final int timeoutStatus) {
		pendingDetect = kind;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pendingDetect == kind) {
					pendingDetect = 0;
					report(kind, timeoutStatus);
				}
			}
		}, seconds * 1000L);
		return FaceEnumResult.EnumOK;
	}

	private void report(int kind, int status) {
		if (listener == null) {
			return;
		}
		if (kind == 1) {
			listener.OnMouthDetectResult(status);
		} else {
			listener.OnHeadRotateDetectResult(status);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		keepFrame(data, camera);
		// 每五帧找一次人脸
		if (!detecting || listener == null || frameCount++ % 5 != 0) {
			return;
		}
		FaceDetector.Face face = findFace(frameBitmap(Bitmap.Config.RGB_565));
		if (face == null) {
			listener.OnDetectFaceInfo(0, 0, 0, 0, 0, 0, 0, 0);
			listener.OnDetectFaceStatus(FaceEnumResult.EnumLocalNoFace);
			return;
		}
		PointF mid = new PointF();
		face.getMidPoint(mid);
		int w = (int) (face.eyesDistance() * 2);
		listener.OnDetectFaceInfo((int) mid.x - w / 2, (int) mid.y - w / 2, w, w, face.pose(FaceDetector.Face.EULER_X),
				face.pose(FaceDetector.Face.EULER_Y), face.pose(FaceDetector.Face.EULER_Z), 0);
		listener.OnDetectFaceStatus(FaceEnumResult.EnumOK);
		if (pendingDetect != 0) {
			int kind = pendingDetect;
			pendingDetect = 0;
			report(kind, kind == 1 ? FaceEnumResult.EnumLocalDetectMouthOpen : FaceEnumResult.EnumLocalHeadRotateDetect);
		}
	}

	private void keepFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		frame = data;
		frameWidth = size == null ? CameraInterface.camera_preview_w : size.width;
		frameHeight = size == null ? CameraInterface.camera_preview_h : size.height;
	}

	/**
	 * The last preview frame (NV21) as a grey picture of its luma.
	 */
	private Bitmap frameBitmap(Bitmap.Config config) {
		int[] pixels = new int[frameWidth * frameHeight];
		for (int i = 0; i < pixels.length && i < frame.length; i++) {
			int y = frame[i] & 0xff;
			pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
		}
		return Bitmap.createBitmap(pixels, frameWidth, frameHeight, config);
	}

	private static FaceDetector.Face findFace(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// FaceDetector takes RGB_565 pictures of even width
		Bitmap even = bitmap.copy(Bitmap.Config.RGB_565, false);
		if (even.getWidth() % 2 != 0) {
			even = Bitmap.createBitmap(even, 0, 0, even.getWidth() - 1, even.getHeight());
		}
		FaceDetector.Face[] faces = new FaceDetector.Face[1];
		int found = new FaceDetector(even.getWidth(), even.getHeight(), 1).findFaces(even, faces);
		return found > 0 ? faces[0] : null;
	}

	public int SnapShot(final String path, int timeout) {
		CameraInterface camera = CameraInterface.getInstance();
		if (camera.getCameraDevice() == null && camera.doOpenCamera(null, 0) != 0) {
			snapshotTaken(FaceEnumResult.EnumLocalSnapshotTimeout);
			return FaceEnumResult.EnumLocalSnapshotTimeout;
		}
		if (frame != null) {
			takePicture(path);
			return FaceEnumResult.EnumOK;
		}
		// 还没有预览画面：先开预览，等到第一帧再拍
		waitingSnapshot = path;
		camera.getCameraDevice().setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera c) {
				keepFrame(data, c);
				if (path.equals(waitingSnapshot)) {
					waitingSnapshot = null;
					takePicture(path);
				}
			}
		});
		camera.getCameraDevice().startPreview();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (path.equals(waitingSnapshot)) {
					waitingSnapshot = null;
					snapshotTaken(FaceEnumResult.EnumLocalSnapshotTimeout);
				}
			}
		}, timeout);
		return FaceEnumResult.EnumOK;
	}

	private void takePicture(final String path) {
		CameraInterface.getInstance().getCameraDevice().takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				try {
					writePicture(data, new File(path));
					lastSnapshot = path;
					snapshotTaken(FaceEnumResult.EnumLocalSnapshotOk);
				} catch (IOException e) {
					Log.e(TAG, "cannot write " + path, e);
					snapshotTaken(FaceEnumResult.EnumLocalWriteFile);
				}
				// takePicture stops the preview
				CameraInterface.getInstance().reconnectCamera();
			}
		});
	}

	/**
	 * The camera's JPEG; a camera that gives none leaves the last preview frame as the picture.
	 */
	private void writePicture(byte[] data, File file) throws IOException {
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			if ((data == null || data.length == 0) && frame != null) {
				frameBitmap(Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			} else if (data != null) {
				out.write(data);
			}
		} finally {
			out.close();
		}
	}

	private void snapshotTaken(int status) {
		if (listener != null) {
			listener.OnSnapShot(status);
		}
	}

	public int StartFaceVerify(String idCardUrl) {
		FaceDetector.Face face = lastSnapshot == null ? null : findFace(BitmapFactory.decodeFile(lastSnapshot));
		if (listener != null) {
			if (face == null) {
				listener.OnFaceVerifyResult(FaceEnumResult.EnumEngineNoFace, 0, server);
			} else {
				listener.OnFaceVerifyResult(FaceEnumResult.EnumOK, face.confidence(), server);
			}
		}
		return FaceEnumResult.EnumOK;
	}

	public int StartRecord(String path, int frameRate, int bitRate) throws IOException {
		Camera camera = CameraInterface.getInstance().getCameraDevice();
		if (camera == null) {
			throw new IOException("no camera");
		}
		camera.unlock();
		recorder = new MediaRecorder();
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setVideoFrameRate(frameRate);
		recorder.setVideoEncodingBitRate(bitRate * 1000);
		recorder.setOrientationHint(CameraInterface.current_orientation);
		recorder.setOutputFile(path);
		recorder.prepare();
		recorder.start();
		return FaceEnumResult.EnumOK;
	}

	public int StopRecord() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				Log.e(TAG, "recording stopped before it had data", e);
			}
			recorder.release();
			recorder = null;
			Camera camera = CameraInterface.getInstance().getCameraDevice();
			if (camera != null) {
				camera.lock();
			}
		}
		return FaceEnumResult.EnumOK;
	}

	public int StartSpeechRecog(String text, int seconds, FaceRecognizeListener l) {
		return listen(false, seconds, l);
	}

	public int StartSpeechLipRecog(String digits, int seconds, FaceRecognizeListener l) {
		return listen(true, seconds, l);
	}

	public int StopSpeechRecog() {
		return stopListening();
	}

	public int StopSpeechLipRecong() {
		return stopListening();
	}

	/**
	 * Speech: the text goes to OnSpeechRecogUpdate, and the end to OnSpeechRecogResult. Digits:
	 * the text goes to OnSpeechRecogCheckResult, whose answer gives OnSpeechLipRecogResult.
	 */
	private int listen(final boolean digits, int seconds, final FaceRecognizeListener l) {
		Context ctx = l instanceof Context ? (Context) l : context;
		if (ctx == null || !SpeechRecognizer.isRecognitionAvailable(ctx)) {
			speechEnded(digits, l, digits ? FaceEnumResult.EnumLocalDetectLipFail : FaceEnumResult.EnumLocalDetectSpeechFail);
			return FaceEnumResult.EnumLocalUndefine;
		}
		stopListening();
		recognizer = SpeechRecognizer.createSpeechRecognizer(ctx);
		recognizer.setRecognitionListener(new RecognitionListener() {
			public void onResults(Bundle results) {
				ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				String text = texts == null || texts.isEmpty() ? "" : texts.get(0);
				if (digits) {
					speechEnded(true, l, l.OnSpeechRecogCheckResult(text) ? FaceEnumResult.EnumLocalDetectLipOk
							: FaceEnumResult.EnumLocalDetectLipFail);
				} else {
					l.OnSpeechRecogUpdate(text);
					speechEnded(false, l, FaceEnumResult.EnumLocalDetectSpeechOk);
				}
			}

			public void onError(int error) {
				boolean timeout = error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
				speechEnded(digits, l, digits ? (timeout ? FaceEnumResult.EnumLocalDetectLipTimeOut : FaceEnumResult.EnumLocalDetectLipFail)
						: (timeout ? FaceEnumResult.EnumLocalDetectSpeechTimeOut : FaceEnumResult.EnumLocalDetectSpeechFail));
			}

			public void onReadyForSpeech(Bundle params) {
			}

			public void onBeginningOfSpeech() {
			}

			public void onRmsChanged(float rmsdB) {
			}

			public void onBufferReceived(byte[] buffer) {
			}

			public void onEndOfSpeech() {
			}

			public void onPartialResults(Bundle partialResults) {
			}

			public void onEvent(int eventType, Bundle params) {
			}
		});
		android.content.Intent intent = new android.content.Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, seconds * 1000L);
		recognizer.startListening(intent);
		return FaceEnumResult.EnumOK;
	}

	private void speechEnded(boolean digits, FaceRecognizeListener l, int status) {
		stopListening();
		if (digits) {
			l.OnSpeechLipRecogResult(status);
		} else {
			l.OnSpeechRecogResult(status);
		}
	}

	private int stopListening() {
		if (recognizer != null) {
			recognizer.destroy();
			recognizer = null;
		}
		return FaceEnumResult.EnumOK;
	}
}
