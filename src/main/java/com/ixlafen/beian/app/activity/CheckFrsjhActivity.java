/*
 * Walks the user through checking the legal representative's phone number. It fills the form from
 * the JSON passed in the "data" extra, sends an SMS code, verifies it, records the step, and then
 * opens TakephotosActivity. Each network step is a Volley POST whose body is a single "message"
 * field built by PlusCut.plus from the JSON parameters, and each reply's "message" goes through
 * PlusCut.cut before it is shown. The steps run in order: sendValidate from the send button,
 * checksms from the next button, and xyb only when checksms gets code 0. The shared dialog field
 * holds the loading dialog opened last, and TimeCount locks the send button for sixty seconds
 * after each send.
 */
package com.ixlafen.beian.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.util.DetailsDialog;
import com.ixlafen.beian.app.util.PlusCut;
import com.ixlafen.beian.app.util.ToastUtil;
import com.ixlafen.beian.app.view.PopupWarn;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener and as the PopupWarn callback, so a confirmed resend comes back
 * through flush.
 */
public class CheckFrsjhActivity extends BaseActivity implements
		View.OnClickListener, PopupWarn.CallBack {
	/**
	 * Overwritten in onCreate by the "data" intent extra before anything reads it; Setview parses
	 * it and xyb forwards it unchanged to TakephotosActivity.
	 */
	private String urlstr = "{\"syurl\":\"www.site.example\",\"userid\":123456,\"keyid\":\"12\",\"dwmc\":\"示例单位\",\"dwxz\":4,\"fzrSjhm\":\"13800000000\",\"fzrXm\":\"张三\",\"codeType\":1,\"step\":\"2\", \"zjhm\":\"13900000000\" }";
	private View view;
	private EditText checksjh_et_dwmc, checksjh_et_frxm, checksjh_et_zjhm,
			checksjh_et_frsjhm;
	private Button checksjh_btn_xyb, checksjh_btn_hqyzm;
	/**
	 * Holds the most recently created loading dialog; each request overwrites it, and the
	 * callbacks dismiss whatever it refers to when they run.
	 */
	private Dialog dialog;
	private String data = "";
	/**
	 * Read from the parsed data in Setview and sent as request parameters by xyb.
	 */
	private String keyid, userid;
	private EditText checksjh_et_yzm;
	/**
	 * Counts sends started directly from the button; once it is above zero, later taps go through
	 * the PopupWarn prompt. Nothing in this class decrements or resets it.
	 */
	private int sendcount ;
	private TimeCount time;
	/**
	 * Received as the "hybs" extra and only passed on to the next activity.
	 */
	private String hybs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkfrsjh);
		// 60000 ms in total with 1000 ms ticks gives the sixty-second resend lockout shown on the
		// send button.
		time = new TimeCount(60000, 1000);
		urlstr = getIntent().getStringExtra("data");
		hybs = getIntent().getStringExtra("hybs");
		InitView();
		// Setview parses urlstr, so both extras must be read before it runs.
		Setview();
	}

	private void InitView() {
		view = findViewById(R.id.view);
		checksjh_et_dwmc = (EditText) findViewById(R.id.checksjh_et_dwmc);
		checksjh_et_frxm = (EditText) findViewById(R.id.checksjh_et_frxm);
		checksjh_et_zjhm = (EditText) findViewById(R.id.checksjh_et_zjhm);
		checksjh_et_frsjhm = (EditText) findViewById(R.id.checksjh_et_frsjhm);
		checksjh_btn_xyb = (Button) findViewById(R.id.checksjh_btn_xyb);
		checksjh_btn_hqyzm = (Button) findViewById(R.id.checksjh_btn_hqyzm);
		checksjh_et_yzm = (EditText) findViewById(R.id.checksjh_et_yzm);
	}

	private void Setview() {
		checksjh_et_dwmc.setOnClickListener(this);
		checksjh_et_frxm.setOnClickListener(this);
		checksjh_et_frsjhm.setOnClickListener(this);
		checksjh_btn_xyb.setOnClickListener(this);
		checksjh_btn_hqyzm.setOnClickListener(this);
		checksjh_et_zjhm.setOnClickListener(this);
		checksjh_et_yzm.setOnClickListener(this);
		setHeaderTitle(view, "法人手机号码验证");
		// org.json getString turns numbers into text, so a numeric userid still arrives as a
		// string. A missing key throws and skips the rest of the block: if "zjhm" were absent,
		// keyid, userid and the unit name would be set, but the remaining three fields would stay
		// empty.
		try {
			JSONObject json = new JSONObject(urlstr);
			keyid = json.getString("keyid");
			userid = json.getString("userid");
			checksjh_et_dwmc.setText(json.getString("dwmc"));
			checksjh_et_zjhm.setText(json.getString("zjhm"));
			checksjh_et_frxm.setText(json.getString("fzrXm"));
			checksjh_et_frsjhm.setText(json.getString("fzrSjhm"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void flush() {
		sendValidate();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 获取验证码
		case R.id.checksjh_btn_hqyzm:
			String sjh = checksjh_et_frsjhm.getText().toString().trim();
			// The first valid tap sends at once and bumps sendcount; every later tap needs
			// confirmation through PopupWarn, which calls flush.
			if (isMobile(sjh)) {
				if(sendcount > 0){
					new PopupWarn(this,R.style.dialog,this).show();
				}else {
					sendValidate();
					sendcount++;
				}
			} else {

				Toast.makeText(getApplicationContext(), "手机号不正确", Toast.LENGTH_LONG).show();
			}
			break;
		// 下一步
		case R.id.checksjh_btn_xyb:

			String yzm = checksjh_et_yzm.getText().toString().trim();
			// Only a code that is six characters long after trimming reaches checksms; its
			// characters are not checked to be digits here.
			if ("".equals(yzm) || yzm.length() != 6) {

				Toast.makeText(getApplicationContext(), "请输入正确验证码",Toast.LENGTH_LONG).show();
			} else {
				checksms();
			}

			break;
		}
	}
	/**
	 * 显示加载框
	 */
	private void send() {
		// Posts an empty JSON object, and either outcome closes the loading dialog.
		dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout); // 显示等待对话框

		Map<String, String> params = new HashMap<String, String>();
		JSONObject jsonObject = new JSONObject(params);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				com.android.volley.Request.Method.POST, "url", jsonObject,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						dialog.dismiss();

						// 隐藏ProgressDialog

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();

						//when you are offline
						ToastUtil.showLong(CheckFrsjhActivity.this,"请检查网络");
					}
				});
		// 将上面定义的request加入RequestQueue队列
		Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
	}

	// 验证手机号
	public boolean isMobile(String number) {
		// matches tests the whole string, so exactly 11 digits are required: "13912345678" passes,
		// while "12912345678" or a 10-digit number fails.
		String num = "[1][34578]\\d{9}";// "[1]"代表第1位为数字1，"[34578]"代表第二位可以为3、4、5、7、8，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		if (number == null || number == "")
			return false;
		else
			return number.matches(num);
	}

	/************* 第一步先发送验证码到手机上 *******************/

	private void sendValidate() {

		dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout); // 显示等待对话框
		// The countdown starts before the request is queued, so the button stays locked even if
		// the send later fails.
		time.start();
		Map<String, String> params = new HashMap<>();
		params.put("phone", checksjh_et_frsjhm.getText().toString().trim());
		params.put("smslx", "7");
		params.put("reqIp", BaseActivity.getIPAddress(this));
		Map<String, String> encryption = new HashMap<String, String>();
		JSONObject jsonO = new JSONObject(params);
		// The parameter JSON becomes one string through PlusCut.plus and is sent as the only
		// "message" field, the body shape every request here uses.
		String message = PlusCut.getInstance().plus(jsonO.toString());
		encryption.put("message", message);
		JSONObject jsonObject = new JSONObject(encryption);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				com.android.volley.Request.Method.POST, NetworkUtil.SENDVALIDATE_URL, jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response != null) {
								int code = response.getInt("code");
								String mes = response.getString("message");
								// Quotes are stripped before PlusCut.cut processes the reply text;
								// on code 0 a fixed success text is shown instead of it.
								mes = mes.replaceAll("\"", "");
								mes = PlusCut.getInstance().cut(mes);
								if (code == 0) {

									Toast.makeText(getApplicationContext(),
											"验证码发送成功", Toast.LENGTH_LONG)
											.show();

								} else {

									Toast.makeText(getApplicationContext(), mes,
											Toast.LENGTH_LONG).show();
								}
							} else {

								Toast.makeText(getApplicationContext(), "连接超时",
										Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
						}
						// Runs after the try on every path of a received response, so the loading
						// dialog closes whatever the code value.
						dialog.dismiss();
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				ToastUtil.showLong(CheckFrsjhActivity.this,"请检查网络");
			}

		});
		// A 30-second timeout with zero retries means each call issues a single POST.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// 将上面定义的request加入RequestQueue队列
		Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
	}

	// 短信验证接口
	private void checksms() {
		dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout); // 显示等待对话框

		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", checksjh_et_frsjhm.getText().toString().trim());
		// The phone number is read from the field again at this moment, so editing it after
		// sending changes which number is verified.
		params.put("smsCode", checksjh_et_yzm.getText().toString().trim());
		Map<String, String> encryption = new HashMap<String, String>();
		JSONObject jsonO = new JSONObject(params);
		String message = PlusCut.getInstance().plus(jsonO.toString());
		encryption.put("message", message);
		JSONObject jsonObject = new JSONObject(encryption);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				com.android.volley.Request.Method.POST,
				NetworkUtil.CHECKSMS_URL, jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response != null) {
								int code = response.getInt("code");
								String mes = response.getString("message");
								mes = mes.replaceAll("\"", "");
								mes = PlusCut.getInstance().cut(mes);
								if (code == 0) {
									Toast.makeText(getApplicationContext(),
											"验证码验证成功", Toast.LENGTH_LONG)
											.show();
									// Only a code 0 reply moves on to xyb, which records the step
									// on the server.
									xyb();
								} else {
									Toast.makeText(getApplicationContext(), mes,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "接口没有调通",
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
						}
						dialog.dismiss();
					}

				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				ToastUtil.showLong(CheckFrsjhActivity.this,"请检查网络");
			}
		});
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// 将上面定义的request加入RequestQueue队列
		Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
	}

	// 下一步
	private void xyb() {
		dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout); // 显示等待对话框

		Map<String, String> params = new HashMap<String, String>();
		// These come from the JSON parsed in Setview, while the other three parameters are fixed
		// strings.
		params.put("keyid", keyid);
		params.put("userid", userid);
		params.put("codetype", "1");
		params.put("step", "1"); // 实名认证步骤
		params.put("step_result", "1"); // 实名认证结果
		Map<String, String> encryption = new HashMap<String, String>();
		JSONObject jsonO = new JSONObject(params);
		String message = PlusCut.getInstance().plus(jsonO.toString());
		encryption.put("message", message);
		JSONObject jsonObject = new JSONObject(encryption);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				com.android.volley.Request.Method.POST,
				NetworkUtil.REALNAMESAVEMESSAGE_URL, jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response != null) {
								int code = response.getInt("code");
								String mes = response.getString("message");
								mes = mes.replaceAll("\"", "");
								mes = PlusCut.getInstance().cut(mes);
								if (code == 0) {
									Toast.makeText(getApplicationContext(),
											"核验成功", Toast.LENGTH_LONG).show();
									// On success the next activity gets the same hybs and data
									// extras this one received, and finish removes this screen so
									// that going back skips it.
									Intent intent = new Intent();
									intent.setClass(CheckFrsjhActivity.this,
											TakephotosActivity.class);
									intent.putExtra("hybs", hybs);
									intent.putExtra("data", urlstr);

									startActivity(intent);
									finish();
								} else {
									Toast.makeText(getApplicationContext(), mes,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "接口没有调通",
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
						}
						dialog.dismiss();
					}

				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				ToastUtil.showLong(CheckFrsjhActivity.this,"请检查网络");
			}
		});

		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// 将上面定义的request加入RequestQueue队列
		Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 页面关闭后不再倒计时
		time.cancel();
	}

	/**
	 * Drives the send button: each tick disables it and shows the whole seconds left, and
	 * finishing enables it again.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			checksjh_btn_hqyzm.setClickable(false);
			// Integer division truncates, so 59500 ms remaining shows as (59).
			checksjh_btn_hqyzm.setText("(" + millisUntilFinished / 1000
					+ ") 秒后可重新发送");
		}

		@Override
		public void onFinish() {
			// The button can now be tapped again, but because sendcount is already positive that
			// tap goes through the PopupWarn prompt.
			checksjh_btn_hqyzm.setText("重新获取验证码");
			checksjh_btn_hqyzm.setClickable(true);
		}
	}
}
