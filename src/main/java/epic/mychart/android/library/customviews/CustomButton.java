package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that can look disabled while it still takes clicks, so that a click can explain what is missing.
 */
public class CustomButton extends Button {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPseudoEnabled(boolean enabled) {
        setAlpha(enabled ? 1f : 0.5f);
    }
}
