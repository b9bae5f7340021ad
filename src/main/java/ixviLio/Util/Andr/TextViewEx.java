/*
 * A TextView subclass that only passes each of the three standard constructors through to
 * TextView, adding nothing.
 */
package ixviLio.Util.Andr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewEx extends TextView {

	public TextViewEx(Context context) {
		super(context);
	}

	public TextViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
