/*
 * Main screen with a three-item bottom bar: the first two items swap Fragment_index or Fragment_my
 * into the container, the third hands BeianActivity to jump. Each item's button, icon and
 * surrounding layout all route to onClick, which recolours the labels, swaps icons and disables
 * the active tab's three views. Back presses use a two-press exit whose static flag a Handler
 * clears after 2 seconds. outLogin removes session cookies, calls jump with MainActivity and
 * finishes this activity.
 */
package com.ixlafen.beian.app.activity;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.fragment.Fragment_index;
import com.ixlafen.beian.app.fragment.Fragment_my;
import com.ixlafen.beian.app.update.CheckVersionInfoTask;

import java.util.Timer;
import java.util.TimerTask;

public class IndexActivity extends BaseActivity implements View.OnClickListener{
    private Button index_btn_index,index_btn_myinfo,index_btn_beian;
    private FragmentManager fm;
	private ImageView iv1,iv2,iv3;
	private RelativeLayout re1,re2,re3;
	/**
	 * Assigned in onCreate, so it holds the most recently created instance.
	 */
	public static IndexActivity instance;
	/**
	 * True only during the 2-second window after a first back press; static, so shared across
	 * instances.
	 */
	private static boolean isExit = false;
	/**
	 * Any message clears isExit; exit posts message 0 with a 2000 ms delay.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};
	/**
	 * A fresh transaction is begun in setView and in each onClick, then committed once.
	 */
	private FragmentTransaction ft;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance=this;
		setContentView(R.layout.activity_index);
		InitView();
		setView();
	}


	/**
	 * Initial state shows Fragment_index with the first label in rgb(66,81,182) and the others
	 * grey rgb(102,102,102); unlike onClick it leaves the first tab's views enabled, so tapping it
	 * replaces the fragment again.
	 */
	private void setView() {
		index_btn_index.setOnClickListener(this);
		index_btn_myinfo.setOnClickListener(this);
		index_btn_beian.setOnClickListener(this);
		re1.setOnClickListener(this);
		re2.setOnClickListener(this);
		re3.setOnClickListener(this);
		iv1.setOnClickListener(this);
		iv2.setOnClickListener(this);
		iv3.setOnClickListener(this);
        fm = getSupportFragmentManager();
		// 开启事务
		ft = fm.beginTransaction();
		// replace removes whatever fragment the container held, so only one tab fragment is
		// present.
		ft.replace(R.id.container, new Fragment_index());
          index_btn_index.setTextColor(Color.rgb(66, 81, 182));
          index_btn_myinfo.setTextColor(Color.rgb(102, 102, 102));
          index_btn_beian.setTextColor(Color.rgb(102, 102, 102));
          iv1.setImageResource(R.mipmap.home);
      	  iv2.setImageResource(R.mipmap.person_h);
      	  iv3.setImageResource(R.mipmap.beian02);
          ft.commit();
	}
	// ***************************************权限处理*************************************
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1 is handled; other codes do nothing beyond the superclass call.
		switch (requestCode){
			case 1:
				// The version check starts once every permission is granted; the first denied
				// entry schedules a process exit after 2 seconds.
				for(int i=0;i<permissions.length;i++){
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
						 // With an empty permissions array the loop never runs and no version
						 // check starts.
						 if (i == permissions.length - 1)
						 new CheckVersionInfoTask(IndexActivity.this, false).execute();
					}else{
						Toast.makeText(this, "内部存储读写权限申请失败,即将退出程序.", Toast.LENGTH_SHORT).show();
						TimerTask task = new TimerTask() {

							@Override
							public void run() {
								System.exit(0);

							} };
						// The timer runs System.exit on its own thread after 2000 ms; the break
						// below stops the loop, so only one exit is scheduled.
						new Timer().schedule(task, 2000);
						break;
					}
				}

				break;
			default:
				break;
		} }
	private void InitView() {
		index_btn_index = (Button) findViewById(R.id.index_btn_index);
        index_btn_myinfo = (Button) findViewById(R.id.index_btn_myinfo);
        index_btn_beian = (Button) findViewById(R.id.index_btn_beian);
		iv1=(ImageView)findViewById(R.id.iv1);
		iv2=(ImageView)findViewById(R.id.iv2);
		iv3=(ImageView)findViewById(R.id.iv3);
		re1=(RelativeLayout)findViewById(R.id.re1);
		re2=(RelativeLayout)findViewById(R.id.re2);
		re3=(RelativeLayout)findViewById(R.id.re3);
	}

	@Override
	public void onClick(View v) {
		// Every click begins a transaction, and the BeianActivity branch commits it empty.
		fm = getSupportFragmentManager();
		//开启事务
	    ft = fm.beginTransaction();
	    switch (v.getId()) {
		case R.id.index_btn_index:
		case R.id.iv1:
		case R.id.re1:
			ft.replace(R.id.container, new Fragment_index());
			  index_btn_index.setTextColor(Color.rgb(66, 81, 182));
			  index_btn_myinfo.setTextColor(Color.rgb(102, 102, 102));
			  index_btn_beian.setTextColor(Color.rgb(102, 102, 102));
			  iv1.setImageResource(R.mipmap.home);
			  iv3.setImageResource(R.mipmap.beian02);
			  iv2.setImageResource(R.mipmap.person_h);
			  // Disabling the active tab's button, icon and layout stops repeat clicks from
			  // replacing the fragment again; the other tabs are re-enabled.
			  re1.setEnabled(false);
			  iv1.setEnabled(false);
			  index_btn_index.setEnabled(false);
			  re2.setEnabled(true);
		  	  iv2.setEnabled(true);
		  	  index_btn_myinfo.setEnabled(true);
		  	  index_btn_beian.setEnabled(true);
			  iv3.setEnabled(true);
			  iv3.setEnabled(true);
		      break;
		case R.id.index_btn_myinfo:
		case R.id.iv2:
		case R.id.re2:
			ft.replace(R.id.container, new Fragment_my());
			  index_btn_index.setTextColor(Color.rgb(102, 102, 102));
			  index_btn_beian.setTextColor(Color.rgb(102, 102, 102));
			  index_btn_myinfo.setTextColor(Color.rgb(66, 81, 182));
			  iv1.setImageResource(R.mipmap.home_h);
			  iv2.setImageResource(R.mipmap.person);
			  iv3.setImageResource(R.mipmap.beian02);
			  // Mirror of the first branch: the "my" tab becomes inactive, the home tab clickable
			  // again.
			  re1.setEnabled(true);
			  iv1.setEnabled(true);
			  index_btn_index.setEnabled(true);
			  re2.setEnabled(false);
		      iv2.setEnabled(false);
		      index_btn_myinfo.setEnabled(false);
		      index_btn_beian.setEnabled(true);
		      iv3.setEnabled(true);
		      iv3.setEnabled(true);
		      break;
		case R.id.index_btn_beian:
		case R.id.iv3:
		case R.id.re3:
			// Fragment, colours and enabled states stay as they were; only jump is called.
			jump(BeianActivity.class, false);
			break;
		default:
			 break;
		}
		//提交事务
	    ft.commit();
	}
	// ******************************************点击2次退出****************************************
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false after exit() keeps the back key from the superclass, so a first press
		// does not finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * A press at t=0 sets isExit and shows a toast; another at t=1.5 s finishes and calls
	 * System.exit(0), while one at t=3 s finds the flag cleared and shows the toast again.
	 */
	private void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
			System.exit(0);

		}

	}// *******************************************退出登陆*******************************************

	public void outLogin(){
		CookieManager cookieManager = CookieManager.getInstance();
		// Removes session cookies, those with no expiry time, from the WebView cookie store before
		// leaving.
		cookieManager.removeSessionCookie();
		jump(MainActivity.class, true);
		finish();
	}
}
