/*
 * Transparent SurfaceView overlay that drives native face capture and draws a face-alignment
 * frame. Capture starts through FaceRecognize when the surface is created or the user unlocks the
 * screen, and stops when the surface is destroyed or the screen turns off. bCapturing keeps these
 * paths from starting or stopping twice. The capture side reports back through setFaces,
 * clearFaces, the prompt methods and setStateInfo, which store state for onDraw. onDraw sizes a
 * centered frame from w_percent and h_percent and colors it green or red by the first face's
 * position. It also posts 5001 to the host handler when no face is inside, and 5002 in login mode
 * when one is.
 */
package org.calvetix.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.torvora.app.sjkh.ui.SVideoVerifyActivity;

import org.calvetix.model.Face;
import org.calvetix.nativeservice.FaceRecognize;
import org.calvetix.util.ScreenListener;
import org.calvetix.util.ToasterUtil;

public class CameraSurfaceView extends BaseSurfaceView implements SurfaceHolder.Callback {
	private static String TAG = "CameraSurfaceView";
	// 默认false
	public boolean isVerifyFaceSuccess = false;
	private String succesVerifyPrompt = "验证成功";
	private String failVerifyPrompt = "验证失败";
	private Toast errorToast = null;
	private boolean bCapturing = false;
	SurfaceHolder mSurfaceHolder;
	private Paint mTextSuccessPaint;
	private Paint mLinePaint;
	private Paint mTextFailPaint;
	private Paint mAreaPaint;
	private Paint mTextPaint;
	private Paint mLinePen;
	private Face[] mFaces;
	private boolean isVerifyFaceOk, isVerifyFaceFail;
	// 截取框的百分比
	private int w_percent, h_percent;
	Context mContext;
	private String errorInfo;
	public ScreenListener sl;
	CameraInterface mCameraInterface;
	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mSurfaceHolder = getHolder();
		// The transparent format keeps every area that onDraw leaves unpainted see-through.
		mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.addCallback(this);
		initPaint();

		isVerifyFaceOk = false;
		isVerifyFaceFail = false;
		w_percent = 50;
		h_percent = 60;
		bCapturing = false;
		
