/*
 * Builds a dialog that cannot be cancelled, with a title, an optional subtitle on a second line, a
 * body whose links can be tapped, and two buttons. Either button first dismisses the dialog and
 * then passes the tapped view to a single caller-supplied listener, which tells the buttons apart
 * by that view. setBtName and setOnClickListener return the dialog, so calls can be chained before
 * show.
 */
package com.telratix.zixuan;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

// 首次启动时的用户协议对话框
public class AgreementDialog extends Dialog {
	private final TextView tvOk;
	private final TextView tvNo;
	private View.OnClickListener mListener;

	public AgreementDialog(Context context, CharSequence content, CharSequence subtitle, String title) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_agreement);
		// Back presses and outside taps do not close it, so the user has to press one of the two
		// buttons.
		setCancelable(false);
		((TextView) findViewById(R.id.tv_dialog_title)).setText(subtitle == null ? title : title + "\n" + subtitle);
		TextView tvContent = (TextView) findViewById(R.id.tv_dialog_content);
		tvContent.setText(content);
		// Without a link movement method, clickable spans in the content would not respond to
		// taps.
		tvContent.setMovementMethod(LinkMovementMethod.getInstance());
		tvOk = (TextView) findViewById(R.id.tv_dialog_ok);
		tvNo = (TextView) findViewById(R.id.tv_dialog_no);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null)
					mListener.onClick(v);
			}
		};
		tvOk.setOnClickListener(click);
		tvNo.setOnClickListener(click);
	}

	public AgreementDialog setBtName(String ok, String no) {
		tvOk.setText(ok);
		tvNo.setText(no);
		return this;
	}

	public AgreementDialog setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
		return this;
	}
}
