/*
 * onCreateView stacks the standard preference view above a new seek bar. onBindView finds that bar
 * again by id and syncs it to max and value. A move by the user goes through callChangeListener
 * before value changes. The float value is shown rounded, so 2.5 displays as 3 and 2.4 as 2.
 */
package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.belrebex.rometw.R;

/**
 * Preference with a seek bar from 0 to android:max. A move by the user is offered to the change
 * listener as a Float.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener
{
    public int max;
    public float value;

    public SeekBarPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        // Falls back to 100 when the XML gives no android:max.
        max = a.getInt(R.styleable.SeekBarPreference_android_max, 100);
        a.recycle();
    }

    public void setValue(float newValue)
    {
        value = newValue;
        // notifyChanged makes the list rebind the view, and that rebind is what moves the bar;
        // nothing here persists value.
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));

        SeekBar seekBar = new SeekBar(getContext());
        // This id is how onBindView finds the bar again, including in a recycled view.
        seekBar.setId(android.R.id.progress);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        SeekBar seekBar = view.findViewById(android.R.id.progress);
        // The listener is detached while max and progress are set, so these programmatic changes
        // never reach onProgressChanged; setting max first keeps the new progress from being
        // clamped to the old max.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max);
        seekBar.setProgress(Math.round(value));
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // A veto by the change listener leaves value unchanged although the bar has already moved.
        // For example, dragging to 40 with a listener that returns false keeps the old value until
        // the next bind resets the bar.
        if (fromUser && callChangeListener((float)progress))
            value = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
