package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A spinner that reports a row picked again (which a plain Spinner ignores) and its drop-down opening and closing.
 * Opening is seen in performClick; the owner calls performClosedEvent when its window gets the focus back.
 */
public class CustomSpinner extends Spinner {

    public interface SpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    private SpinnerEventsListener eventsListener;
    private OnItemSelectedListener reselectListener;
    private boolean opened;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(SpinnerEventsListener listener) {
        eventsListener = listener;
    }

    /**
     * Sets the item-selected listener, which is then also called when the selected row is picked again.
     */
    public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
        reselectListener = listener;
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position);
        reportReselection(unchanged, position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        reportReselection(unchanged, position);
    }

    private void reportReselection(boolean unchanged, int position) {
        if (unchanged && reselectListener != null) {
            reselectListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public boolean performClick() {
        opened = true;
        if (eventsListener != null) {
            eventsListener.onSpinnerOpened();
        }
        return super.performClick();
    }

    public boolean hasBeenOpened() {
        return opened;
    }

    public void performClosedEvent() {
        opened = false;
        if (eventsListener != null) {
            eventsListener.onSpinnerClosed();
        }
    }
}
