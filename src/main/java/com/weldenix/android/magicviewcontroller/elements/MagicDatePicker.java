/*
 * Wraps an Android DatePicker as a screen element that publishes the chosen date through two
 * observables, under resultField with ".date" and ".text" appended. The ".date" value is a
 * "yyyy-MM-dd" string and the ".text" value is display text in "dd. MMM yyyy". show must run
 * first: it creates the picker at today's date and publishes that date. After it, updateData moves
 * the picker to a date read from the data, and each change the picker reports is published again.
 * The updating flag keeps a publish from being answered by a nested update.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Observer;

import org.json.JSONObject;

public class MagicDatePicker extends MagicElement implements DatePicker.OnDateChangedListener {

	private DatePicker datePicker = null;
	private int pickerIndex = -1;

	private String dateFormat = "yyyy-MM-dd";
	private String displayFormat = "dd. MMM yyyy"; 
	
	private String resultField = null;
	private String dataField = null;
	private String label = null;
	
	private MagicObservable dateObservable;
	private MagicObservable textObservable;
			
	/**
	 * This is true only while onDateChanged is publishing; updateData and nested onDateChanged
	 * calls do nothing during that window.
	 */
	private boolean updating = false;
	
	public MagicDatePicker(Context context, JSONObject elementJson, double screenScale, double flexScale, Observer dataObserver) {
		super(context, elementJson, screenScale, flexScale);
		
		resultField = elementJson.optString("resultField");
		dataField = elementJson.optString("dataField");
		
		updating = false;
						
		dateObservable = new MagicObservable(1);
		dateObservable.setResultField(resultField + ".date");
		
		textObservable = new MagicObservable(1);
		textObservable.setResultField(resultField + ".text");
		textObservable.setRefresh(true);
		
		// Without an observer the observables are still built, but nothing receives their values.
		if (dataObserver != null) {
			dateObservable.addObserver(dataObserver);
			textObservable.addObserver(dataObserver);
		}
	}
	
	public void show(FrameLayout layout) {
		
		datePicker = new DatePicker(mContext);
		datePicker.setCalendarViewShown(false); // only the datepicker (not the calendar) is displayed
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar months are zero-based and DatePicker.init takes them the same way, so the value
		// passes through unchanged.
		datePicker.init(year, month, day, this);
		
		mView = datePicker;
		datePicker.setTag(mElementJson);
		
		// Called directly so the initial date is published at once, without waiting for a user
		// change.
		onDateChanged(datePicker, year, month, day);
		super.show(layout, datePicker);
	}
 
	public void updateData(JSONObject data) {
		
		String dataFieldName = mElementJson.optString("dataField");
		
		// Nothing happens before show has created the picker, or when the element has no
		// dataField.
		if (datePicker != null && ! dataFieldName.matches("")) {
			
			if (! updating ) {
				
				if (! MagicUtils.isStringNullOrEmpty(resultField)) {
					
					if (! updating) {
			
						String dateStr = JSONUtils.getValueForField(data, dataFieldName);
						
						// Parse the date
						SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
						Date d = new Date();
						try {
							d = dateFormatter.parse(dateStr);
							
							// update the date picker
							Calendar cal = Calendar.getInstance();
							cal.setTime(d);
						
							datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
						} catch (ParseException e) {
					
						}
					}
					
				}
			}
		} 
	}
	
	
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (! MagicUtils.isStringNullOrEmpty(resultField)) {
			if (! updating) {
				updating = true;
			
				Calendar cal = Calendar.getInstance();
				// Reads the date back from the picker rather than from the parameters.
				cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
				
				SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
				// A formatter built without a locale uses the default locale, so month names in
				// the display text follow the device language.
				SimpleDateFormat displayFormatter = new SimpleDateFormat(displayFormat);
			
				String dateStr = dateFormatter.format(cal.getTime());
				String textStr = displayFormatter.format(cal.getTime());
			
				dateObservable.changeWasMade(dateStr);
				textObservable.changeWasMade(textStr);
			
				updating = false;
			}
		}
	}

}
