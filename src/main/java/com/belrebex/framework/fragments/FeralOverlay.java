/*
 * Full-screen dialog fragment that slides a tabbed panel in from the left over a black background
 * whose alpha follows how far the panel is out. Tabs are TabFragments kept in tabs by integer ID;
 * one at a time sits in the view container, and sendCommand forwards commands to a tab by ID.
 * Open, drag and tab requests can arrive before the fragment has started; they are kept in opened,
 * pendingPosition and pendingTab, showIfReady shows the fragment once the activity has started,
 * and onStart replays them. After that, opening runs ShowAnimation and closing runs HideAnimation,
 * whose end hides the window without dismissing it; animation work is posted to the UI thread.
 */
package com.belrebex.framework.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.rometw.R;
import com.google.android.gms.common.annotation.KeepName;

import java.util.Map;

@KeepName
public class FeralOverlay extends BaseDialog implements View.OnClickListener, DialogInterface.OnKeyListener
{
    public static final int NO_TAB = 0;
    
    // Implemented by the activity hosting the overlay
    public interface OverlayHost
    {
    }
    
    /**
     * titleResId is passed to getString whenever the tab becomes current, so it must name a string
     * resource.
     */
    public static abstract class TabFragment extends Fragment
    {
        public FeralOverlay overlay;

        public abstract Object handleCommand(int id, Object value); // Handle a command sent to this tab

        public int titleResId;
    }
    
    /**
     * Calls show at most once, guarded by shown, and does nothing while the activity is missing or
     * not started; later open or drag requests call it again.
     */
    public static void showIfReady(FeralOverlay overlay)
    {
        if (overlay.shown)
            return;
        
        FeralGameActivity activity = overlay.activity;
        if (activity == null || !activity.mActivityStarted)
            return;
        
        overlay.show(activity.getFragmentManager(), "overlay");
        overlay.shown = true;
    }

