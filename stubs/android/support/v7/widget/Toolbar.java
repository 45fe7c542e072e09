package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Android Support library's Toolbar, which no registry here serves: the platform
 * Toolbar under the support name, so that AppCompatActivity can hand it to setActionBar.
 */
public class Toolbar extends android.widget.Toolbar {

    /**
     * Only this constructor; the library's Toolbar also has two others.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
