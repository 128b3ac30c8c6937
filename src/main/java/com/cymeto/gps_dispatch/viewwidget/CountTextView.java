/*
 * Counts down once per second on the view's own handler, showing content followed by the remaining
 * seconds and "s". beginRun sets the flag and ticks at once, and each tick reposts itself with
 * postDelayed. stopRun only clears the flag, so the next scheduled tick clears the text, removes
 * its callbacks and drops the compound drawables. Reaching 1 stops the count and notifies the
 * nested CompleteListener.
 */
package com.cymeto.gps_dispatch.viewwidget;

import android.content.Context;
import android.util.AttributeSet;

public class CountTextView extends android.support.v7.widget.AppCompatTextView implements Runnable
{
    /**
     * Decremented before each display, so the first text shown is one less than the value set.
     */
    private int time;
    private boolean run = false;
    private String content;

    /**
     * Resolves to the nested CompleteListener interface below, not the package-level one.
     */
    private CompleteListener listener;

    public CountTextView(Context context)
    {
        super(context);
    }

    public CountTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setListener(CompleteListener listener)
    {
        this.listener = listener;
    }

    public int getTime()
    {
        return time;
    }

    public void setTime(int time)
    {
        this.time = time;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public boolean isRun()
    {
        return run;
    }

    /**
     * Call this on the UI thread after setTime and setContent. The first tick runs synchronously,
     * so the text changes immediately.
     */
    public void beginRun()
    {
        run = true;
        run();
    }

    public void stopRun()
    {
        run = false;
    }

    @Override
    public void run()
    {
        // When run is false, this tick ends the chain by posting nothing further.
        if (run)
        {
            ComputeTime();
            setText(content + time + "s");
            postDelayed(this, 1000);
        } else
        {
            setText("");
            removeCallbacks(this);

            setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * With setTime(5), the ticks show 4s, 3s, 2s and 1s. On the tick that reaches 1, stopRun and
     * onComplete fire before "1s" is shown, and the following tick a second later blanks the text.
     */
    private void ComputeTime()
    {
        time--;
        if (time == 1)
        {
            stopRun();
            if (listener != null)
            {
                listener.onComplete();
            }
        }
    }

    public interface CompleteListener
    {
        public void onComplete();
    }
}
