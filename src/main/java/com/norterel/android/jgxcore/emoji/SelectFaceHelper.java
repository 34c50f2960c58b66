package com.norterel.android.jgxcore.emoji;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.norterel.android.jgxcore.R;

import java.text.BreakIterator;

/**
 * Emoji panel inside the send_msg_tool view: a grid of Unicode emoji shown as text, a delete key
 * and the emojiButton as done. All three report through OnFaceOprateListener.
 */
public class SelectFaceHelper {

	static public interface OnFaceOprateListener {
		public void onFaceSelected(SpannableString spanEmojiStr);
		public void onFaceDeleted();
		public void onFaceDone();
	}

	/** Smileys, hands and a few symbols, each a single code point. */
	static final String[] EMOJI = {
		"\uD83D\uDE00", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE05",
		"\uD83D\uDE06", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0B", "\uD83D\uDE0E", "\uD83D\uDE0D",
		"\uD83D\uDE18", "\uD83D\uDE1C", "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE21", "\uD83D\uDE31",
		"\uD83D\uDE34", "\uD83E\uDD14", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F",
		"\uD83D\uDC4B", "\uD83D\uDCAA", "\uD83C\uDF89", "\uD83D\uDD25", "\u2B50", "\uD83D\uDCAF",
	};

	private View mToolView;
	private OnFaceOprateListener mListener = null;

	public SelectFaceHelper(Context context, View toolView) {
		mToolView = toolView;

		GridView grid = (GridView) toolView.findViewById(R.id.emojiGrid);
		grid.setAdapter(new ArrayAdapter<String>(context, 0, EMOJI) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView cell = (TextView) convertView;
				if (cell == null) {
					cell = new TextView(getContext());
					cell.setGravity(Gravity.CENTER);
					cell.setTextSize(24);
					cell.setTextColor(Color.BLACK);
					cell.setPadding(0, 8, 0, 8);
				}
				cell.setText(getItem(position));
				return cell;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener != null) mListener.onFaceSelected(new SpannableString(EMOJI[position]));
			}
		});

		toolView.findViewById(R.id.emojiDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) mListener.onFaceDeleted();
			}
		});
		toolView.findViewById(R.id.emojiButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) mListener.onFaceDone();
			}
		});
	}

	public void setFaceOpreateListener(OnFaceOprateListener listener) {
		mListener = listener;
	}

	/**
	 * Shows or hides the whole tool view, done button included.
	 */
	public void setVisibility(boolean visible) {
		mToolView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Deletes the selection, or else the character before the cursor. A surrogate pair or an emoji
	 * sequence counts as one character.
	 */
	public void deleteMsg(EditText edit) {
		Editable text = edit.getText();
		int start = edit.getSelectionStart();
		int end = edit.getSelectionEnd();
		if (start < 0 || end < 0) return;
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
			return;
		}
		if (start == 0) return;
		BreakIterator chars = BreakIterator.getCharacterInstance();
		chars.setText(text.toString());
		int from = chars.preceding(start);
		if (from < 0) from = start - 1;
		text.delete(from, start);
	}
}
