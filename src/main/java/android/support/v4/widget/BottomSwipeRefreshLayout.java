/*
 * Turns an upward pull at the end of the wrapped list into a single bottom refresh.
 * dispatchTouchEvent sees each touch before the children and remembers where the finger went down.
 * On a long enough upward move it starts a refresh through setRefreshing and the listener. The
 * refreshing flag then blocks further triggers until setRefreshing(false) is called.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The app's own widget: the bottom counterpart of SwipeRefreshLayout. It wraps one scrolling
 * child; pulling up when that child is at its end shows a spinner at the bottom and calls the
 * listener. refreshing is true while that refresh runs, until setRefreshing(false).
 */
public class BottomSwipeRefreshLayout extends FrameLayout
{

    /**
     * Called when the user pulls up at the end of the list.
     */
    public interface OnBottomRefreshListener
    {
        void onBottomRefresh();
    }

    /**
     * Whether a bottom refresh is running.
     */
    public boolean refreshing;
    private OnBottomRefreshListener listener;
    private ProgressBar progress;
    /**
     * Distance in pixels a finger must travel before a move counts as a pull, scaled for the
     * screen density.
     */
    private final int touchSlop;
    /**
     * Y of the last ACTION_DOWN in this view's coordinates; each move is measured against it.
     */
    private float downY;

    public BottomSwipeRefreshLayout(Context context)
    {
        this(context, null);
    }

    public BottomSwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate()
    {
        // Runs only when the layout is inflated from XML, so a layout built in code never gets the
        // spinner.
        super.onFinishInflate();
        // Added after the inflated child, so the spinner draws over the list.
        progress = new ProgressBar(getContext());
        progress.setVisibility(View.GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnBottomRefreshListener(OnBottomRefreshListener listener)
    {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing)
    {
        this.refreshing = refreshing;
        // progress is null until onFinishInflate, so an earlier call only records the flag.
        if (progress != null)
        {
            progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Scrolling is the child's, so a SwipeRefreshLayout around this one sees the list's position.
     */
    @Override
    public boolean canScrollVertically(int direction)
    {
        // Child 0 is the inflated list because the spinner is added after it; with no children
        // nothing can scroll.
        return getChildCount() > 0 && getChildAt(0).canScrollVertically(direction);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            downY = ev.getY();
        } else
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && listener != null
                && downY - ev.getY() > touchSlop && !canScrollVertically(1))
        {
            // Example: down at y 800 and a move to 770 with a slop of 24 gives 30 > 24, so the
            // refresh starts if the list cannot scroll further down. Setting refreshing first
            // keeps later moves of the same gesture from calling the listener again.
            setRefreshing(true);
            listener.onBottomRefresh();
        }
        // The event still goes to the children, so the list keeps scrolling and receiving taps as
        // usual.
        return super.dispatchTouchEvent(ev);
    }
}
