/*
 * A Button for one calendar day that carries the Date it shows and an out-of-month flag, which
 * starts true until setOutOfMonth changes it.
 */
package com.dormevo.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Date;

public class EacCalendarCell extends Button {
	public EacCalendarCell(Context context) {
		super(context);
		init();
	}

	public EacCalendarCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EacCalendarCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public Date getDate() {
		return fDate;
	}

	public void setDate(Date date) {
		fDate = date;
	}

	public boolean getOutOfMonth() {
		return fOutOfMonth;
	}

	public void setOutOfMonth(boolean val) {
		fOutOfMonth = val;
	}

	private void init() {
		fDate = null;
		fOutOfMonth = true;
		setGravity(Gravity.TOP | Gravity.RIGHT);
		// Text sits in the top-right corner, and the font size comes in pixels from a dimension
		// resource. The weight of 1.0 with MATCH_PARENT layout params makes cells in one
		// LinearLayout share its space equally.
		setPadding(2, 2, 2, 2);
		// font size from the calendar dimension resource
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.calendar_font));
		// extra line spacing
		setLineSpacing(2.0f, 1.0f);
		// full-cell
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
	}

	private Date fDate;
	private boolean fOutOfMonth;
}
