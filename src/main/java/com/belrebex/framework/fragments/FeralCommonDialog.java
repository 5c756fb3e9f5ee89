/*
 * Builds and shows a dialog from a title, message, explanation, up to three labelled buttons and a
 * list of components that each inflate their own view. create stores the texts, sets the buttons,
 * asks every component for a view, wraps several views in a vertical LinearLayout or uses a lone
 * one directly, and then shows the dialog through the activity's fragment manager. When a button
 * is pressed, the callback receives the components' current values in component order, and its
 * return value decides whether the dialog stays open. The component objects link views to results:
 * the switch adapter writes into the component's value array, and the text component reads its
 * EditText back when asked.
 */
package com.belrebex.framework.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.belrebex.framework.Utilities;
import com.belrebex.rometw.R;
import com.google.android.gms.common.annotation.KeepName;

import java.util.ArrayList;

// Generic dialog whose content is built from a list of components: progress bar, switches or text input
@KeepName
public class FeralCommonDialog extends CommonDialog
{
    /**
     * Used for a button whose flags array is null or too short to reach its index.
     */
    public static final int NO_FLAGS = 0;

    public interface ResultCallback
    {
        /**
         * Return true to keep the dialog open and false to dismiss it; values holds one entry per
         * component in the same order, or is null when there are no components.
         */
        public boolean onResult(FeralCommonDialog dialog, int button, int result, Object[] values);
    }

    /**
     * Kept so that getReturnValues can read each component after a button press; it is assigned
     * only after the views have been built.
     */
    public Component[] components = null;
    public ResultCallback callback;

    public static FeralCommonDialog create(int dialogId,
                                           Activity activity,
                                           ResultCallback callback,
                                           String title,
                                           String message,
                                           String explanation,
                                           String[] buttonLabels,
                                           int[] buttonFlags,
                                           Component[] components)
    {
        FeralCommonDialog dialog = new FeralCommonDialog();
        dialog.setDialogId(dialogId);

        dialog.title = title;
        // The title field is always stored; the view is changed only when it already exists.
        if (dialog.titleView != null)
            dialog.setTextOrHide(dialog.titleView, title);

        dialog.message = message;
        if (dialog.messageView != null)
            dialog.setTextOrHide(dialog.messageView, message);

        dialog.explanation = explanation;
        if (dialog.explanationView != null)
        {
            dialog.setTextOrHide(dialog.explanationView, explanation);
            dialog.updateLayout();
        }

        if (buttonLabels != null && buttonLabels.length > 0)
        {
            // Only the first three labels are used, as buttons 1 to 3. A null or empty label is
            // skipped, but the index still advances, so {"OK", null, "Cancel"} gives buttons 1 and
            // 3.
            for (int i = 0; i < buttonLabels.length && i < 3; i++)
            {
                String label = buttonLabels[i];
                if (label == null || label.isEmpty())
                    continue;

                // Flags pair with labels by index: with flags {5} and two labels, the second
                // button gets NO_FLAGS.
                dialog.setButton(i + 1, 0, label, buttonFlags == null || buttonFlags.length <= i ? NO_FLAGS : buttonFlags[i], true);
            }
        }

        View customView = null;
        EditText inputBox = null;

        ArrayList<View> customViews = new ArrayList<>();
        // Created before the loop so that it can act as the parent during inflation, which gives
        // the inflated roots layout params, even when it is not used as the final wrapper.
        LinearLayout container = new LinearLayout(activity);

        if (components != null)
        {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (Component component : components)
            {
                // A null view, such as one from a checkbox component with no labels, adds nothing,
                // but the component keeps its slot in the returned values.
                View view = component.CreateView(inflater, container);

                if (view != null)
                {
                    customViews.add(view);

                    // Type 3 is ComponentText. With several text components each one overwrites
                    // inputBox, so only the last field gets the Done action.
                    if (component.mType == 3)
                        inputBox = (EditText)view.findViewById(R.id.editText);
                }
            }
        }

        if (customViews.size() > 0)
        {
            // Turn the enter key of the last text field into a Done action
            if (inputBox != null)
            {
                // Because & binds tighter than |, this is (options & ~NEXT) | DONE. With
                // IME_ACTION_NEXT (5) set by CreateView, 5 & ~5 = 0, and OR DONE (6) leaves 6.
                inputBox.setImeOptions(inputBox.getImeOptions() & ~EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_ACTION_DONE);
            }

            // If there are many custom view, add them to a vertical layout
            if (customViews.size() > 1)
            {
                // The LinearLayout is used only when there are at least two views.
                container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                container.setOrientation(LinearLayout.VERTICAL);
                for (View view : customViews)
                    container.addView(view);
                customView = container;
            }
            else
                customView = customViews.get(0);

            dialog.setCustomView(customView);
        }

        // Both are assigned before show, so the first button press already sees them.
        dialog.callback = callback;
        dialog.components = components;

        dialog.show(activity.getFragmentManager(), null);
        return dialog;
    }

