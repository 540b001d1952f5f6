/*
 * Input filter that measures the whole edited text in the given charset and shortens an insertion
 * from its end until the text fits; returning null accepts the insertion unchanged. Example: with
 * a limit of 10 in EUC-KR and 8 bytes already present, typing two Hangul syllables (4 bytes) keeps
 * only the first.
 */
package com.cysanix.vell.ui.widget;

import android.text.InputFilter;
import android.text.Spanned;

import java.nio.charset.Charset;

/*
 * Keeps a text field within maxBytes bytes in the given charset (EUC-KR: 2 bytes a Hangul syllable).
 */
public class ByteLengthFilter implements InputFilter {
	private final int mMaxBytes;
	private final Charset mCharset;

	public ByteLengthFilter(int maxBytes, String charset) {
		mMaxBytes = maxBytes;
		mCharset = Charset.forName(charset);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String head = dest.subSequence(0, dstart).toString();
		String tail = dest.subSequence(dend, dest.length()).toString();
		int keep = end - start;
		while (keep > 0 && (head + source.subSequence(start, start + keep) + tail).getBytes(mCharset).length > mMaxBytes) {
			keep--;
		}
		if (keep == end - start) {
			return null;
		}
		return source.subSequence(start, start + keep);
	}
}
