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
    private OnItemSelectedListener selectionListener;
    private boolean opened;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(SpinnerEventsListener listener) {
        eventsListener = listener;
    }

    /**
     * Sets the listener that is told of every row picked from the drop-down or set with setSelection(int), the
     * selected row included. Unlike an OnItemSelectedListener it is not called for the spinner's own first layout
     * or restored state, nor for setSelection(int, boolean), after which the caller updates what depends on the row.
     */
    public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
        selectionListener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (selectionListener != null) {
            selectionListener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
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
