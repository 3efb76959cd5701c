/*
 * Draws a clickable button with a bitmap icon centered horizontally and a caption centered beneath
 * it, then lets the standard Button drawing run. The attribute constructor loads a default icon
 * and empty text; seticon replaces both, creates the paint and requests a redraw. onDraw uses that
 * paint, so seticon must run before the first draw.
 */
package com.ixlafen.beian.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixlafen.beian.app.R;

@SuppressLint("AppCompatCustomView")
public class TabButton extends Button
{
	/* 定义画笔 */
	private TextPaint paint;

	/* 定义文字描述及图片资源 */
	private String text;
	private int resourceId = 0;

	/* 定义位图 */
	private Bitmap bitmap;

	public TabButton(Context context)
	{
		// Leaves bitmap and text null, unlike the attribute constructor.
		super(context, null);
	}

	public TabButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		/* 设置点击有效 */
		setClickable(true);

		/* 设置默认的图片资源 */
		resourceId = R.mipmap.ic_launcher;
		text = "";
		bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
	}

	public void seticon(int res, String txt, int color)
	{
		bitmap = BitmapFactory.decodeResource(getResources(), res);
		text = txt;

		/* 初始化画笔 */
		paint = new TextPaint();
		paint.setColor(color);// 设置文字颜色
		paint.setTextSize(21);// 设置文字大小
		paint.setFilterBitmap(true); // 打开过滤
		paint.setAntiAlias(true); // 打开抗锯齿

		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		/* 计算图片信息 */
		int left = ((this.getMeasuredWidth() - bitmap.getWidth()) / 2);
		// The 10.5 offset shifts the icon up to leave room for the caption: height 100 and icon 48
		// give top (100-10.5-48)/2 = 20.
		int top = (int) ((this.getMeasuredHeight()
				- 10.5 - bitmap.getHeight()) / 2);

		/* 绘制图像(位图) */
		canvas.drawBitmap(bitmap, left, top, null);

		/* 绘制文字 */
		canvas.drawText(text, ((this.getMeasuredWidth() - paint.measureText(text)) / 2),
				bitmap.getHeight() + top + 25, paint);

		super.onDraw(canvas);
	}
}
