/*
 * A view that draws nothing and handles no touch events, yet reports itself as a text editor so an
 * input method can still attach to it.
 */
package com.belrebex.framework.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InvisibleEditText extends k.f_2
{
    public InvisibleEditText(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    @Override
    public void onDraw(Canvas canvas) { }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        return true;
    }
}