    /**
     * Shows a dialog with id 0, two buttons flagged 1 and 2, and no components; the title argument
     * goes to create's message slot and the message argument to its explanation, so create's title
     * is null.
     */
    public static FeralCommonDialog createSimple(Activity activity,
                                                 ResultCallback callback,
                                                 String title,
                                                 String message,
                                                 String button1,
                                                 String button2)
    {
        return create(0, activity, callback,
                      null, title, message, new String[] { button1, button2 }, new int[] { 1, 2 },
                      null);
    }

    @Override
    public void onButtonPressed(int button, int result)
    {
        // Short-circuit order: a result of 0 or a missing callback dismisses without calling
        // anything, and values are collected only when the callback will run; a callback returning
        // false also dismisses.
        if (callback == null || result == 0 || !callback.onResult(this, button, result, getReturnValues()))
            dismiss();
    }

    /**
     * Returns null for a null or empty component array; otherwise one value per component, which
     * is null for progress bars.
     */
    private Object[] getReturnValues()
    {
        if (components == null || components.length <= 0)
            return null;

        Object[] values = new Object[components.length];
        for (int i = 0; i < components.length; ++i)
            values[i] = components[i].GetReturnValue();

        return values;
    }

    @Keep
    public static abstract class Component
    {
        /**
         * Type tag set by each constructor: 1 progress, 2 checkboxes, 3 text; create tests for 3
         * to find the EditText.
         */
        public int mType;

        /**
         * May return null to contribute no view. Implementations inflate against the container
         * without attaching.
         */
        public abstract View CreateView(LayoutInflater inflater, ViewGroup container);
        public abstract Object GetReturnValue();
    }

    @Keep
    public static class ComponentProgressBar extends Component
    {
        /**
         * Fraction multiplied by 100 and truncated: 0.257 gives a progress of 25.
         */
        public float mPercent;

        public ComponentProgressBar()
        {
            mType = 1;
        }

        @Override
        public Object GetReturnValue()
        {
            return null;
        }

        @Override
        public View CreateView(LayoutInflater inflater,  ViewGroup container)
        {
            View customView = inflater.inflate(R.layout.alert_progress, container, false);
            ProgressBar progress = (ProgressBar)customView.findViewById(R.id.progressBar);
            progress.setProgress((int)(mPercent * 100f));

            return customView;
        }
    }

    @Keep
    public static class ComponentCheckboxes extends Component
    {
        /**
         * Parallel arrays indexed by label position: mIDs and mValues must be at least as long as
         * mLabels. An empty or null ID makes that row plain text instead of a switch.
         */
        public String[] mIDs;
        public String[] mLabels;
        public boolean[] mValues;

        public ComponentCheckboxes()
        {
            mType = 2;
        }

        @Override
        public Object GetReturnValue()
        {
            // Returns the live array the adapter writes into, so it reflects the switches as
            // toggled.
            return mValues;
        }

        @Override
        public View CreateView(LayoutInflater inflater,  ViewGroup container)
        {
            if (mLabels == null || mLabels.length <= 0)
                return null;

            // If every row is text-only, the grid is forced to one column; otherwise the column
            // count from the layout stands.
            boolean onlyEmptyIDs = true;
            for (int i = 0; i < mLabels.length; ++i)
                onlyEmptyIDs &= mIDs[i] == null || mIDs[i].isEmpty();

            View customView = inflater.inflate(R.layout.alert_switches, container, false);

            GridView gridView = (GridView)customView.findViewById(R.id.gridSwitches);

            if (onlyEmptyIDs)
            {
                // All IDs are empty, use a single column
                gridView.setNumColumns(1);
            }
            gridView.setFocusable(false);
            // The adapter keeps the component, so toggles go straight into mValues.
            gridView.setAdapter(new CheckboxAdapter(inflater, this));

            return customView;
        }
    }

    /**
     * Supplies one grid row per label: a text row for an empty ID and a switch row otherwise, with
     * switch changes written back into the component's mValues.
     */
    public static class CheckboxAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener
    {
        public LayoutInflater inflater;
        public ComponentCheckboxes component;

        public CheckboxAdapter(LayoutInflater inflater, ComponentCheckboxes component)
        {
            this.inflater = inflater;
            this.component = component;
        }

        @Override
        public int getCount()
        {
            return component.mLabels.length;
        }