		// Capture stops when the screen goes off and restarts on unlock; screen-on alone only
		// logs.
		sl = new ScreenListener(mContext);
		sl.begin(new ScreenListener.ScreenStateListener() {

			@Override
			public void onScreenOn() {
				Log.i("LifeStatus", "onScreenOn");

			}

			@Override
			public void onScreenOff() {
				Log.i("LifeStatus", "onScreenOff");
				stopCapture();
			}

			@Override
			public void onUserPresent() {
				Log.i("LifeStatus", "onUserPresent");
				startCapture();
			}
		});
	}
	
	private void startCapture(){
		Log.i("LifeStatus", "startCapture()::bCapturing = " + bCapturing);
		// Needs a valid surface. bCapturing is set even when StartCapture returns an error, so
		// nothing retries until stopCapture clears it. The native side gets the preview size from
		// CameraInterface and this view as its target.
		if (!bCapturing && mSurfaceHolder.getSurface().isValid()) {
			if (FaceRecognize.getInstance()
					.StartCapture(0, CameraInterface.camera_preview_w, CameraInterface.camera_preview_h,
							CameraSurfaceView.this) == 0) {
				Log.i(TAG, "StartCapture OK");
			} else {
				Log.i(TAG, "StartCapture ERROR");
			}
			bCapturing = true;
		}
	}
	
	private void stopCapture(){
		Log.i("LifeStatus", "stopCapture()::bCapturing = " + bCapturing);
		// Only stops after a recorded start, so repeated screen-off and surface-destroyed events
		// call StopCapture once.
		if (bCapturing) {
			FaceRecognize.getInstance().StopCapture();
			bCapturing = false;
		}
	}

	public int getW_percent() {
		return w_percent;
	}

	@Override
	public void setW_percent(int w_percent) {
		this.w_percent = w_percent;
	}

	public int getH_percent() {
		return h_percent;
	}

	@Override
	public void setH_percent(int h_percent) {
		this.h_percent = h_percent;
	}

	@Override
	public void setFaces(Face[] faces) {
		mFaces = faces;
		invalidate();
	}

	@Override
	public void clearFaces() {
		mFaces = null;
		invalidate();
	}

	@Override
	public void drawRegisterSuccessPrompt() {
		invalidate();
	}

	@Override
	public void drawVerifyFaceSuccessPrompt() {
		isVerifyFaceOk = true;
		invalidate();
	}

	@Override
	public void drawRegisterFailPrompt() {
		invalidate();
	}

	@Override
	public void drawVerifyFaceFailPrompt() {
		isVerifyFaceFail = true;
		invalidate();
	}

	// Surface创建时回调，开始采集。
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Log.i("LifeStatus", "surfaceCreated");
		startCapture();
		// SurfaceView skips onDraw by default; clearing willNotDraw lets invalidate() from the
		// face callbacks repaint the frame.
		setWillNotDraw(false);
	}

	// Surface尺寸改变时回调。
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i("LifeStatus", "surfaceChanged");
		// Publishes the surface size to CameraInterface statics and resets fixH.
		CameraInterface.screen_width_px = width;
		CameraInterface.screen_height_px = height;
		CameraInterface.fixH = 0;
	}

	// Surface销毁时回调，停止采集。
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.i("LifeStatus", "surfaceDestroyed");
		stopCapture();
	}

	public SurfaceHolder getSurfaceHolder() {
		return mSurfaceHolder;
	}

	private void initPaint() {
		// density converts the 35dp prompt text size to pixels, for example density 3 gives
		// 105.5px; the other paints use fixed pixel sizes.
		float fontScale = getResources().getDisplayMetrics().density;
		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setColor(Color.rgb(98, 212, 68));
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(3f);
		mLinePaint.setAlpha(180);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.GREEN);
		mTextPaint.setAlpha(180);
		mTextPaint.setTextSize(60f);

		mTextSuccessPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextSuccessPaint.setColor(Color.WHITE);
		mTextSuccessPaint.setTextSize(35 * fontScale + 0.5f);
		mTextSuccessPaint.setTextAlign(Paint.Align.CENTER);

		mTextFailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextFailPaint.setColor(Color.rgb(255, 0, 0));
		mTextFailPaint.setTextSize(35 * fontScale + 0.5f);
		mTextFailPaint.setTextAlign(Paint.Align.CENTER);

		mLinePen = new Paint(Paint.ANTI_ALIAS_FLAG);
		mAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mAreaPaint.setColor(Color.parseColor("#353533"));
		mAreaPaint.setStyle(Paint.Style.FILL);
		mAreaPaint.setAlpha(180);// 设置alpha，数值为0-255，0为完全透明

	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The frame is centered and sized by the percentages. For a 1080x1920 canvas at 50 and 60
		// percent, areaWidth 540 and areaHeight 1152 give x0 270, y0 384, x1 810 and y1 1536.
		int areaWidth = (canvas.getWidth() * w_percent) / 100;
		int areaHeight = (canvas.getHeight() * h_percent) / 100;

		int x0 = (canvas.getWidth() / 2) - areaWidth / 2;
		int y0 = (canvas.getHeight() / 2) - areaHeight / 2;
		int x1 = (canvas.getWidth() / 2) + areaWidth / 2;
		int y1 = (canvas.getHeight() / 2) + areaHeight / 2;
		if (isVerifyFaceSuccess) {
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(),
					mAreaPaint);
		} else {

			mLinePen.setStrokeWidth(8);

			if (mFaces != null && mFaces.length > 0) {

				// Only the first face is tested: it counts as inside when its rect has nonzero
				// width and lies strictly between x0 and x1 and between y0 and y1.
				if (mFaces[0].rect.width() != 0 && (mFaces[0].rect.left > x0)
						&& (mFaces[0].rect.right < x1)
						&& (mFaces[0].rect.top > y0)
						&& (mFaces[0].rect.bottom < y1)) {
					// 人脸在框内，绿色框
					mLinePen.setColor(Color.GREEN);
					mTextPaint.setColor(Color.GREEN);

					// isSend is raised once, while verifyFace_count is below
					// limit_verifyFace_count and verifyFace_success_count is 0.
					if (!isSend) {
						if (verifyFace_count < limit_verifyFace_count
								&& verifyFace_success_count == 0) {
							isSend = true;
						}

					}
					// In login mode, every redraw with the face inside posts 5002 to the host
					// handler; otherwise a registering caption is drawn 55px below the frame.
					// mContext must be a BasedActivity for these casts.
					if (strType.equals("login")) {

						((BasedActivity) mContext).mMainHandler
								.sendEmptyMessage(5002);
					} else {
						canvas.drawText("人脸注册中... ...", canvas.getWidth() / 2
								- areaWidth / 2 - 4,
								canvas.getHeight() / 2 + areaHeight / 2 + 55,
								mTextPaint);
					}
				} else {
					// A face outside the frame turns the frame red and posts 5001 on every redraw.
					mLinePen.setColor(Color.RED);
					mTextPaint.setColor(Color.RED);
					((BasedActivity) mContext).mMainHandler
							.sendEmptyMessage(5001);

				}

			} else {
				// With no faces reported, the frame shows the same red state and posts the same
				// 5001 message as a face outside the frame.
				mLinePen.setColor(Color.RED);
				mTextPaint.setColor(Color.RED);
				((BasedActivity) mContext).mMainHandler
						.sendEmptyMessage(5001);

			}
			// 绘制取景框的四个角
			canvas.drawLine(canvas.getWidth() / 2 - areaWidth / 2 - 4,
					canvas.getHeight() / 2 - areaHeight / 2, canvas.getWidth()
							/ 2 - areaWidth / 2 + 60,
					canvas.getHeight() / 2 - areaHeight / 2, mLinePen);

			// Each corner is drawn as two 60px strokes; the horizontal ones start or end 4px
			// beyond the corner so they overlap the 8px vertical strokes.
			canvas.drawLine(canvas.getWidth() / 2 - areaWidth / 2,
					canvas.getHeight() / 2 - areaHeight / 2, canvas.getWidth()
							/ 2 - areaWidth / 2, canvas.getHeight() / 2
							- areaHeight / 2 + 60, mLinePen);

			canvas.drawLine(canvas.getWidth() / 2 + areaWidth / 2 - 60,
					canvas.getHeight() / 2 - areaHeight / 2, canvas.getWidth()
							/ 2 + areaWidth / 2 + 4,
					canvas.getHeight() / 2 - areaHeight / 2, mLinePen);

			canvas.drawLine(canvas.getWidth() / 2 + areaWidth / 2,
					canvas.getHeight() / 2 - areaHeight / 2, canvas.getWidth()
							/ 2 + areaWidth / 2, canvas.getHeight() / 2
							- areaHeight / 2 + 60, mLinePen);

			canvas.drawLine(canvas.getWidth() / 2 - areaWidth / 2 - 4,
					canvas.getHeight() / 2 + areaHeight / 2, canvas.getWidth()
							/ 2 - areaWidth / 2 + 60,
					canvas.getHeight() / 2 + areaHeight / 2, mLinePen);

			canvas.drawLine(canvas.getWidth() / 2 - areaWidth / 2,
					canvas.getHeight() / 2 + areaHeight / 2, canvas.getWidth()
							/ 2 - areaWidth / 2, canvas.getHeight() / 2
							+ areaHeight / 2 - 60, mLinePen);

			canvas.drawLine(canvas.getWidth() / 2 + areaWidth / 2 - 60,
					canvas.getHeight() / 2 + areaHeight / 2, canvas.getWidth()
							/ 2 + areaWidth / 2 + 4, canvas.getHeight() / 2
							+ areaHeight / 2, mLinePen);

			canvas.drawLine(canvas.getWidth() / 2 + areaWidth / 2,
					canvas.getHeight() / 2 + areaHeight / 2, canvas.getWidth()
							/ 2 + areaWidth / 2, canvas.getHeight() / 2
							+ areaHeight / 2 - 60, mLinePen);

			// Success and failure texts are centered on the canvas and redrawn while their flags
			// stay set; both appear if both were raised.
			if (isVerifyFaceOk) {
				canvas.drawText(succesVerifyPrompt, canvas.getWidth() / 2,
						canvas.getHeight() / 2, mTextSuccessPaint);
			}
			if (isVerifyFaceFail) {
				canvas.drawText(failVerifyPrompt, canvas.getWidth() / 2,
						canvas.getHeight() / 2, mTextFailPaint);
			}
			// setStateInfo does not invalidate, so a message waits for the next redraw; it is then
			// shown once as a toast, reusing errorToast, and cleared.
			if (errorInfo != null) {
				errorToast = ToasterUtil.showToast(mContext, errorToast,
						errorInfo);
				errorInfo = null;
			}
		}
	}

	@Override
	public void setStateInfo(String stateInfo) {
		this.errorInfo = stateInfo;

	}

}
