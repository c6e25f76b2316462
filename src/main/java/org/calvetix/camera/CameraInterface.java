/*
 * Wraps a single android.hardware.Camera for the app: it opens the camera by id, configures and
 * starts an NV21 preview on a SurfaceHolder, stops or releases it, and records video to external
 * storage through MediaRecorder. The instance is a lazily created singleton. Preview and picture
 * sizes, orientation and screen size are public static fields that other classes read and write.
 * Calls go doOpenCamera, then doStartPreview, then optionally startRecord and stopRecord, and
 * finally doStopCamera. The later methods all work through mCamera, which is null before opening
 * and after doStopCamera.
 */
package org.calvetix.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.calvetix.util.CamParaUtil;

@SuppressLint("NewApi")
public class CameraInterface {
	private static final String TAG = "CameraInterface";
	private Camera mCamera;
	private Camera.Parameters mParams;
	/**
	 * Tracks whether startPreview was issued, so doStartPreview can act as a toggle; the stop
	 * methods clear it.
	 */
	private boolean isPreviewing = false;
	private static CameraInterface mCameraInterface;

	// 0:后置  1:前置
	public static int mCameraId = -1;
	// 摄像头旋转角度
	public static int current_orientation = 0;
	// 摄像头内部旋转角度
	public static int current_rotation = 180;
	/**
	 * CameraSurfaceView passes the preview fields to native capture as the frame size; in
	 * doStartPreview the preview fields feed setPictureSize and the picture fields feed
	 * setPreviewSize.
	 */
	public static int camera_preview_w = 640;
	public static int camera_preview_h  = 480;
	public static int camera_preview_afterR_w = 480;
	public static int camera_preview_afterR_h  = 640;
	public static int camera_picture_w = 640;
	public static int camera_picture_h = 480;
	public static int fixH = 0; 
	/**
	 * Filled in by CameraSurfaceView.surfaceChanged with the surface size in pixels; 0 until then.
	 */
	public static int screen_width_px = 0;
	public static int screen_height_px = 0;
	public static boolean FACING_FRONT = true;
	public static int draw_delay = 600;
	public static boolean delay_start_camera = true;
	
	
	MediaRecorder mediaRecorder;
	/* 采用单例设计模式 */
	public static synchronized CameraInterface getInstance() {
		// Lazy creation under the class lock; with a private constructor this is the only way to
		// get an instance.
		if (mCameraInterface == null) {
			mCameraInterface = new CameraInterface();
		}
		return mCameraInterface;
	}

	private CameraInterface() {

	}

	/**
	 * 打开相机
	 */
	public int doOpenCamera(CamOpenOverCallback callback,int mCameraId) {
		Log.i(TAG, "Camera open....");
		int errorCode = 0;
		// Camera.open throws if the id is invalid or the camera is busy. The catch turns that into
		// -1, leaves mCamera and the static id unchanged, and skips the callback; success returns
		// 0.
		try {
			mCamera = Camera.open(mCameraId);
			CameraInterface.mCameraId = mCameraId;
			if (callback != null) {
				callback.cameraHasOpened();
			}
		} catch (Exception e) {
			errorCode = -1;
		}
		return errorCode;
	}
	
