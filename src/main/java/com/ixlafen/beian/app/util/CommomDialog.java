package com.ixlafen.beian.app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.ixlafen.beian.app.R;

/**
 * 提示框：一条消息和一个确定按钮
 */
public class CommomDialog extends Dialog implements View.OnClickListener {

    private OnCloseListener listener;
    private String content;

    public CommomDialog(@NonNull Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        this.content = content;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_commom_dialog);
        TextView contentTxt = (TextView) findViewById(R.id.content_text);
        TextView submitTxt = (TextView) findViewById(R.id.update_btn);
        contentTxt.setText(content);
        submitTxt.setText("确定");
        submitTxt.setOnClickListener(this);
        findViewById(R.id.title_text).setVisibility(View.GONE);
        findViewById(R.id.cancel_btn).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(this, true);
        }
        dismiss();
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
