/*
 * Reads one boolean from its styleable attributes at inflation into the public field hidden. It
 * defaults to false when the XML leaves it out, and nothing here changes it afterwards.
 */
package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import com.belrebex.rometw.R;

/**
 * Preference that a settings screen removes from its list when the XML marks it hidden.
 */
public class HideablePreference extends Preference
{
    public boolean hidden;

    public HideablePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HideablePreference);
        hidden = a.getBoolean(R.styleable.HideablePreference_hidden, false);
        // The TypedArray is recycled once the value is read and must not be touched after this.
        a.recycle();
    }
}
