/*
 * A plain AppCompatSpinner that only adds the context-and-attributes constructor that layout
 * inflation calls.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner of the layouts that the pages fill with their own entries.
 */
public class NoDefaultSpinner extends AppCompatSpinner
{
    public NoDefaultSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
