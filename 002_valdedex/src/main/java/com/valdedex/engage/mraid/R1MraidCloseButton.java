/*
 * Draws a close button over its child views and reports taps on it to a registered listener. Each
 * draw call lays out a close region of CLOSE_REGION_SIZE_DP inside the view at the chosen
 * ClosePosition, then places the smaller button drawable inside that region with the same gravity.
 * A touch counts only when its ACTION_DOWN lands in the region laid out by the last draw:
 * onInterceptTouchEvent claims that gesture, onTouchEvent marks it pressed, and a later ACTION_UP
 * without an ACTION_CANCEL calls close(). The layout rects and touch flags are shared between
 * drawing and touch handling.
 */
package com.valdedex.engage.mraid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.valdedex.engage.utils.R1Utils;

/**
 * Custom layout for MRAID close button
 */
public class R1MraidCloseButton extends FrameLayout {

    /**
     * Sizes in dp; the constructor converts both to pixels once, so a later change of density is
     * not picked up.
     */
    static final Float CLOSE_BUTTON_SIZE_DP = 30.0f;
    static final Float CLOSE_REGION_SIZE_DP = 50.0f;
    /**
     * Inset in raw pixels, not dp, taken from the top and right edges when the layout area is
     * built in draw.
     */
    static final int CLOSE_PADDING = 10;
    private int closeRegionSize;
    private int closeButtonSize;

    /**
     * The three rects are reused and filled on every draw to avoid allocating during drawing;
     * until the first draw closeRegionRect is empty, so no touch can fall inside it.
     */
    private final Rect closableLayoutRect = new Rect();
    private final Rect closeButtonRect = new Rect();
    private final Rect closeRegionRect = new Rect();

    private Drawable closeButton;