    /**
     * Guarded by opening, so the many calls made during a drag make the tab visible, show the
     * window and notify the host only once until hideOverlay resets it.
     */
    public static void openOverlay(FeralOverlay overlay)
    {
        if (overlay.opening)
            return;
        
        overlay.opening = true;

        // currentTab is -1 before any tab is placed, so the lookup gives null and is skipped.
        TabFragment tab = overlay.tabs.get(overlay.currentTab);
        if (tab != null)
            tab.setUserVisibleHint(true);

        overlay.getDialog().show();

        Window window = overlay.getDialog().getWindow();
        if (window != null) // May be null
        {
            // setFlags(0, mask) clears the bits in the mask, making the window focusable and able
            // to take the keyboard; hideOverlay sets them again.
            window.setFlags(0, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        if (overlay.host != null)
        {
            ((FeralGameActivity)overlay.host).nativeOverlayUpdated(true);
        }
    }

    /**
     * Hides the window rather than dismissing it, so the fragment and its tabs survive for the
     * next open. The host hears false only when openOverlay had told it true.
     */
    public final void hideOverlay()
    {
        dialog.hide();
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TabFragment tab = tabs.get(currentTab);
        if (tab != null)
            tab.setUserVisibleHint(false);

        if (opening)
        {
            opening = false;

            if (host != null)
            {
                ((FeralGameActivity)host).nativeOverlayUpdated(false);
            }
        }
    }

    /**
     * Set in onAttach and cleared in onDetach; animateOpen and animatePosition return early while
     * it is null.
     */
    public FeralGameActivity activity;
    public Dialog dialog;
    public View contentView;
    /**
     * Display width in pixels, used both as the slide distance and as the scale of the background
     * alpha.
     */
    public int screenWidth;
    public int maxAlpha;
    public ColorDrawable backgroundDrawable;

    public boolean started;
    public boolean shown;
    public boolean opening;
    public boolean opened;
    public TextView titleView;

    public OverlayHost host;
    /**
     * -1 means no drag has been reported before the start; any other value keeps the window shown
     * at start and sets the starting offset.
     */
    public int pendingPosition = -1;
    public int pendingTab = -1;

    /**
     * An ArrayMap keeps keys ordered by hash, and an Integer's hash is its value, so keys iterate
     * in ascending ID order.
     */
    public Map<Integer, TabFragment> tabs = new ArrayMap<Integer, TabFragment>();
    public int currentTab = -1;

    /**
     * The constructor starts the slide right away on the content view, and the update callback
     * blends the background alpha linearly: from 0 towards 200, a fraction of 0.5 gives 100.
     */
    public class OverlayAnimator extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener
    {
        public int startAlpha;
        public int alphaDelta;

        public OverlayAnimator(int time, float translation, int alpha)
        {
            startAlpha = backgroundDrawable.getAlpha();
            alphaDelta = alpha - startAlpha;

            // The view's animator holds one listener, so each new animation replaces the previous
            // one's callbacks.
            contentView.animate()
                .setListener(this)
                .setUpdateListener(this)
                .setDuration(time)
                .translationX(translation);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator)
        {
            final int alpha = startAlpha + Math.round(alphaDelta * valueAnimator.getAnimatedFraction());
            backgroundDrawable.setAlpha(alpha);
        }

    }
    public class ShowAnimation extends OverlayAnimator
    {
        public ShowAnimation()
        {
            // 500 ms slide to translation 0 while the background rises to maxAlpha.
            super(500, 0, maxAlpha);
        }
    }

    public class HideAnimation extends OverlayAnimator
    {
        public HideAnimation()
        {
            // 500 ms slide fully off to the left while the background fades to 0; ending or being
            // cancelled hides the window.
            super(500, -screenWidth, 0);
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            hideOverlay();
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
            hideOverlay();
        }
    }

    public FeralOverlay()
    {
        fullScreen =  true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        FeralGameActivity activity = this.activity;

        // Built only once; a repeated onCreateDialog returns the same dialog with its background
        // and width.
        if (dialog == null)
        {
            dialog = new Dialog(activity, R.style.feralAppTheme);

            // Set background and basic alpha
            backgroundDrawable = new ColorDrawable(Color.BLACK);
            // The background starts fully clear and is raised by updatePosition and the
            // animations.
            backgroundDrawable.setAlpha(0);

            Resources resources = getResources();
            //noinspection ResourceType
            maxAlpha = Color.alpha(resources.getColor(R.color.feralOverlayBg, null));

            final Window window = dialog.getWindow();
            if (window != null) // May be null
                window.setBackgroundDrawable(backgroundDrawable);
            dialog.setOnKeyListener(this);

            Point displaySize = new Point();
            //noinspection deprecation
            dialog.getWindow().getWindowManager().getDefaultDisplay().getSize(displaySize);
            screenWidth = displaySize.x;
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentView = inflater.inflate(R.layout.fragment_feral_overlay, container, false);
        titleView = contentView.findViewById(R.id.textTitle);

        View button = contentView.findViewById(R.id.btnClose);
        button.setOnClickListener(this);

        // The first tab is placed only on a fresh start; when state is being restored the child
        // fragment manager already holds one.
        if (savedInstanceState == null && tabs.size() > 0)
        {
            // Because of the map's ordering this is the smallest tab ID.
            int firstTab = (Integer)tabs.keySet().toArray()[0];
            TabFragment fragment = tabs.get(firstTab);

            Resources res = getResources();
            String title = res.getString(fragment.titleResId);
            titleView.setText(title);

            getChildFragmentManager().beginTransaction()
                .replace(R.id.viewContainer, fragment)
                .commit();

            currentTab = firstTab;
        }

        // Open means translation 0; otherwise the panel is pulled in by the pending drag. With a
        // width of 1080 and a pending 300 it starts at -780.
        float startTranslation = opened ? 0 : -screenWidth + (pendingPosition >= 0 ? pendingPosition : 0);
        updatePosition(startTranslation);

        return contentView;
    }

    @Keep
    public void showTab(int tabNumber)
    {
        // Before the start only the number is kept; onStart calls showTab again with it.
        if (!started)
            pendingTab = tabNumber;
        else
        {
            pendingTab = -1;

            // Asking for the current tab skips the swap but still opens the overlay.
            if (tabNumber != currentTab)
            {
                TabFragment fragment = tabs.get(tabNumber);
                if (fragment != null)
                {
                    Resources res = getResources();
                    String title = res.getString(fragment.titleResId);
                    titleView.setText(title);

                    getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.viewContainer, fragment)
                        .commit();

                    currentTab = tabNumber;
                }
            }

            // Showing a tab always opens the overlay too.
            animateOpen(true);
        }
    }

    @Keep
    public void animateOpen(final boolean open)
    {
        FeralGameActivity activity = this.activity;
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (started)
                {
                    if (open)
                    {
                        // Cancelling a running HideAnimation fires its cancel callback, which
                        // hides the window, so this must come before openOverlay shows it again.
                        contentView.animate().cancel();
                        openOverlay(FeralOverlay.this);
                        new ShowAnimation();
                        opened = true;
                    }
                    else
                    {
                        new HideAnimation();
                        opened = false;
                    }
                }
                else
                {
                    // Not started yet: onStart carries out the request, and an open one makes
                    // onCreateView place the content at 0. The dialog is shown at most once.
                    opened = open;
                    // Only shows the fragment; onStart then sees opened and animates.
                    showIfReady(FeralOverlay.this);
                }
            }
        });
    }

    @Keep
    public void animatePosition(final int position)
    {
        FeralGameActivity activity = this.activity;
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (started)
                {
                    openOverlay(FeralOverlay.this);
                    // Follows a drag with no animation: position is the visible width, so 0 leaves
                    // the panel hidden and screenWidth shows it fully.
                    updatePosition(-screenWidth + position);
                }
                else if (!shown)
                {
                    // Remembered so that onCreateView places the panel and onStart leaves the
                    // window shown.
                    pendingPosition = position;
                    showIfReady(FeralOverlay.this);
                }
            }
        });
    }

    @Keep
    public void animatePositionEnd(final int position)
    {
        // On release the panel opens when at least half is visible: with a width of 1080, 540
        // opens and 539 closes.
        if (contentView != null)
            animateOpen(position >= screenWidth / 2);
        else
            pendingPosition = 0;
    }

    public TabFragment getTab(int id)
    {
        return tabs.get(id);
    }

    @Keep
    public boolean isOverlayOpened()
    {
        return opened;
    }

    public final void updatePosition(final float translation)
    {
        contentView.setTranslationX(translation);

        // Update background
        final float position = Math.min((translation + screenWidth) / screenWidth, 1.0f);
        backgroundDrawable.setAlpha((int)(maxAlpha * position));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast requires the hosting activity to be a FeralGameActivity.
        activity = (FeralGameActivity)getActivity();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.btnClose:
            // The close button slides the panel away instead of dismissing the dialog.
            animateOpen(false);
            break;
        default:
            break;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        activity = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent ev)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Esc/Back on dialog is used to hide it, not to dismiss it
            animateOpen(false);
            // Returning true consumes Back, so the dialog's default cancel never runs.
            return true;
        }

        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        started = true;
        // Reset so that the next openOverlay after a restart shows the window and notifies the
        // host again.
        opening = false;

        // Without a pending drag the window is hidden and made non-focusable until it is opened.
        if (pendingPosition == -1)
            hideOverlay();

        // An open asked for before the start is carried out now.
        if (pendingTab != -1)
            showTab(pendingTab);
        else if (opened)
            animateOpen(true);
    }

    @Keep
    public Object sendCommand(int tabId, int commandId, Object value)
    {
        // A tab that is not registered makes this return null instead of failing.
        TabFragment tab = tabs.get(tabId);
        if (tab != null)
            return tab.handleCommand(commandId, value);

        // No tab registered for this ID yet
        return null;
    }
}
