/*
 * Base class for tappable text spans: each click is forwarded to the subclass's onSpanClick, and
 * the span draws with its normal text and background colors.
 */
package com.telratix.zixuan;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

// 可点击的文字：以常态的文字颜色与背景色显示(按下态的两种颜色留给可感知按下的点击处理)
public abstract class QMUITouchableSpan extends ClickableSpan {
	private final int mNormalTextColor;
	private final int mNormalBgColor;

	public QMUITouchableSpan(int normalTextColor, int pressedTextColor, int normalBgColor, int pressedBgColor) {
		mNormalTextColor = normalTextColor;
		mNormalBgColor = normalBgColor;
	}

	public abstract void onSpanClick(View widget);

	@Override
	public void onClick(View widget) {
		onSpanClick(widget);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(mNormalTextColor);
		ds.bgColor = mNormalBgColor;
		// Clears the underline that ClickableSpan draws by default.
		ds.setUnderlineText(false);
	}
}
