/*
 * Base class for the app's fragments, giving them shared helpers for starting activities, filling
 * a header view, checking empty inputs, reading screen size and showing dialogs. The header
 * helpers expect the passed view to hold the header's title text, left image and container, and
 * right image ids. The dialog helpers build CommomDialog and NewCommomDialog on the host activity,
 * so the fragment must be attached.
 */
package com.ixlafen.beian.app.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlafen.beian.app.R;
import com.ixlafen.beian.app.constant.Constant;
import com.ixlafen.beian.app.util.CommomDialog;
import com.ixlafen.beian.app.util.NewCommomDialog;

public class BaseFragment extends Fragment {

    /**
     * Int codes for getPhoneInfo: only WIDTH is tested there, and any other value yields the
     * height.
     */
    public static final int LEFT=0;
    public static final int RIGHT=1;
    public static final int CENTER=2;
    public static final int WIDTH=3;
    public static final int HEIGHT=4;

    private FragmentManager manager;
    private FragmentTransaction ft;



    public interface OnCloseListener{
        public void onClick(boolean result);
    }

    /**
     * Starts clazz from the host activity; when type is true the host is finished after the start,
     * so it leaves the back stack.
     */
    public void jump(Class<?> clazz,boolean type){
        Intent intent = new Intent(getActivity(),clazz);
        startActivity(intent);
        if (type) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    public void jump(Intent intent, boolean type) {
        startActivity(intent);
        if(type){
            if(getActivity()!=null){
                getActivity().finish();
            }
        }
    }

    public void setHeaderTitle(View view,String title)
    {
        setHeaderTitle(view,title, Constant.Position.CENTER);
    }

    /**
     * p must not be null, since a switch on a null enum throws NullPointerException; a null title
     * is shown as empty text.
     */
    public void setHeaderTitle(View view,String title,Constant.Position p)
    {
        TextView tv=(TextView) view.findViewById(R.id.tv_headerview_title);

        //设置对齐方式
        switch (p) {
        case LEFT:
            tv.setGravity(Gravity.LEFT);
            break;
        case RIGHT:
            tv.setGravity(Gravity.RIGHT);
            break;
        case CENTER:
            tv.setGravity(Gravity.CENTER);
            break;
        }
        if(title==null){
            tv.setText("");
        }
        else {
            tv.setText(title);
        }
    }


    /**
     * LEFT loads the left image and its LinearLayout container; RIGHT and CENTER both load the
     * right image and leave the container null. The icon is tinted white with SRC_ATOP whatever
     * its own colours.
     */
    public void setHeaderImage(View view,int image,Constant.Position p, View.OnClickListener onClickListener)
    {
        ImageView iv=null;

        LinearLayout haderview_left = null;
        switch (p) {
            case LEFT: {
                iv = (ImageView) view.findViewById(R.id.iv_haderview_left);
                haderview_left = (LinearLayout) view.findViewById(R.id.ll_haderview_left);
                break;
            }
            case RIGHT:
            case CENTER://现在Center的 图片都用来做右边
                iv = (ImageView) view.findViewById(R.id.iv_haderview_right);
                break;
        }
        iv.setImageResource(image);
        iv.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // The listener goes on the left container when there is one, so the whole left area is
        // clickable, otherwise on the right image; a null listener leaves clicks as they were.
        if (onClickListener !=null) {
            // 右边的图片没有外层布局，点击设在图片上
            (haderview_left != null ? haderview_left : iv).setOnClickListener(onClickListener);
        }
    }

    /**
     * 输入框是否为空
     * @param editText
     * @return true 未填完整
     */
    public boolean  isEmpty(EditText... editText){

        // Checks in the order given and stops at the first empty field, so only that one gets the
        // red error text. With no arguments it returns false.
        for(EditText editText1:editText){
            if (TextUtils.isEmpty(editText1.getText().toString())) {
                editText1.setError(Html.fromHtml("<font color=#ff0000>请输入完整</font>"));
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the pixel width and height of the host activity's default display; INFO equal to WIDTH
     * returns the width, any other value the height.
     */
    public int getPhoneInfo(int INFO){
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        if(INFO==WIDTH){
            return screenWidth;
        }
        else {
            return screenHeight;
        }
    }



    /**
     * Single-message dialog whose listener dismisses it whichever button was pressed.
     */
    public void alert(String message1){
        CommomDialog dialog = new CommomDialog(getActivity(), R.style.dialog, message1,
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * When the dialog reports confirm, callback1 runs and this listener does not dismiss the
     * dialog; otherwise callback2 runs if set and the dialog is dismissed either way. Touching
     * outside does not close it.
     */
    public void alertNew(String title, String message1, String but1,String but2, final OnCloseListener callback1, final OnCloseListener callback2){
        NewCommomDialog dialog = new NewCommomDialog(getActivity(), R.style.dialog,title, message1,but1,but2,
                new NewCommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            if (callback1 != null) {
                                callback1.onClick(true);

                            }
                        } else {
                            if (callback2 != null) {
                                callback2.onClick(true);
                                dialog.dismiss();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    }
                }

        );
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }
}
