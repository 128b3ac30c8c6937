/*
 * Shows an AlertDialog with a date picker and, when isShow is true, a 24-hour time picker. The
 * picker change callbacks keep initDate and initTime current and mirror them in the title. Either
 * button writes the current selection into the given TextView. That TextView is unclickable while
 * the dialog is open and becomes clickable again on a button press or on dismissal, and dismissal
 * also hands the final string to onDismiss. initDate and initTime persist on the instance, so
 * reopening the dialog starts from the last selection.
 */
package com.cymeto.gps_dispatch.viewwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;

import java.util.Calendar;

public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog alertDialog;
	/**
	 * Holds the year, a two-digit month and a two-digit day joined by "/". Empty means the current
	 * date has not been taken yet.
	 */
	private String initDate = "";
	private String initTime = "";
	private Activity activity;
	/**
	 * Decides whether the time picker is shown and whether the time is appended to the title and
	 * to the result.
	 */
	private boolean isShow;

	public DateTimePickDialogUtil(Activity activity, boolean isShow) {
		this.activity = activity;
		this.isShow = isShow;
	}

	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		Context context = new ContextThemeWrapper(activity,
				android.R.style.Theme_Holo_Light);
		LayoutInflater localInflater = LayoutInflater.from(
				activity).cloneInContext(context);
		// Blocks a second tap from opening another dialog while this one is open.
		inputDate.setClickable(false);
		ScrollView dateTimeLayout = (ScrollView) localInflater.inflate(
				R.layout.common_datetime, null);

		// Calendar.MONTH is zero-based, hence +1. This title uses "/" and includes seconds, while
		// titles from the change callbacks use "/" and omit seconds.
		String date = String.format("%d/%02d/%02d", Calendar.getInstance()
				.get(Calendar.YEAR), Calendar.getInstance().get(
						Calendar.MONTH) + 1, Calendar.getInstance().get(
						Calendar.DAY_OF_MONTH));

		String time = String.format("%02d:%02d:%02d", Calendar.getInstance()
				.get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(
						Calendar.MINUTE), Calendar.getInstance().get(
						Calendar.SECOND));

		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		// Uses the time with seconds only when isShow is true; otherwise the title shows the date
		// alone.
		date = isShow ? (date + " " +  time) : date;
		alertDialog = ad
				.setTitle(date)
				.setView(dateTimeLayout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both buttons write the same string, which comes from the current picker
						// selection.
						inputDate.setText(isShow ? (initDate + " " +  initTime) : initDate);
						inputDate.setGravity(Gravity.CENTER);
						inputDate.setClickable(true);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						inputDate.setText(isShow ? (initDate + " " +  initTime) : initDate);
						inputDate.setGravity(Gravity.CENTER);
						inputDate.setClickable(true);
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						inputDate.setClickable(true);
						// Runs after any close, including a back press, and passes the same string
						// the buttons write.
						DateTimePickDialogUtil.this.onDismiss(isShow ? (initDate + " " +  initTime) : initDate);
					}
				}).show();

		// The pickers are set up after show(). Their callbacks call alertDialog.setTitle, so
		// alertDialog must already be assigned by then.
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		setInitDate(datePicker);

		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);
		// The time listener is registered only in this branch, which is why onTimeChanged can
		// always include the time in the title.
		if (isShow) {
			timePicker.setVisibility(View.VISIBLE);
			timePicker.setIs24HourView(true);
			timePicker.setOnTimeChangedListener(this);
			setInitTime(timePicker);
		} else {
			timePicker.setVisibility(View.GONE);
		}
		return alertDialog;
	}

	/**
	 * Does nothing here. Override it, for example in an anonymous subclass, to receive the final
	 * date or date-time string.
	 */
	public void onDismiss(String time) {

	}

	/**
	 * Assumes that the DatePicker's first child holds a LinearLayout of NumberPicker spinners. It
	 * sets the first spinner to 180×150 px and the rest to 80×150 px with zero side margins.
	 */
	public void resizeDp(DatePicker datePicker) {
		LinearLayout llFirst = (LinearLayout) datePicker.getChildAt(0);
		LinearLayout mSpinners = (LinearLayout) llFirst.getChildAt(0);
		for (int i = 0; i < mSpinners.getChildCount(); i++) {
			NumberPicker picker = (NumberPicker) mSpinners.getChildAt(i);
			if(i == 0){
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(180, 150);
				picker.setLayoutParams(lp);
			}
			else{
			    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(80, 150);
				lp.leftMargin = 0;
				lp.rightMargin = 0;
				picker.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Assumes that the second child of the TimePicker's first child holds the spinners. It hides
	 * the child at index 1 and sizes the others to 100×150 px.
	 */
	public void resizeTp(TimePicker timePicker) {
		LinearLayout rLayout = (LinearLayout) timePicker.getChildAt(0);
		int wcount = rLayout.getChildCount();
		LinearLayout mSpinners = (LinearLayout) rLayout.getChildAt(1);
		wcount = mSpinners.getChildCount();

		for (int i = 0; i < wcount; i++) {
			View v = mSpinners.getChildAt(i);
			if (i == 1) {
				mSpinners.getChildAt(1).setVisibility(View.GONE);
			} 
			else {
				NumberPicker picker = (NumberPicker) mSpinners.getChildAt(i);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, 150);
				lp.leftMargin = 0;
				lp.rightMargin = 0;
				picker.setLayoutParams(lp);
			}
		}
	}

	/**
	 * monthOfYear is zero-based. For example, 0 is stored as "01", and day 5 as "05".
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		initDate = String.format("%d/%02d/%02d", year, monthOfYear + 1,
				dayOfMonth);
		alertDialog.setTitle(isShow ? (initDate + " " +  initTime) : initDate);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Hour 9, minute 5 gives "09:05". Unlike the initial title, this carries no seconds.
		initTime = String.format("%02d:%02d", hourOfDay, minute);
		L.i("此处需要判断是否空指针", "ad空指针：" + (alertDialog == null ? "是" : "否"));
		alertDialog.setTitle(initDate + " " +  initTime);
	}

	/**
	 * Searches depth first and returns the first DatePicker it finds. It returns null when group
	 * is null or no DatePicker is found.
	 */
	private DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				group.getChildCount();
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					((ViewGroup) child).getChildCount();
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}

	/**
	 * When initDate is empty, it is set to today. Otherwise its parts are parsed back into the
	 * calendar, with the month decreased by 1, so a month part "03" becomes Calendar month 2.
	 * Passing this to init registers the date callback.
	 */
	public void setInitDate(DatePicker datePicker) {
		Calendar calendar = Calendar.getInstance();
		if (initDate == null || "".equals(initDate)) {
			initDate = String.format("%d/%02d/%02d",
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DAY_OF_MONTH));
		} else {
			String str[] = initDate.split("/");
			calendar.set(Integer.parseInt(str[0]),
					Integer.parseInt(str[1]) - 1, Integer.parseInt(str[2]));
		}

		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
	}

	/**
	 * Same pattern as setInitDate, for hour and minute on today's date. It expects initTime in
	 * "HH:mm" form, split on ':'.
	 */
	public void setInitTime(TimePicker timePicker) {
		Calendar calendar = Calendar.getInstance();
		if (initTime == null || "".equals(initTime)) {
			initTime = String.format("%02d:%02d",
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE));
		} else {
			String str[] = initTime.split(":");
			calendar.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH),
					Integer.parseInt(str[0]), Integer.parseInt(str[1]));
		}

		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}
}