	/**
	 * 启动预览
	 * @param surfaceHolder
	 * @param orientation 摄像头旋转角度
	 */
	public void doStartPreview(SurfaceHolder surfaceHolder,int orientation,Boolean resetPreviewSize,Context context) {
		Log.i(TAG, "doStartPreview...");
		// Acts as a toggle: a call while previewing only stops the preview, so a second call is
		// needed to restart it with fresh parameters. With no open camera nothing happens.
		if (isPreviewing) {
			// 正在预览，停止预览
			mCamera.stopPreview();
			isPreviewing = false;
		}else{
			if (mCamera != null) {
				mParams = mCamera.getParameters();
				
				mCamera.setDisplayOrientation(orientation);
				
				CamParaUtil.getInstance().printSupportFocusMode(mParams);
				if(mParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
				mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
			  
				// 设置分辨率
				if(resetPreviewSize){
				mParams.setPreviewSize(camera_picture_w, camera_picture_h);
				}
				mParams.setPictureSize(camera_preview_w, camera_preview_h);

				
				mParams.setPreviewFormat(ImageFormat.NV21);
				
				// All changes apply at once here; Camera.setParameters throws a RuntimeException
				// if the device rejects any value.
				mCamera.setParameters(mParams);
				try {
					mCamera.setPreviewDisplay(surfaceHolder);
					mCamera.startPreview();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Set even when setPreviewDisplay failed with IOException, so the next call takes
				// the stop branch.
				isPreviewing = true;
				CamParaUtil.printCurrentCameraInfo(mCamera);
			}
		}
	}
	
	/**
	 * Restarts preview on the already configured camera without touching parameters or
	 * isPreviewing.
	 */
	public void reconnectCamera(){
		if(mCamera!=null){
			mCamera.startPreview();
		}
	}
	
	/**
	 * 停止预览，释放Camera
	 */
	public void doStopCamera() {
		if (null != mCamera)
		{
			// The callback is cleared and preview stopped before release; afterwards mCamera is
			// null, so preview methods do nothing until doOpenCamera runs again.
			mCamera.setPreviewCallback(null); 
			mCamera.stopPreview();
			isPreviewing = false;
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * 停止预览
	 */
	public void doStopPreview() {
		if (null != mCamera)
		{
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			isPreviewing = false;
		}
	}

	/**
	 * 获取Camera.Parameters
	 */
	public Camera.Parameters getCameraParams() {
		if (mCamera != null) {
			// Re-reads the parameters on each call, refreshing the cached mParams; returns null
			// when no camera is open.
			mParams = mCamera.getParameters();
			return mParams;
		}
		return null;
	}
	/**
	 * 获取Camera实例
	 */
	public Camera getCameraDevice() {
		return mCamera;
	}
	
	public int getCameraId() {
		return mCameraId;
	}

	public interface CamOpenOverCallback {
		public void cameraHasOpened();
	}
	
	@SuppressLint("NewApi")
	public  void startRecord(SurfaceHolder surfaceHolder, Context context){
	// The camera must be unlocked before MediaRecorder.setCamera so the recorder can take it over;
	// releaseRecorder and stopRecord lock it again.
	getInstance().getCameraDevice().unlock();
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setCamera(getInstance().getCameraDevice());
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);// 视频源
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER); // 录音源为麦克风
			// Source setters must come before setProfile, which fills format, encoders and frame
			// size from the high-quality profile of the opened camera.
			mediaRecorder.setProfile(CamcorderProfile.get(getInstance().getCameraId(), CamcorderProfile.QUALITY_HIGH));
			mediaRecorder.setOrientationHint(CameraInterface.current_orientation);
			mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

			File rootPath = Environment.getExternalStorageDirectory();
			File filepath0 = new File(rootPath.getAbsolutePath()+"//FaceAndId_Video");
			if (!filepath0.exists()) {
				filepath0.mkdir();
				}

			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_");
			String name = formatter.format(new Date(calendar.getTimeInMillis()));
			
			// A persistent counter names each recording: the folder name is the date prefix plus
			// the counter. For example, a stored 3 gives a name ending in _3 and stores 4. The
			// increment is committed before prepare, so a failed recording still uses up its
			// number.
			SharedPreferences config = context.getSharedPreferences("config.txt", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = config.edit();
			int vedioNomber = config.getInt("vedioNomber", 0);
			name = name+vedioNomber;
			editor.putInt("vedioNomber", vedioNomber+1);
			editor.commit();
			
			File filepath = new File(filepath0.getAbsolutePath()+"//"+name);
			if (!filepath.exists()) {
				filepath.mkdir();
			}
			
			// Each recording gets its own folder under FaceAndId_Video holding one video.mp4.
			mediaRecorder.setOutputFile(filepath.getAbsolutePath()+"//"+"video"+".mp4");
																		 
			try {
				mediaRecorder.prepare();
			} catch (IllegalStateException e) {
			e.printStackTrace();
			releaseRecorder();
			throw e;
			} catch (IOException e) {
			e.printStackTrace();
			releaseRecorder();
			throw new IllegalStateException(e);
			}
			 
			// Runs only after prepare succeeded; a failed prepare releases the recorder, locks the
			// camera and raises an IllegalStateException to the caller.
			mediaRecorder.start();
	}
	
	/**
	 * Called only when prepare fails: frees the recorder and relocks the camera so it can serve
	 * preview again.
	 */
	private void releaseRecorder() {
		mediaRecorder.release();
		mediaRecorder = null;
		getInstance().getCameraDevice().lock();
	}

	/**
	 * 停止录制视频
	 */
	public void stopRecord(){
		try {
			if (mediaRecorder!=null) {
				// Relocks the camera before stopping; any exception from stop or release is caught
				// and ignored.
				getInstance().getCameraDevice().lock();
				
				mediaRecorder .stop();//停止录制
				mediaRecorder .release();//释放资源
				mediaRecorder  = null;
				
			}
		} catch (Exception e) {
		}
	}
}
