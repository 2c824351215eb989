package es.pelvefen.gti.PictoDroidMed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The Spinner of the settings tabs. It has no prompt, so its choice list opens without a title.
 */
public class NoTitleSpinner extends Spinner {

	public NoTitleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPrompt(null);
	}

}
