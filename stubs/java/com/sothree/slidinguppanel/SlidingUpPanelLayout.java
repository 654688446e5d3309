/*
 * Stand-in for SlidingUpPanelLayout (com.sothree.slidinguppanel): its real AAR needs the old
 * support library, which no registry reachable here serves. Only what the app uses is kept: a
 * layout of a main child (first) and a panel child (second), and the panel's state. COLLAPSED
 * shows the panel at its own height at the bottom under the main child; EXPANDED lets the panel
 * fill the layout over the main child; HIDDEN hides it and gives the main child the whole layout.
 * There is no dragging or animation.
 */
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingUpPanelLayout extends FrameLayout {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    private PanelState panelState = PanelState.COLLAPSED;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        // Null and DRAGGING are ignored here; the library throws IllegalArgumentException for
        // them.
        if (state == null || state == PanelState.DRAGGING || state == panelState) {
            return;
        }
        panelState = state;
        View panel = getPanel();
        if (panel != null) {
            panel.setVisibility(state == PanelState.HIDDEN ? GONE : VISIBLE);
        }
        requestLayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View panel = getPanel();
        if (panel != null && panelState == PanelState.HIDDEN) {
            panel.setVisibility(GONE);
        }
    }

    private View getPanel() {
        // Any child count is accepted here; the library throws IllegalStateException unless there
        // are exactly two.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /** The collapsed panel's height: its own height, measured from its layout params. */
    private int measureCollapsedPanel(View panel, int widthSpec, int height) {
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        int heightSpec = lp.height >= 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        panel.measure(widthSpec, heightSpec);
        return panel.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        View main = getChildCount() > 0 ? getChildAt(0) : null;
        View panel = getPanel();
        int panelHeight = 0;
        if (panel != null && panel.getVisibility() != GONE) {
            panelHeight = Math.min(innerHeight, measureCollapsedPanel(panel, childWidthSpec, innerHeight));
            if (panelState == PanelState.EXPANDED || panelState == PanelState.ANCHORED) {
                // ANCHORED opens to at least half the height here; the library anchors at its
                // anchor point, which by default is the full height.
                int open = panelState == PanelState.EXPANDED ? innerHeight : Math.max(panelHeight, innerHeight / 2);
                panel.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(open, MeasureSpec.EXACTLY));
            }
        }
        if (main != null && main.getVisibility() != GONE) {
            main.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(innerHeight - panelHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int b = bottom - top - getPaddingBottom();
        View main = getChildCount() > 0 ? getChildAt(0) : null;
        if (main != null && main.getVisibility() != GONE) {
            main.layout(l, t, l + main.getMeasuredWidth(), t + main.getMeasuredHeight());
        }
        View panel = getPanel();
        if (panel != null && panel.getVisibility() != GONE) {
            panel.layout(l, b - panel.getMeasuredHeight(), l + panel.getMeasuredWidth(), b);
        }
    }
}
