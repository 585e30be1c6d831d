package com.raltedex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/** A two-state button (textOn / textOff) that tells its listener only when the user flips it. */
public class SwitchButton extends ToggleButton {
	public interface OnChangedListener {
		void OnChanged(String strName, boolean CheckState);
	}

	private String name;
	private OnChangedListener listener;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetOnChangedListener(String name, OnChangedListener listener) {
		this.name = name;
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (listener != null)
			listener.OnChanged(name, isChecked());
		return handled;
	}
}
