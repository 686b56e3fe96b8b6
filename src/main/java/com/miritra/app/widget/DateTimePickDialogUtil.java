package com.miritra.app.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A dialog with a date picker over a 24-hour time picker, opened at the given "yyyy-MM-dd HH:mm"
 * text (unpadded like "2026-3-5 9:7" too) or at now when it is null or unreadable. "确定" hands
 * the year, the 0-based month, the day, the hour and the minute to the listener.
 */
public class DateTimePickDialogUtil {
	private final Activity activity;
	private final OnDateTimeSetListener listener;
	private final String initDateTime;

	public DateTimePickDialogUtil(Activity activity, OnDateTimeSetListener listener, String initDateTime) {
		this.activity = activity;
		this.listener = listener;
		this.initDateTime = initDateTime;
	}

	public AlertDialog dateTimePickDialog() {
		Calendar c = Calendar.getInstance();
		if (initDateTime != null) {
			try {
				c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(initDateTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		final DatePicker datePicker = new DatePicker(activity);
		datePicker.setCalendarViewShown(false);
		datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
		final TimePicker timePicker = new TimePicker(activity);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(layout);

		return new AlertDialog.Builder(activity).setTitle("选择日期时间").setView(scrollView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 让正在输入的数值生效
						datePicker.clearFocus();
						timePicker.clearFocus();
						listener.OnDateTimeSet(DateTimePickDialogUtil.this, datePicker.getYear(), datePicker.getMonth(),
								datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					}
				}).setNegativeButton("取消", null).show();
	}
}
