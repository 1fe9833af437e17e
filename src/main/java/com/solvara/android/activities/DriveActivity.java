/*
 * Builds a driving screen at run time from a JSON array of control descriptions passed in the
 * launching intent, placing each control at absolute pixel offsets inside a FrameLayout, then adds
 * a speed slider in the bottom-end corner. Each control's motion callback forwards its x and y to
 * the shared SolvaRa application object under the control's name, while the speed slider goes
 * through setSpeed instead. Leaving by either button or the back key disconnects the program's
 * devices before the screen closes.
 */
package com.solvara.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;
import com.solvara.android.SolvaRa;
import com.solvara.android.R;
import com.solvara.android.controls.BaseControl;
import com.solvara.android.controls.ButtonControl;
import com.solvara.android.controls.Joystick;
import com.solvara.android.controls.Slider;
import com.solvara.android.controls.SpeedSlider;
import com.solvara.android.controls.TrainSpeedSlider;
import com.solvara.android.models.Program;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveActivity extends Activity {

	private SolvaRa solvaRa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drive);
		// The Application object must be a SolvaRa or this cast throws; all data sending in this
		// screen goes through that one shared instance.
		solvaRa = (SolvaRa) getApplication();
		// The back and on/off buttons share this listener, so either one disconnects the devices
		// and closes the screen.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				solvaRa.disconnectProgramDevices();
				finish();
			}
		};
		Button button;
		button = (Button) findViewById(R.id.btn_back);
		button.setOnClickListener(listener);
		button = (Button) findViewById(R.id.btn_on_off);
		button.setOnClickListener(listener);

		FrameLayout mainPanel = (FrameLayout) findViewById(R.id.main_layout);
		// Turning off clipping lets child controls draw beyond their own bounds inside the panel.
		mainPanel.setClipChildren(false);
		addControlsFromIntent(mainPanel);
		// The speed slider is added after the JSON controls, so it is drawn above any of them that
		// overlap its corner.
		addSpeedSlider(mainPanel);

	}

	private void addSpeedSlider(FrameLayout layout) {

		SpeedSlider speedSlider = SpeedSlider.create(DriveActivity.this,
				new BaseControl.MotionListener() {
					@Override
					public void onMotion(BaseControl view, double x,
							double y) {

						SpeedSlider slider = (SpeedSlider) view;
						// In LDCRS mode the raw x is shifted up by one before sending, e.g. x =
						// 0.5 is sent as 1.5; in NO_LDCRS mode x is sent unchanged.
						double speedValue = x;
						if (SpeedSlider.Type.LDCRS.equals(slider.getType())) {
							speedValue += 1;
						}
						sendSpeed(speedValue);
					}
				});

		// The slider's type comes from the selected program and is set before the button offsets
		// are recomputed.
		if (getCurrentProgram().isLudicrousSpeedEnabled()) {
			speedSlider.setType(SpeedSlider.Type.LDCRS);
		} else {
			speedSlider.setType(SpeedSlider.Type.NO_LDCRS);
		}
		speedSlider.updateButtonOffsets();
		double scale = MagicApplicationSettings.getInstance(DriveActivity.this)
				.getScreenScale();
		// Sizes are base units multiplied by the screen scale; e.g. scale 2.0 gives a 400 x 180
		// slider with 60-pixel end and bottom margins.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int) (200.0 * scale), (int) (90.0 * scale));
		params.gravity = Gravity.BOTTOM | Gravity.END;
		int margin = (int) (30 * scale);
		params.setMarginEnd(margin);
		params.bottomMargin = margin;
		layout.addView(speedSlider, params);
	}

	private void addControlsFromIntent(FrameLayout mainView) {
		Intent intent = getIntent();
		if (intent != null) {
			try {
				String json = getIntent().getStringExtra(
						DriveScreenEditorActivity.CURRENT_CONTROLS_KEY);
				// Malformed JSON raises JSONException, which is caught below and shown rather than
				// closing the screen.
				JSONArray controlsArray = new JSONArray(json);
				// Controls are added in array order, so later entries draw on top of earlier ones
				// where they overlap.
				for (int i = 0; i < controlsArray.length(); i++) {
					JSONObject controlJson = controlsArray.optJSONObject(i);
					addControl(mainView, controlJson);
				}
			} catch (JSONException e) {
				MagicUtils.showException(e);
			}
		}
	}

	private void addControl(FrameLayout mainView, JSONObject json) {

		View view = createControl(json);
		if (view != null) {
			mainView.addView(view, createLayoutParams(json));
		}
	}

	/**
	 * Reads the "position" and "size" objects; numbers missing inside them default to 0. E.g.
	 * position {x:10, y:20} and size {width:100, height:50} place a 100 x 50 control 10 px from
	 * the left and 20 px from the top.
	 */
	private FrameLayout.LayoutParams createLayoutParams(JSONObject json) {
		JSONObject position = json.optJSONObject("position");
		JSONObject size = json.optJSONObject("size");
		int x = position.optInt("x");
		int y = position.optInt("y");
		int width = size.optInt("width");
		int height = size.optInt("height");
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

		params.leftMargin = x;
		params.topMargin = y;

		return params;
	}

	private View createControl(JSONObject json) {

		String controlId = json.optString("controlId");
		String id = json.optString("id");
		String originalName = json.optString("originalName");
		// The name sent with each motion is originalName when it is non-empty, otherwise id.
		final String finalName = TextUtils.isEmpty(originalName) ? id
				: originalName;
		// Both joystick ids build the same control, and vslider uses the create overload without
		// an orientation; any other controlId falls through to null, which addControl skips
		// without adding a view.
		switch (controlId) {
		case "joystick_small":
		case "joystick":
			return Joystick.create(this, new BaseControl.MotionListener() {
				@Override
				public void onMotion(BaseControl view, double x, double y) {
					sendControlData(finalName, x, y);
				}
			});
		case "hslider":
			return Slider.create(this, BaseControl.Orientation.HORIZONTAL,
					new BaseControl.MotionListener() {
						@Override
						public void onMotion(BaseControl view, double x,
								double y) {
							sendControlData(finalName, x, y);
						}
					});
		case "vslider":
			return Slider.create(this, new BaseControl.MotionListener() {
				@Override
				public void onMotion(BaseControl view, double x, double y) {
					sendControlData(finalName, x, y);
				}
			});
		case "tslider":
			return TrainSpeedSlider.create(this,
					new BaseControl.MotionListener() {
						@Override
						public void onMotion(BaseControl view, double x,
								double y) {
							sendControlData(finalName, x, y);
						}
					});
		case "button":
			return ButtonControl.create(this, new BaseControl.MotionListener() {
				@Override
				public void onMotion(BaseControl view, double x, double y) {
					sendControlData(finalName, x, y);
				}
			});

		}
		return null;
	}

	private void sendControlData(String id, double x, double y) {
		solvaRa.sendData(id, x, y);
	}

	private void sendSpeed(double value) {
		solvaRa.setSpeed(value);
	}

	private Program getCurrentProgram() {
		return solvaRa.getSelectedProgram();
	}

	@Override
	public void onBackPressed() {
		// Devices are disconnected before the default back handling finishes the activity.
		solvaRa.disconnectProgramDevices();
		super.onBackPressed();
	}
}