    /**
     * Encoded data turned into the button drawable by R1Utils.createButtonDrawable in the
     * constructor.
     */
    private final String CLOSE_BUTTON = "iVBORw0KGgoAAAANSUhEUgAAACwAAAAsCAYAAAAehFoBAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAACD1JREFUeNrUWVtwldUV/vbJ9YSCJCHEKnFCGLQWCuTCpcpFp4RYR6LtU0Wn7Yyi7Vtt+2SpUMr41FHalwriTEGBtw4EFUtwVBgZBZIAA1OKSjKAAokJt5LbSc7u9+3//MkJ5Pz5TwjMdM/s+S97r7W+vfbaa629t9m7/wDGoJSx3st6P+sk1mzWXtZvWU+xfs16+laF/GjhD5F5C/SLxYN1Pqydj4yMicgmzowMwBjwH9DfT9i9el7mv8/ZV/VD1n2jFZo5iv6/IJhfIzOzEtE86jILyMkBYn3UZxtw/TrQx/dMdh03jvouArIyJ6Knpwa9sRp0db7C9gYO4O/ktZm173YBXsG6ioIeRKFmnRpsaYE5dhRoOAycOQPTlgDcTwwZHmBbRMD33QdUVsHOmg2UlpLWVKKjfRMH/jt+rGPdFhaECWHD95LxHwn0ReTne9N96CBMXR3Mxx+BgsMPuaAQ9pFHYWtrgap53qAvXZL5bCDfPydsPdCGRwI8g8w+QFbWFBQXA8ePw2zaSLA7b3mV2uW1sCtfBGb+ALh4gSYVO0fQj7HpRBDgSADPhYjHP0HeuCmYOBFmy2ZEnn16TMC6qd1V5/Hb8g+Iv5MjecCiILpUgB8k8U5MuKsQeVGYdWth1rwCXL2KMS3kJ77ij2gUTl48vsPJTwNwPs3gIy6YAq3+yG9/A7P1HdzOIv6S47yN5Eq+cIQCbO2rtNlirXCz7k/AB7txR8q/dnvy5AolXzhCAK6l4f8Kd98Ns30bzLatqRfNaBdbkKYpT3Il3+EQngDAjAB4zbkueYNX1wUKjiWqCTvtSTSB/ST3xHE4HNa+zl85qQD/jKOahkgE5m/rvWg1TImz9rCWvvACipctQ1dIwOpXXF3t6HoSfIYtlGvWEydxsJYlAtZNkS7C0fwekxjBPvsMpn5PoGZLV67EAxs2uO/uigq0NzUhOgLYwvJyzN6zJ7FMLFrefHOo6oZEs3rYA4wPDz8MtLVx1ZvN/hh9DT9EQ5+lKGZ2/DOl7Sn9mvrcc/jexo0D/yvr6zF5wQJ0pxCu/2pXP7+Ifurzzzt+qWza7NzhGZJwCd8NJlGN3FwmgKdhPvk4pQ2qdn3zDWzXoCFkFhZi9q5dToNdqTTLdvUbGDzpxccErAGznzGkmRmpcAnfDYAXIzcHprERuHw55dQqyT2/ezcOcar6r10bXK00pSpO4aSqqgHQeupb/9XuF9GJ/vz77zt+KQtxODy5znAWJQMuoVFVIIvkTY0juiSN91va7JGlS9HX2jq4eqmJ8vfeQ1FlJa7wW099RzwNeeuJ/UUn+twwrvFIExwua8v5NcUH/ACT7gku0T79VagVrwV28eBBND3xBOJJ5pE1eTJmMYubTjvXU98D3oX91F900bBOW3iES5sDmr4PeJoLicxlTUdH6AAgoa2HDuEwpzfWPphi5txzD2Zs2uSeA5pl++GFC13/aBpBxoivcuwcZxbTfMCFblujxLuzM62oxf2Gc2lHqbnOL74Y3qV9+aVrb6c95qUbFoVHuIRPOBOAs1xSrv2XappFtniWvrtlzZph25tXr8YZtueOJo77mIzx17wDHHMbRo3CG0laRX62ZP58lKYArP8lAX46sPiYrFuevT7gdjcKZUl56U1ap+9n330XedOnD282/K929etMF7DwCJc38+0+4K+4o6UfKoItKEhLs0Vz56Lq00+H+Nne8+dxgqFbzwHvwaChfuqfjqZtYYHD5fAJZwLwfziCq+5MoWxa6ERGwsupuUh0cN3H6GePLV+OU/QSesaS/TT7qb/owiZMDo9wCR9w0gd8lkbdiBhNpLxixBRRGiqcMwfle/cO8bO2uxtH6A1aGxogp6mnvvU/2U+LTvTdYVLTOcQjXMIHnEsOzfvQ3QNbUe5tCFMUWf13H38cczm9GRMmDPWz9MfJfjbZT/cl+WnRiV58eoPAEodlJihcySdFPuB6SBOcArvkkZRhWTXKgBBJWpwCI022DeNn9a3/ak8GLXrxsQHh2S5awtSQ6bA3Q/U3Aj6AWOyY3Id96qcpzUGOsJn2eZJJuF8amcRfpJ+NBkVEtjdUDyRcjl58sgPMwj75lDcc4RK+GxL4OO3kL2hv3wL6VFu9LGUSr32Uku8InXlXS0uoCCbQHYqINTWIlpY6+qwg77CUg3uIKbBmxZj1yRuU5JOfLLcS8/PL0NyMyE9qU26TfHv2tR5mQ2oSNNYPWSlP+zIR31HHiDOVo+xggm6+n9iV3XTyo93PS+6sa+ZM2JdXBQLIStSwu2ebRBPYT3JnzPTO3Ix5yQebaptfRzt+AxcuwD69AnbFM4EaG9WhSRBYypNcyXc4hGfEgxRjXqahX1SWZFetBmp+fGcOUmoe8+QpO5N84Qh5VHWJnR8l4SWFxPhr62Gfefa2YhX/+Ot/9UKw5Eq+cKRxGPhvRCJP4uqVdnCnoJHbNWuBCePHFun48Y6v06x2LpInuZKf5umlyn4SL0Hn9XO4chn2579E/O3t7lx3TLTKXCP+znbHV/yp2XNOnuSO6Qm8ls3hMT+B30j+a8OcwIe54/g6cTC3n8z/4O445i2AnccAozuOo0cAJjo4qzuO1psuZWwRE6SSEu+OY/Yc/47DG6i1J90dhzFbx/KOY4RbJIaBnGyt7MQtUmcS4LzELVK2t6C0A+5y7bpFeiNxixQLK3w093QKfW9R2FvMURfjv9eWYvCe7i7kMgiP+w7VwKVh495OQTvx/v4rSfd0e/l+x+7pksu+gbTPmDLE41OYWd2f2N3mJlJnGfgptiuXPT0Wi9VYa/H/VP4nwABamGEBy4DviAAAAABJRU5ErkJggg==";

    private int closeButtonTapArea = 50;

    /**
     * Possible close button positions
     */
    public enum ClosePosition {
        TOP_LEFT(Gravity.TOP | Gravity.LEFT),
        TOP_CENTER(Gravity.TOP | Gravity.CENTER_HORIZONTAL),
        TOP_RIGHT(Gravity.TOP | Gravity.RIGHT),
        CENTER(Gravity.CENTER),
        BOTTOM_LEFT(Gravity.BOTTOM | Gravity.LEFT),
        BOTTOM_CENTER(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL),
        BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT);

        private final int mGravity;

        ClosePosition(int gravity) {
            mGravity = gravity;
        }

