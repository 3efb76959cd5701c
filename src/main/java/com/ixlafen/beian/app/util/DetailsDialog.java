/*
 * Builds Dialogs themed with R.style.dialog and returns them without showing them. The first
 * overload inflates a layout and puts the message into that layout's loading_text view. The second
 * sets a layout and sizes the dialog window by truncating the given width and height to int
 * pixels.
 */
package com.ixlafen.beian.app.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixlafen.beian.app.R;

/**
 * 对话框：创建后由调用方自己 show()
 */
public class DetailsDialog {

    /**
     * 加载中对话框，layout 里的 loading_text 显示 message
     */
    public static Dialog AddDialog(Context context, String message, int layout) {
        View view = LayoutInflater.from(context).inflate(layout, null);
        // The layout must contain a loading_text view; if it does not, findViewById returns null
        // and setText throws.
        TextView loading_text = (TextView) view.findViewById(R.id.loading_text);
        loading_text.setText(message);
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * 指定宽高的对话框
     */
    public static Dialog AddDialog(Context context, int layout, double width, double height) {
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(layout);
        // The size is set after setContentView, and the cast truncates, so a width of 300.9
        // becomes 300 px.
        dialog.getWindow().setLayout((int) width, (int) height);
        return dialog;
    }
}
