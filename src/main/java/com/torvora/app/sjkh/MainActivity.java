/*
 * Logs in when created, and again whenever the button is pressed with no session. A successful
 * reply is parsed into session and starts verification at once; a failed or unparsable reply shows
 * its text and turns the button into a retry. Once a session exists, the button starts
 * verification again with the same reply. The verification result decides whether the activity
 * closes or stays to offer another try.
 */
package com.torvora.app.sjkh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvora.app.sjkh.ui.BlockSVideoVerifyActivity;
import com.torvora.app.sjkh.ui.SVideoVerifyActivity;
import com.torvora.app.sjkh.util.AuthRequestHelper;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry of account opening: signs the user (extras type, username, password, channel) in to the
 * account-opening server at crh_server_url and starts the video verification with the addresses
 * and cookie that the server answers; the server's blockUpload "1" picks the block upload flow.
 */
public class MainActivity extends Activity implements AuthRequestHelper.AuthListener {

	private static final int REQUEST_VERIFY = 1;

	private TextView statusText;
	private Button startButton;
	/**
	 * Parsed login reply; null until a login succeeds and after any failure, which is what the
	 * button checks.
	 */
	private JSONObject session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.svideo_activity_main);
		statusText = (TextView) findViewById(R.id.tv_status);
		startButton = (Button) findViewById(R.id.btn_start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (session == null) {
					login();
				} else {
					startVerify();
				}
			}
		});
		login();
	}

	private void login() {
		// Disabled during the request so a second login cannot start; only onFailure or
		// onActivityResult enable it again.
		startButton.setEnabled(false);
		statusText.setText(R.string.sjkh_logging_in);
		Intent intent = getIntent();
		RequestParams params = new RequestParams();
		// A missing type extra is sent as 0.
		params.put("type", "" + intent.getIntExtra("type", 0));
		params.put("username", intent.getStringExtra("username"));
		params.put("password", intent.getStringExtra("password"));
		params.put("channel", intent.getStringExtra("channel"));
		// The login address is the server address with every indexnew replaced by login.
		String url = getString(R.string.crh_server_url).replaceAll("indexnew", "login");
		new AuthRequestHelper(this).request(url, params, null);
	}

	@Override
	public void onSuccess(String response) {
		try {
			session = new JSONObject(response);
		} catch (JSONException e) {
			// A reply that is not a JSON object counts as a failed login, and its raw text is
			// shown.
			onFailure(response);
			return;
		}
		startVerify();
	}

	@Override
	public void onFailure(String response) {
		session = null;
		statusText.setText(response);
		startButton.setText(R.string.sjkh_retry);
		startButton.setEnabled(true);
	}

	private void startVerify() {
		// optString gives an empty string for missing keys, so a reply without blockUpload picks
		// SVideoVerifyActivity; a missing threshold becomes 0.1.
		Intent intent = new Intent(this, "1".equals(session.optString("blockUpload"))
				? BlockSVideoVerifyActivity.class : SVideoVerifyActivity.class);
		intent.putExtra("username", getIntent().getStringExtra("username"));
		intent.putExtra("serverUrl", getString(R.string.crh_server_url));
		intent.putExtra("cookieDomain", getString(R.string.crh_server_domain));
		intent.putExtra("cookiestr", session.optString("cookie"));
		intent.putExtra("threshold", (float) session.optDouble("threshold", 0.1));
		String[] names = { "userId", "ipAddress", "ftpserver", "idCardUrl", "picUploadUrl", "videoUploadUrl",
				"authUrl", "policeVerifyUrl", "notifyUrl", "confirmMind" };
		for (String name : names) {
			intent.putExtra(name, session.optString(name));
		}
		startActivityForResult(intent, REQUEST_VERIFY);
	}

	/**
	 * The verification answers with the "result" extra: 0 uploaded, -1 back, -2 failed and -100
	 * online video.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_VERIFY || data == null) {
			return;
		}
		// A result without the extra counts as -1 and closes the activity like back; a result with
		// no data at all leaves the screen unchanged.
		int result = data.getIntExtra("result", -1);
		if (result == -1) {
			finish();
			return;
		}
		// Any result other than 0 and -1, such as -2 or -100, shows the online video text and
		// keeps the button on, so pressing it starts verification again with the stored session.
		statusText.setText(result == 0 ? R.string.sjkh_verify_done : R.string.sjkh_online_video);
		startButton.setText(R.string.sjkh_verify_again);
		startButton.setEnabled(result != 0);
	}
}