        @Override
        public Object getItem(int i)
        {
            // Items are not exposed; the row index serves as the ID.
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            ViewHolder holder;
            View layoutView;

            final String id = component.mIDs[i];
            final boolean isLabelOnly = id == null || id.isEmpty();

            // A recycled row of the other kind (text or switch) is not reused.
            if (convertView == null || (((ViewHolder)convertView.getTag()).switchView == null) != isLabelOnly)
            {
                holder = new ViewHolder();
                if (isLabelOnly)
                {
                    layoutView = inflater.inflate(R.layout.grid_item_text, viewGroup, false);
                    holder.switchView = null;
                    holder.textView = (TextView)layoutView.findViewById(R.id.textItem);
                }
                else
                {
                    layoutView = inflater.inflate(R.layout.grid_item_switch, viewGroup, false);
                    holder.switchView = (Switch)layoutView.findViewById(R.id.switchItem);
                    // The listener is attached once when a switch row is made; the row index comes
                    // from the holder, not from a capture, so recycled rows stay correct.
                    holder.switchView.setOnCheckedChangeListener(this);
                    holder.textView = null;
                }

                layoutView.setTag(holder);
            }
            else
            {
                layoutView = convertView;
                holder = (ViewHolder)layoutView.getTag();
            }

            // Set before setChecked, so a change event fired while binding writes to this row's
            // index and not to the index the recycled row had before.
            holder.position = i;
            if (holder.switchView != null)
            {
                holder.switchView.setText(component.mLabels[i]);
                // The value written here comes from mValues[i], so an event fired by binding
                // stores back the same value.
                holder.switchView.setChecked(component.mValues[i]);
            }
            if (holder.textView != null)
                holder.textView.setText(component.mLabels[i]);

            return layoutView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Nothing is written when the switch view carries no holder tag.
            ViewHolder holder = (ViewHolder)buttonView.getTag();
            if (holder != null)
            {
                component.mValues[holder.position] = buttonView.isChecked();
            }
        }

        /**
         * Exactly one of textView and switchView is non-null; getView compares switchView with
         * null to tell the row kind when recycling.
         */
        public class ViewHolder
        {
            public TextView textView;
            public Switch switchView;
            public int position;
        };
    }

    @Keep
    public static class ComponentText extends Component
    {
        public String mHint;
        public String mLabel;
        public String mValue;
        public int mKeyboardMode;
        public int mKeyboardFlags;

        /**
         * Null until CreateView runs; until then GetReturnValue returns the initial mValue.
         */
        public EditText mEditText;

        public ComponentText()
        {
            mType = 3;
            mKeyboardMode = 1;
            mKeyboardFlags = 0;

            mEditText = null;
        }

        @Override
        public Object GetReturnValue()
        {
            // Reads the live text and also stores it in mValue, so it survives the view being
            // gone.
            if (mEditText != null)
                mValue = mEditText.getText().toString();
            
            return mValue;
        }

        @Override
        public View CreateView(LayoutInflater inflater,  ViewGroup container)
        {
            View customView = inflater.inflate(R.layout.alert_textbox, container, false);

            // An empty or null label hides the label view completely instead of leaving blank
            // space.
            final boolean showLabel = mLabel != null && !mLabel.isEmpty();

            TextView label = (TextView)customView.findViewById(R.id.editTextLabel);
            label.setText(mLabel);
            label.setVisibility(showLabel ? View.VISIBLE : View.GONE);

            EditText editBox = (EditText)customView.findViewById(R.id.editText);
            editBox.setHint(mHint);
            editBox.setText(mValue);
            final int inputType = DialogRequest.buildInputType(mKeyboardMode, mKeyboardFlags);
            editBox.setInputType(inputType);

            // Bit 0 of mKeyboardFlags means multiline; only single-line fields select all text on
            // focus.
            final boolean multiline = (mKeyboardFlags & 1) != 0;
            final boolean selectAllOnFocus = !multiline;
            // Every text field asks for Next; create later swaps this for Done on the last one.
            int imeFlags = editBox.getImeOptions() | EditorInfo.IME_ACTION_NEXT;
            if (multiline)
                imeFlags &= ~EditorInfo.IME_FLAG_NO_FULLSCREEN;
            editBox.setImeOptions(imeFlags);
            editBox.setSelectAllOnFocus(selectAllOnFocus);

            if (mKeyboardMode == 5)
                editBox.setCursorVisible(false);
            InputFilter capsFilter = new Utilities.CapsInputFilter(inputType);
            // setFilters replaces any filters already on the field, such as ones from the layout,
            // with the caps filter alone.
            editBox.setFilters(new InputFilter[] { capsFilter });
            // Kept so that GetReturnValue can read the text when a button is pressed.
            mEditText = editBox;

            return customView;
        }
    }
}
