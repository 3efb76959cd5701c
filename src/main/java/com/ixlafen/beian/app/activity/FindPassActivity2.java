/*
 * Second step of a password reset: the new password is typed twice, and only if both trimmed
 * entries match and are 8 to 45 characters long does send post them, with the account from the
 * launching intent's "name" extra, to the reset endpoint. The body is one "message" field holding
 * the parameter JSON after PlusCut.plus, and the reply's message goes through PlusCut.cut before
 * display. A loading dialog opened in send is dismissed by the callbacks. On code 0 it calls jump
 * with MainActivity, then finishes itself and the stored MainActivity instance.
 */
package com.ixlafen.beian.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.util.DetailsDialog;
import com.ixlafen.beian.app.util.PlusCut;
import com.ixlafen.beian.app.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPassActivity2 extends BaseActivity implements View.OnClickListener{
	private EditText findpass_et_newpass,findpass_et_newpass2;
	private Button findpass_btn_tj;
	/**
	 * Header container passed to setHeaderTitle.
	 */
	private View view;
	/**
	 * Loading dialog created in send; the response and error listeners dismiss it.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpass2);
		InitView();
		Setview();
	}

	private void InitView() {
		view = findViewById(R.id.view);
		findpass_btn_tj = (Button) findViewById(R.id.findpass_btn_tj);
		findpass_et_newpass = (EditText) findViewById(R.id.findpass_et_newpass);
		findpass_et_newpass2 = (EditText) findViewById(R.id.findpass_et_newpass2);
	}

	private void Setview() {
		findpass_btn_tj.setOnClickListener(this);
		// Clicks on the two fields reach onClick but fall into its default branch, so only the
		// submit button acts.
		findpass_et_newpass.setOnClickListener(this);
		findpass_et_newpass2.setOnClickListener(this);
		setHeaderTitle(view, "重置密码");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.findpass_btn_tj:
				String pass1 = findpass_et_newpass.getText().toString().trim();
				String pass2 = findpass_et_newpass2.getText().toString().trim();
				// The match check runs before the length check, so "abc" against "abcd" reports a
				// mismatch rather than a length error.
				if (!pass1.equals(pass2)) {
					Toast.makeText(getApplicationContext(), "两次密码不一致", Toast.LENGTH_LONG).show();
				} else {
					// Both entries are equal here, so one length test would decide the same;
					// "1234567" (7 characters) is rejected and "12345678" passes.
					if (pass1.length() < 8 || pass2.length() < 8 || pass1.length() >45|| pass2.length()>45) {
						Toast.makeText(getApplicationContext(), "请输入4-45位密码", Toast.LENGTH_LONG).show();
					} else {
						send();
					}
				}
				break;
			default:
				break;
		}
		
	}
	
	private void send() {
		dialog = DetailsDialog.AddDialog(this, "加载中", R.layout.loading_layout);
		Map<String, String> params = new HashMap<String, String>();
		Intent intent = getIntent();
		// Precondition: the launching intent carries extras with a "name" string; it is sent
		// trimmed as the account.
		String name = intent.getExtras().getString("name");
		Log.v("调试", name);
		params.put("account", name.trim());
		// The fields are read again and trimmed, giving the same values onClick just validated.
		params.put("password", findpass_et_newpass.getText().toString().trim());
		params.put("repassword", findpass_et_newpass2.getText().toString().trim());
		Map<String, String> encryption = new HashMap<String, String>();
		JSONObject  jsonO = new JSONObject(params);
		// The whole parameter JSON string is transformed by PlusCut.plus and wrapped as the single
		// "message" field of the request body.
		String message = PlusCut.getInstance().plus(jsonO.toString());
		encryption.put("message", message);
		JSONObject jsonObject = new JSONObject(encryption);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, NetworkUtil.RESETPASSWORD_URL,jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject obj = response;
							if (obj!=null) {
								int code = obj.getInt("code");
								String message = obj.getString("message");
								// Quote characters are stripped before the text is passed to cut.
								message =PlusCut.getInstance().cut(message.replaceAll("\"", ""));
			            		if (code == 0) {
									Toast.makeText(getApplicationContext(), "重置密码成功", Toast.LENGTH_LONG).show();
									jump(MainActivity.class,false);
									finish();
									MainActivity.instance.finish();
			            		}else{
			            			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			            		}
							}else{
								Toast.makeText(getApplicationContext(), "连接超时", Toast.LENGTH_LONG).show();
							}
						}catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
						}
						
						dialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						ToastUtil.showLong(FindPassActivity2.this, "请检查网络");
					}
				});

		// 30-second timeout with zero retries, so Volley does not resend the POST after a timeout.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
				30 * 1000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Volley delivers both listeners on the main thread, so they can show toasts and touch the
		// dialog directly.
		Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
	}
	/**
	 * Returns true only for 11-digit strings of 1, then 3, 4, 5, 7 or 8, then nine digits:
	 * "13800000000" matches, "12800000000" does not, and null gives false.
	 */
	public boolean isMobile(String number) {
	    String num = "[1][34578]\\d{9}";// "[1]"代表第1位为数字1，"[34578]"代表第二位可以为3、4、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。  
	    if (number == null || number == "") {
	        return false;
	    } else {
	        return number.matches(num);
	    }
	}

}
