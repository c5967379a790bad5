package fr.galdavo.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The comment field of the photo screen, inflated from its layout.
 */
public class MMKeyboardEditText extends EditText {

	public MMKeyboardEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
