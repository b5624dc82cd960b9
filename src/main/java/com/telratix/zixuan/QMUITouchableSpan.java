package com.telratix.zixuan;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

// 可点击的文字：文字颜色与背景色，按下时用另一组颜色
public abstract class QMUITouchableSpan extends ClickableSpan {
	private boolean mIsPressed;
	private final int mNormalTextColor;
	private final int mPressedTextColor;
	private final int mNormalBgColor;
	private final int mPressedBgColor;

	public QMUITouchableSpan(int normalTextColor, int pressedTextColor, int normalBgColor, int pressedBgColor) {
		mNormalTextColor = normalTextColor;
		mPressedTextColor = pressedTextColor;
		mNormalBgColor = normalBgColor;
		mPressedBgColor = pressedBgColor;
	}

	public abstract void onSpanClick(View widget);

	@Override
	public void onClick(View widget) {
		mIsPressed = true;
		widget.invalidate();
		onSpanClick(widget);
		mIsPressed = false;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(mIsPressed ? mPressedTextColor : mNormalTextColor);
		ds.bgColor = mIsPressed ? mPressedBgColor : mNormalBgColor;
		ds.setUnderlineText(false);
	}
}
