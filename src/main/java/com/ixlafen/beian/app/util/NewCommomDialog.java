/*
 * A themed dialog with a confirm button and a cancel button that reports the choice to an
 * OnCloseListener. Its texts come from the seven-argument constructor or from the chained setters.
 * They are only stored until onCreate inflates the layout, so setters must run before the dialog
 * is first shown. initView then prefers the constructor values over the setter values. The back
 * key never closes the dialog: one press shows a toast and opens a two-second window, and a second
 * press inside it ends the process.
 */
package com.ixlafen.beian.app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlafen.beian.app.R;

public class NewCommomDialog extends Dialog implements View.OnClickListener {

    private OnCloseListener listener;
    private Context mContext;
    private String content;
    private String title;
    /**
     * Set only by the constructor and checked with != null, so even an empty string beats title.
     * For example, a Title of "" with setTitle("X") leaves the title text blank.
     */
    private String Title;
    private String but1;
    private String but2;

    private String positiveName;
    private String negativeName;
    /**
     * Static, so the double-press window is shared by every instance of this dialog.
     */
    private static boolean isExit = false;
    private TextView contentTxt;

    private TextView titleTxt;
    private TextView submitTxt;
    private TextView cancelTxt;

    public NewCommomDialog(@NonNull Context context, int themeResId, String content,OnCloseListener listener) {
        super(context, themeResId);
        this.mContext = context;
        this.content = content;
        this.listener = listener;
    }
    public NewCommomDialog(@NonNull Context context, int themeResId, String Title,String content,String but1,String but2, OnCloseListener listener) {
        super(context, themeResId);
        this.mContext = context;
        this.content = content;
        this.but1 = but1;
        this.but2 = but2;
        this.Title = Title;
        this.listener = listener;
    }

    public NewCommomDialog setTitle(String title) {
        this.title = title;
        return this;
    }
    //设置确定按钮文字
    public NewCommomDialog setPositiveButton(String name) {
        this.positiveName = name;
        return this;
    }
    //设置取消按钮文字
    public NewCommomDialog setNegativeButton(String name) {

        this.negativeName = name;
        return this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_commom_dialog);
        initView();
    }

    private void initView() {
        contentTxt = (TextView) findViewById(R.id.content_text);
        titleTxt = (TextView) findViewById(R.id.title_text);
        submitTxt = (TextView) findViewById(R.id.update_btn);
        submitTxt.setOnClickListener(this);
        cancelTxt = (TextView) findViewById(R.id.cancel_btn);
        cancelTxt.setOnClickListener(this);

        contentTxt.setText(content);

        // The but1 and but2 values from the constructor take priority, and the setter names apply
        // only when those are null and the name is non-empty. Otherwise the layout's own text
        // stays.
        if (but1!=null){
            submitTxt.setText(but1);
        }else if (!TextUtils.isEmpty(positiveName)) {
            submitTxt.setText(positiveName);
        }
        if (but2!=null){
            cancelTxt.setText(but2);
        }else if (!TextUtils.isEmpty(negativeName)) {
            cancelTxt.setText(negativeName);
        }
        if (Title!=null){
            titleTxt.setText(Title);
        }else if (!TextUtils.isEmpty(title)) {
            titleTxt.setText(title);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Cancel reports false but leaves the dialog open unless the listener dismisses it.
            // Confirm reports true and then always dismisses.
            case R.id.cancel_btn:
                if (listener != null) {
                    listener.onClick(this, false);
                }
                break;
            case R.id.update_btn:
                if (listener != null) {
                    listener.onClick(this, true);
                }
                dismiss();
                break;
        }
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is not called for back, so the dialog's default back-to-cancel handling never
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            exit();
            return false;

        }
        return super.onKeyDown(keyCode, event);
    }
    private void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(mContext.getApplicationContext(), "再按一次退出程序",
                    Toast.LENGTH_SHORT).show();
            // 利用handler延迟发送更改状态信息
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            System.exit(0);
        }
    }
    /**
     * Built with the instance and bound to the looper of the thread that creates the dialog. The
     * delayed message 0 clears isExit after 2000 ms.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

}
