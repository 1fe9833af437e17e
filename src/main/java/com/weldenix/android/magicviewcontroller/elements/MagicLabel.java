/*
 * Turns one JSON element description into a styled TextView whose text is the prefix, title and
 * suffix joined together, shown as HTML when the type is "html". The constructor reads and
 * screen-scales every setting and applies translations. show() then builds the view, fills it
 * through updateText() and styles it. Later calls to updateData, setTitle or updateTranslations
 * change title, prefix or suffix and go back through updateText(), which needs show() to have run
 * first because label is null until then.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

public class MagicLabel extends MagicElement {
	private String title, prefix, suffix;
	
	private enum TextType {
		HTML, PRETTY_DATE, TWITTER_NUMBER
	};
	
	private String textAlignment;
	private boolean multiLine;
	private int lines;
	/**
	 * Taken from the "LineHeight" key with optInt, so any fraction is dropped before it is
	 * multiplied by screenScale.
	 */
	private final double lineHeight;
	private double fontSize;
	private boolean bold;
	private String backgroundColor, color, pressedColor;
	private Typeface typeface = null;
	private TextType textType;
	private TextView label = null;

	public MagicLabel(Context c, JSONObject elementJson, double screenScale, double flexScale) {
		super(c, elementJson, screenScale, flexScale);

		title = elementJson.optString("title");
		prefix = elementJson.optString("prefixText");
		suffix = elementJson.optString("suffixText");
		
		// Runs before the remaining settings are read and needs mContext to be a MagicActivity,
		// since applyTranslations casts it.
		applyTranslations();

		textAlignment = elementJson.optString("textAlignment");
		multiLine = (elementJson.optInt("multiLine") == 1);
		textType = parseTextType(elementJson);

		lines = elementJson.optInt("lines");
		
		lineHeight = elementJson.optInt("LineHeight") * screenScale;
		
		fontSize = elementJson.optDouble("fontSize", 0) * screenScale;
		bold = (elementJson.optInt("bold") == 1);
		backgroundColor = elementJson.optString("backgroundColor");
		color = elementJson.optString("color");
		pressedColor = elementJson.optString("colorPressed");

		MagicApplicationSettings appSettings = MagicApplicationSettings.getInstance(mContext);
		typeface = appSettings.getFont(elementJson.optString("fontName"));
	}

	/**
	 * A title translation is always looked up, but prefix and suffix are only translated when
	 * their untranslated value is non-empty. A non-empty translation replaces the current value,
	 * and an empty one leaves it as it is.
	 */
	private void applyTranslations() {
		MagicActivity activity = (MagicActivity) mContext;
		
		String val = activity.getTranslationFor(elementName, "title");
		if (!TextUtils.isEmpty(val)) {
			title = val;
		}
		
		val = prefix;
		if (!TextUtils.isEmpty(val)) {
			val = activity.getTranslationFor(elementName, "prefixText");
			if (!TextUtils.isEmpty(val)) {
				prefix = val;
			}
		}
		
		val = suffix;
		if (!TextUtils.isEmpty(val)) {
			val = activity.getTranslationFor(elementName, "suffixText");
			if (!TextUtils.isEmpty(val)) {
				suffix = val;
			}
		}
	}
	
	/**
	 * Any missing or unrecognised "type" gives null. updateText only tests for HTML, so a null
	 * type and the two other values all end up as plain text there.
	 */
	private TextType parseTextType(JSONObject elementJson) {
		String type = elementJson.optString("type");
		if ("html".equals(type)) {
			return TextType.HTML;
		} else if ("prettyDate".equals(type)) {
			return TextType.PRETTY_DATE;
		} else if ("twitterNumber".equals(type)) {
			return TextType.TWITTER_NUMBER;
		} else {
			return null;
		}
	}

	/**
	 * Anything other than "right" or "center", including an empty value, falls back to left
	 * alignment.
	 */
	private int getAlignmentGravity() {
		if ("right".equals(textAlignment)) {
			return Gravity.RIGHT;
		} else if ("center".equals(textAlignment)) {
			return Gravity.CENTER;
		} else {
			return Gravity.LEFT;
		}
	}

	@Override
	public void show(FrameLayout view) {
		label = new FontMetricsTextView(mContext);
		label.setMinHeight(height);
		mView = label;
		label.setPadding(_contentPaddingRect.left, _contentPaddingRect.top, _contentPaddingRect.right,
				_contentPaddingRect.bottom);

		// The text is set before the size and spacing are set; applyLineSpacing later reads the
		// line height, so it has to come after setTextSize.
		updateText();

		label.setGravity(Gravity.CENTER_VERTICAL | getAlignmentGravity());
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontSize);
		label.setIncludeFontPadding(false);

		// lines > 1 caps the line count with an end ellipsis, and with multiLine the height also
		// wraps its content. With lines of 0 or 1 and no multiLine the label is a single
		// ellipsized line. With multiLine alone the line count is unlimited and the height wraps.
		// height is changed after setMinHeight, so the minimum keeps the configured value.
		if (lines > 1) {
			label.setHorizontallyScrolling(false);
			label.setMaxLines(lines);
			label.setEllipsize(TextUtils.TruncateAt.END);
			if (multiLine) {
				height = LayoutParams.WRAP_CONTENT;
			}
		} else if (!multiLine) {
			label.setEllipsize(TextUtils.TruncateAt.END);
			label.setHorizontallyScrolling(false);
			label.setSingleLine();
		} else {
			height = LayoutParams.WRAP_CONTENT;
		}

		if (bold) {
            label.setTypeface(typeface, Typeface.BOLD);
        } else {
            label.setTypeface(typeface);
        }

		// Both colours are parsed with Color.parseColor, which throws IllegalArgumentException for
		// a string it cannot read.
		if (!color.matches("")) {
			if (!pressedColor.matches("")) {
				setTextColorStates(label, color, pressedColor);
			} else {
				label.setTextColor(Color.parseColor(color));
			}
		}

		if (!backgroundColor.equalsIgnoreCase("")) {
			label.setBackgroundColor(Color.parseColor(backgroundColor));
		}
		
		applyLineSpacing();

		label.setTag(mElementJson);
		super.show(view, label);
	}

	/**
	 * Only a configured line height above one scaled unit has any effect. The extra spacing is
	 * chosen so that each line ends up exactly lineHeight pixels tall. For example, with
	 * lineHeight 40, a current line height of 30 and no existing extra, newExtra is 40 - 30 + 0 =
	 * 10.
	 */
	private void applyLineSpacing() {
		if (lineHeight > 1.0 * _screenScale) {
			int prevLineHeight = label.getLineHeight();
			float prevExtra = label.getLineSpacingExtra();
			float newExtra = (float) (lineHeight - prevLineHeight + prevExtra);
			label.setLineSpacing(newExtra, 1);
		}
	}

	private class FontMetricsTextView extends TextView {
		public FontMetricsTextView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			Paint p = getPaint();
			// h is how much the font's recommended line spacing exceeds the line height
			int h = p.getFontMetricsInt(null) - getLineHeight();
			// only pad when the font needs more room than the line height gives
			if (h > 0) {
				// Adds the shortfall to the measured height, e.g. font spacing 34 with a line
				// height of 30 makes the view 4 px taller.
				setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + h);
			}
		}
	}

	@Override
	public void updateData(JSONObject json) {
		String dataField = mElementJson.optString("dataField");

		// Does nothing before show() or when no "dataField" is configured. A field missing from
		// json, or a null json, keeps the current title.
		if (label != null && !"".equals(dataField)) {
			String changedTitle;
			if (json != null && JSONUtils.hasValueForField(json, dataField)) {
				changedTitle = JSONUtils.getValueForField(json, dataField);
			} else {
				changedTitle = this.title;
			}
			// A state index of -1 leaves visibility and text as they are. A matching state hides
			// the label, or shows it and uses the state's own title when it has one.
			mStateIndex = getStateIndex(changedTitle);
			if (mStateIndex != -1) {
				if (getVisibilityForState(mElementJson, mStateIndex)) {
					label.setVisibility(View.VISIBLE);
					String titleForState = getStateTitle(mElementJson, mStateIndex);
					if (titleForState != null) {
						changedTitle = titleForState;
					}
				} else {
					label.setVisibility(View.GONE);
				}
			}
			// The result is stored as the title, so a later update whose json lacks the field
			// shows this value again.
			this.title = changedTitle;
			updateText();

			ellipsizeToLines(lines);
		}

		super.updateData(json);
	}

	/**
	 * A state entry may wrap its settings in a nested "state" object. A "title" that is missing or
	 * JSON null gives null, and the caller then keeps its current text.
	 */
	private static String getStateTitle(JSONObject elementJson, int stateIndex) {
		JSONArray states = elementJson.optJSONArray("states");
		if (states != null && stateIndex >= 0 && stateIndex < states.length()) {
			JSONObject state = states.optJSONObject(stateIndex);
			if (state.optJSONObject("state") != null) {
				state = state.optJSONObject("state");
			}
			if (!state.isNull("title")) {
				return state.optString("title");
			}
		}
		return null;
	}

	@Override
	public void setBackgroundColor(String color) {
		// Registers the configured value under the key before the view is recoloured. The field
		// itself is not changed, so later calls still register the configured colour. label must
		// already exist, which means show() has to have run.
		getProperties().getAndAddIfNeeded("backgroundColor", backgroundColor).setCondition(true);
		label.setBackgroundColor(Color.parseColor(color));
	}

	@Override
	public void setColor(String color) {
		getProperties().getAndAddIfNeeded("color", this.color).setCondition(true);
		label.setTextColor(Color.parseColor(color));
	}

	@Override
	public void setTitle(String title) {
		getProperties().getAndAddIfNeeded("title", this.title).setCondition(true);
		this.title = title;
		updateText();
	}

	@Override
	public void updateTranslations() {
		applyTranslations();
		updateText();
	}

	private void updateText() {
		// Absent prefix and suffix come back from optString as empty strings, so they add nothing
		// to the joined text.
		String text = prefix + title + suffix;
		if (TextType.HTML.equals(textType)) {
			label.setText(Html.fromHtml(text, null, new StrikeThroughHtmlTagHandler()));
		} else {
			label.setText(text);
		}
	}

	public TextView getLabel() {
		return label;
	}

	private void setTextColorStates(TextView tv, String normalColor, String highlightedColor) {
		// ColorStateList takes the first state set that matches. The empty set matches every
		// state, so it has to stay last or the highlighted colour would never show.
		ColorStateList colorStates = new ColorStateList(new int[][] { { android.R.attr.state_pressed },
				{ android.R.attr.state_focused }, {} },
				new int[] { Color.parseColor(highlightedColor), Color.parseColor(highlightedColor),
						Color.parseColor(normalColor) });

		tv.setTextColor(colorStates);
	}

	private void ellipsizeToLines(final int maxLines) {
		final TextView textView = label;
		ViewTreeObserver vto = textView.getViewTreeObserver();
		// The line count is only known after layout, so the check waits for the next global layout
		// and removes the listener at once so it runs a single time.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				if (textView.getLineCount() > maxLines) {
					int lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);
					if (lineEndIndex > 3) {
						String text = textView.getText().subSequence(0, lineEndIndex - 3) + "...";
						textView.setText(text);
					}
				}
			}
		});
	}

	/**
	 * Html.fromHtml passes tags it does not handle itself to this handler. Here "strike" in any
	 * case, and lowercase "s" or "del", become strikethrough.
	 */
	public class StrikeThroughHtmlTagHandler implements Html.TagHandler {
		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (tag.equalsIgnoreCase("strike") || tag.equals("s") || tag.equals("del")) {
				applyStrikethrough(opening, output);
			}
		}

		/**
		 * An opening tag leaves a zero-length marker at the current end. The closing tag swaps the
		 * latest marker for a real span covering the text added since, and an empty range gets no
		 * span.
		 */
		private void applyStrikethrough(boolean opening, Editable output) {
			int len = output.length();
			if (opening) {
				output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
			} else {
				Object span = findSpanWithFlag(output, StrikethroughSpan.class);
				int where = output.getSpanStart(span);
				output.removeSpan(span);
				if (where != len) {
					output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		/**
		 * Scans from the end of the returned array for a span still flagged as a marker, which
		 * skips spans that have already been closed. Returns null when there is none.
		 */
		private Object findSpanWithFlag(Editable text, Class<?> kind) {
			Object[] spans = text.getSpans(0, text.length(), kind);
			if (spans.length == 0) {
				return null;
			}
			for (int i = spans.length; i > 0; i--) {// go through backward
				if (text.getSpanFlags(spans[i - 1]) == Spanned.SPAN_MARK_MARK) {
					return spans[i - 1];
				}
			}
			return null;
		}
	}

}
