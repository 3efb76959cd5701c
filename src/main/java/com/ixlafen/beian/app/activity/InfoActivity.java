/*
 * Shows a user's name, sex and ID number before a face-liveness check, taking them first from
 * intent extras and then from a server lookup. onCreate binds the views, then Setview shows fields
 * whose values are known as plain dark text and leaves the others clickable, which opens
 * UpimageActivity. getUserInfo posts a request and overwrites the fields with the server's values.
 * The verify button opens FaceLivenessExpActivity for a result, and onActivityResult turns that
 * result into alerts or a return to IndexActivity. A version check runs once storage permission is
 * granted.
 */
package com.ixlafen.beian.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.app.Myapp;
import com.ixlafen.beian.app.constant.NetworkUtil;
import com.ixlafen.beian.app.update.CheckVersionInfoTask;
import com.ixlafen.beian.app.util.DetailsDialog;
import com.ixlafen.beian.app.util.PlusCut;
import com.ixlafen.beian.app.util.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static reference set in onCreate, so it always points at the most recently created instance.
	 */
	public static InfoActivity instance = null;
	private TextView info_tv_name;
	private TextView info_tv_sex;
	private TextView info_tv_number;
	private Button info_btn;
	private Button info_btn_back;
	private ImageView iv_back;
	private String userid;
	private String username;
	private String idnumber;
	private String sex;
	private String filePath;
	private Dialog dialog;
	public final static int OFFLINE_FACE_LIVENESS_REQUEST = 100;
	/**
	 * Request code 100 + 1100 = 1200; onActivityResult matches the face activity's result against
	 * it.
	 */
	private int FACE_NUMBER = OFFLINE_FACE_LIVENESS_REQUEST + 1100;
	/**
	 * Both permissions are requested together under request code 1, and the answer is handled in
	 * onRequestPermissionsResult.
	 */
	private static String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * Static, so all instances share it; it stays true for 2000 ms after the first back press.
	 */
	private static boolean isExit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance=this;
		setContentView(R.layout.activity_info);
		// InitView must run before Setview, because Setview reads the views and the extras that
		// InitView loads.
		InitView();
		Setview();
	}

	private void InitView() {
		iv_back=(ImageView) findViewById(R.id.iv_back);
		info_tv_name = (TextView) findViewById(R.id.info_tv_name);
		info_tv_sex = (TextView) findViewById(R.id.info_tv_sex);
		info_tv_number = (TextView) findViewById(R.id.info_tv_number);
		info_btn = (Button) findViewById(R.id.info_btn);
		info_btn_back = (Button) findViewById(R.id.info_btn_back);
		// Defaults to an empty string when no user id is stored; it is sent by getUserInfo and
		// passed on to the face activity.
		userid = Myapp.sharedPreferences.getString("userid", "");
		// Any of these extras may be null, and a null value makes Setview leave the matching field
		// clickable.
		username = getIntent().getStringExtra("name");
		idnumber = getIntent().getStringExtra("idnumber");
		sex = getIntent().getStringExtra("sex");
		//返回主界面
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(InfoActivity.this,IndexActivity.class);
				intent.putExtra("smstate", 1);
				startActivity(intent);
				InfoActivity.this.finish();
			}
		});

	}

	private void Setview() {
		// Only null counts as missing here, so an empty extra still marks the field as filled and
		// not clickable.
		if (username != null) {
			info_tv_name.setText(username);
			info_tv_name.setTextColor(Color.parseColor("#333333"));
			info_tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			info_tv_name.setOnClickListener(this);
		}
		if (sex != null) {
			info_tv_sex.setText(sex);
			info_tv_sex.setTextColor(Color.parseColor("#333333"));
			info_tv_sex.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			info_tv_sex.setOnClickListener(this);
		}
		if (idnumber != null) {
			info_tv_number.setText(idnumber);
			info_tv_number.setTextColor(Color.parseColor("#333333"));
			info_tv_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			info_tv_number.setOnClickListener(this);
		}
		info_btn.setOnClickListener(this);
		info_btn_back.setOnClickListener(this);
		// The lookup runs even when the extras filled the fields, so server values can replace
		// them in the views but not in username, idnumber or sex.
		getUserInfo();
		// Only write access is checked, but both permissions are requested if it is missing.
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permission == PackageManager.PERMISSION_GRANTED){
			CheckVersionInfoTask task= new CheckVersionInfoTask(this,false);
			task.execute();
		}else{
			ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
		}


	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {
			// The version check starts once every requested permission is granted; the first
			// denied entry schedules a process exit after 2000 ms.
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {// 如果用户同意权限，执行我们的操作
					// A new task is built for each granted entry but executed only at the last
					// index; an empty permissions array starts nothing and exits nothing.
					CheckVersionInfoTask task= new CheckVersionInfoTask(this,false);

					if (i == permissions.length - 1)
					task.execute();
				} else {// 如果用户拒绝权限，给他提示。
					Toast.makeText(this, "内部存储读写权限申请失败,即将退出程序.", Toast.LENGTH_SHORT).show();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							System.exit(0);
						}
					};
					// The timer's own thread calls System.exit after 2000 ms, ending the process
					// whatever screen is showing.
					new Timer().schedule(task, 2000);
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Built before the switch and used only by the three field cases and the back button.
		Intent i = new Intent(InfoActivity.this, UpimageActivity.class);
		switch (v.getId()) {
		case R.id.info_tv_name:
			i.putExtra("ly", "0");
			startActivity(i);
			break;
		case R.id.info_tv_sex:
			i.putExtra("ly", "0");
			startActivity(i);
			break;
		case R.id.info_tv_number:
			i.putExtra("ly", "0");
			startActivity(i);
			break;
		case R.id.info_btn:
			// The first path trusts the intent values; all three must be non-null and non-empty,
			// yet only name and ID number reach toFace.
			if (username!=null&&!"".equals(username)&&idnumber!=null&&!"".equals(idnumber)&&sex!=null&&!"".equals(sex)) {
				//提示信息
				alertNew("温馨提示！", "请" +username +"做好准备后开始核验，核验前请采用白色背景并检查衣着，保证仪态端庄，光线均需。",
						"取消", "确定", new OnCloseListener() {
							@Override
							public void onClick(boolean confirm) {
							}
						}, new OnCloseListener() {

							@Override
							public void onClick(boolean confirm) {
								toFace(username,idnumber);

							}
						});

			} else {
				// Fallback reads the views, which getUserInfo may have filled; text that is empty
				// or contains "点击获取" counts as not filled, and sex is not checked.
				final String  zjname = info_tv_name.getText().toString();
				final String  sfzjhm = info_tv_number.getText().toString();

				if (!"".equals(zjname)&&!zjname.contains("点击获取")&&!"".equals(sfzjhm)&&!sfzjhm.contains("点击获取")) {
					alertNew("温馨提示！", "请" + zjname +"做好准备后开始核验，核验前请采用白色背景并检查衣着，保证仪态端庄，光线均需。",
							"取消", "确定", new OnCloseListener() {
								@Override
								public void onClick(boolean confirm) {
								}
							}, new OnCloseListener() {

								@Override
								public void onClick(boolean confirm) {
									toFace( zjname,sfzjhm);

								}
							});

				}else{
					ToastUtil.showLong(this,"请上传身份证信息");
				}

			}
			break;
		case R.id.info_btn_back:
			i.putExtra("ly", "0");
			startActivity(i);
			break;
		default:
			break;
		}
	}
	//跳转face
	public void toFace(String name,String idnumber ){
		// The result comes back to onActivityResult under FACE_NUMBER, with hylx fixed at "1".
		Intent faceLivenessintent = new Intent(InfoActivity.this, FaceLivenessExpActivity.class);
		faceLivenessintent.putExtra("username", name);
		faceLivenessintent.putExtra("idnumber", idnumber);
		faceLivenessintent.putExtra("hylx","1");
		faceLivenessintent.putExtra("userid",userid);
		startActivityForResult(faceLivenessintent, FACE_NUMBER);

	}


	private void delete() {
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
	}
	
	private void displayTip(final TextView tv, final String text)
	{
		// Posting to the UI thread lets this be called from any thread; a null view is silently
		// ignored.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (tv != null)
				{
					tv.setText(text);
				}
			}
		});
	}

	private void getUserInfo() {

		// Outside touches cannot close the loading dialog; the response listener and the error
		// listener both dismiss it.
		dialog= DetailsDialog.AddDialog(this,"加载中",R.layout.loading_layout);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		Map<String, Object> params = new HashMap<>();
		final Map<String, Object> encryption = new HashMap<>();
		params.put("userid", userid);
		// Defaults to 1 when no login way is stored.
		params.put("loginWay", Myapp.sharedPreferences.getInt("loginWay", 1));

		// HashMap.toString gives "{userid=..., loginWay=1}" in no fixed order, not JSON; that text
		// is passed through PlusCut.plus.
		String message = PlusCut.getInstance().plus(params.toString());

		// Request body becomes {"code":0,"message":<wrapped text>}.
		encryption.put("code", 0);
		encryption.put("message", message);

		JSONObject jsonObject = new JSONObject(encryption);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
				NetworkUtil.GETIDCARDINFO_URL, jsonObject, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {


				try {
					if (response != null) {
						// A missing code or message key throws JSONException, which the catch
						// below handles.
						int code = response.getInt("code");
						String  message = response.getString("message");
						// The message is passed through PlusCut.cut before being parsed as JSON.
						message =   PlusCut.getInstance().cut(message);
						if (code == 0) {
							JSONObject  mess = new JSONObject(message);
							String  name = mess.getString("name");
							String  sex = mess.getString("sex");
							String  zjhm = mess.getString("zjhm");
							// The value is unused, but a missing smstate key throws here, so no
							// view below is updated.
							mess.getString("smstate");
							// The name is shown only when both name and number are non-empty;
							// disabling the view stops it from opening UpimageActivity.
							if (!"".equals(name)&&!"".equals(zjhm)) {
								info_tv_name.setText(name);
								info_tv_name.setTextColor(Color.parseColor("#333333"));
								info_tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								//点击文本框后无效
								info_tv_name.setEnabled(false);
							}
							if(!"".equals(sex)){
                                info_tv_sex.setText(sex);
                                info_tv_sex.setTextColor(Color.parseColor("#333333"));
                                info_tv_sex.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                info_tv_sex.setEnabled(false);
                            }
							if (!"".equals(zjhm)) {
								info_tv_number.setText(zjhm);
								info_tv_number.setTextColor(Color.parseColor("#333333"));
								info_tv_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								info_tv_number.setEnabled(false);
							}
						}
					} else {
						ToastUtil.showLong(InfoActivity.this,"接口没有调通");
					}


				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
				}
				// Runs after success, a non-zero code, a null response or a caught parse error.
				dialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				ToastUtil.showLong(InfoActivity.this,"请检查网络");
			}
		});
		// 30-second timeout with zero retries, so one failure goes straight to the error listener.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		Myapp.getSingleton().getRequestQueue().add(jsonObjectRequest);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled face check changes nothing here.
		if (resultCode == Activity.RESULT_OK) {
			try {
				if (requestCode == FACE_NUMBER) {
					String state = data.getStringExtra("state");
					String score_code = data.getStringExtra("score");
					String errorCode = data.getStringExtra("errorCode");
					// State "2" skips both alerts; any other state may show both the error alert
					// and the score alert.
					if (!"2".equals(state)) {
						if (errorCode != null && !"".equals(errorCode)) {
							alert(errorCode);
						}
						if (!TextUtils.isEmpty(score_code)) {
							// A non-numeric score throws NumberFormatException, which the catch
							// below shows as a toast.
							double score = Double.parseDouble(score_code);
							alertFail(score);
						}
					}
					// A missing issuccess extra makes equals throw NullPointerException, shown by
					// the catch below.
					if (data.getStringExtra("issuccess").equals("0")) {
						Intent intent = new Intent(InfoActivity.this, IndexActivity.class);
						intent.putExtra("smstate", 1);
						startActivity(intent);
						finish();
					}

				}
			} catch (Exception e) {
				// Every failure in this block is reduced to a long toast of the exception message.
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

		}

	}
	private void alertFail(double score) {
		String tip = "";
		// Example: 62.8 floors to 62 and gives the angle hint; 50 gives the "not yourself" message
		// with 50%; 75 or above, or a negative score, shows nothing.
		if (score >= 0 && score < 75) {
			int percentage = (int) Math.floor(score);
			if (score < 75 && score > 50) {
				tip = "相似度" + percentage + "%,角度可能不对哦,请变换角度重试下~";
				alert(tip);
			} else if (score <= 50 && score >= 0) {
				tip = "相似度只有" + percentage + "%,不是本人吧~";
				alert(tip);
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			exit();
			// The back key never reaches super, so it never closes the activity directly.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 双击返回键退出程序
	 */
	private void exit() {
		// The first press sets the flag and queues a message for 2000 ms later that clears it; a
		// second press before then finishes the activity and exits the process.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
			System.exit(0);
		}
	}
	/**
	 * Created with no looper argument, so it runs on the thread that builds the activity; any
	 * message just clears isExit.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};
}