        int getGravity() {
            return mGravity;
        }
    }

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Set by setOnCloseListener and may be null, in which case close() does nothing.
     */
    private OnCloseListener closeListener;

    @NonNull
    private ClosePosition closePosition;
    /**
     * closeButtonClicked is set by a down inside the region, closeButtonCancel records whether the
     * last ending event was a cancel, and onCloseTouch holds the hit test from the last
     * intercepted down.
     */
    private boolean closeButtonClicked;
    private boolean closeButtonCancel;
    private boolean onCloseTouch;

    public R1MraidCloseButton(final Context context) {
        super(context);

        // Registering this view as the drawable's callback lets changes to the drawable ask this
        // view to redraw.
        closeButton = R1Utils.createButtonDrawable(context, CLOSE_BUTTON);
        closePosition = ClosePosition.TOP_RIGHT;
        closeButton.setCallback(this);

        closeRegionSize = R1Utils.asIntPixels(CLOSE_REGION_SIZE_DP, context);
        closeButtonSize = R1Utils.asIntPixels(CLOSE_BUTTON_SIZE_DP, context);
        // FrameLayout skips its own draw by default; without this the button would never be
        // painted.
        setWillNotDraw(false);
    }

    /**
     * A press (true) only arms the button; a release (false) fires close() only if it was armed
     * and the gesture was not cancelled, then always disarms it so each close needs a fresh press.
     */
    public void onButtonClicked(boolean touch) {

        if (touch) {
            closeButtonClicked = true;
        } else {
            if (!closeButtonCancel && closeButtonClicked) {
                close();
            }
            closeButtonClicked = false;
        }
    }


    /**
     * Half-open test against the close region, widened on every side by slop; with the region
     * (920,10,1070,160) and slop 0, x=1070 misses while x=1069 hits.
     */
    boolean pointInCloseBounds(int x, int y, int slop) {
        return (x >= closeRegionRect.left - slop &&
                y >= closeRegionRect.top - slop &&
                x < closeRegionRect.right + slop &&
                y < closeRegionRect.bottom + slop);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the start of a gesture is tested; later events are never intercepted here, so a
        // gesture that starts outside the region stays with the children.
        if(event.getAction() != MotionEvent.ACTION_DOWN){
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Kept so onTouchEvent can tell whether the down it receives was claimed for the button.
        onCloseTouch = pointInCloseBounds(x, y, 0);
        return onCloseTouch;
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        // Layout area is the whole view less CLOSE_PADDING from the top and right: on a 1080-wide
        // view it is (0,10,1070,height).
        closableLayoutRect.set(0, CLOSE_PADDING, getWidth() - CLOSE_PADDING, getHeight());
        // At density 3 the region is 150px, so TOP_RIGHT gives (920,10,1070,160), and the 90px
        // button sits in its top-right corner at (980,10,1070,100) rather than in its center.
        Gravity.apply(closePosition.getGravity(), closeRegionSize, closeRegionSize,
                closableLayoutRect, closeRegionRect);
        Gravity.apply(closePosition.getGravity(), closeButtonSize,
                closeButtonSize, closeRegionRect, closeButtonRect);

        closeButton.setBounds(closeButtonRect);

        // A hidden button is not painted, but the region is still laid out above, so taps on it
        // still close.
        if (closeButton.isVisible()) {
            closeButton.draw(canvas);
        }
    }

    /**
     * Computes where a region of the current region size would sit in bounds for the given
     * position, writing to closeBounds without changing this view's own layout.
     */
    public void setCloseRegionBounds(ClosePosition closePosition, Rect bounds, Rect closeBounds) {
        setCloseBoundsWithSize(closePosition, closeRegionSize, bounds, closeBounds);
    }

    private void setCloseBoundsWithSize(ClosePosition closePosition, int size, Rect bounds, Rect outBounds) {
        Gravity.apply(closePosition.getGravity(), size, size, bounds, outBounds);
    }

    public void setClosePosition(@NonNull ClosePosition closePosition) {
        this.closePosition = closePosition;
        // Redraw so draw recomputes the region and button rects for the new position.
        invalidate();
    }


    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void close() {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    /**
     * Returns true for every event so the view consumes any gesture that reaches it, including
     * downs outside the region, which arrive with onCloseTouch false and leave the button unarmed.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        final int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if(onCloseTouch) {
                    onButtonClicked(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Cleared on release so that a cancel from an earlier gesture does not block this
                // one.
                closeButtonCancel = false;
                onButtonClicked(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                closeButtonCancel = true;
                onButtonClicked(false);
                break;
        }
        return true;
    }

    public void setCloseButtonVisibility(boolean visible) {
        // Only the button's rect is invalidated because nothing else changes; the second argument
        // asks the drawable not to restart.
        closeButton.setVisible(visible, false);
        invalidate(closeButtonRect);
    }

    public boolean isCloseButtonVisible() {
        return closeButton.isVisible();
    }
}
