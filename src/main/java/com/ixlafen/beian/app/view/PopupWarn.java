/*
 * A confirm dialog that asks whether to resend a verification code. It fills the shared two-button
 * layout in onCreate, and a click on either button closes it. Only the resend button calls the
 * callback first.
 */
package com.ixlafen.beian.app.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixlafen.beian.app.R;

/**
 * 重新发送验证码的确认框
 */
public class PopupWarn extends Dialog implements View.OnClickListener {

    private CallBack callBack;

    public interface CallBack {
        void flush();
    }

    public PopupWarn(Context context, int themeResId, CallBack callBack) {
        super(context, themeResId);
        this.callBack = callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_commom_dialog);
        ((TextView) findViewById(R.id.title_text)).setText("温馨提示");
        ((TextView) findViewById(R.id.content_text)).setText("验证码已发送，是否重新发送？");
        TextView submitTxt = (TextView) findViewById(R.id.update_btn);
        TextView cancelTxt = (TextView) findViewById(R.id.cancel_btn);
        submitTxt.setText("重新发送");
        cancelTxt.setText("取消");
        submitTxt.setOnClickListener(this);
        cancelTxt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // flush runs before dismiss, and only for update_btn. Any other click, including
        // cancel_btn, just closes the dialog. A null callBack would throw here.
        if (v.getId() == R.id.update_btn) {
            callBack.flush();
        }
        dismiss();
    }
}
