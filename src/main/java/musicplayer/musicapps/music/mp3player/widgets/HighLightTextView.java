package musicplayer.musicapps.music.mp3player.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

/**
 * A text view across which a bright band sweeps, as in "slide to unlock". During a pass the text is
 * dimmed except under the band; after each pass the listener is told, so it can schedule the next.
 */
public class HighLightTextView extends AppCompatTextView {

    public enum Side {
        LEFT, RIGHT
    }

    public interface OnPromptListener {
        void scheduleSlidePrompt();
    }

    private static final long DURATION = 1500;
    private static final int DIM_ALPHA = 0x66;

    private final Matrix shaderMatrix = new Matrix();
    private ValueAnimator animator;
    private LinearGradient shader;
    private int shaderWidth;
    private int shaderColor;

    public HighLightTextView(Context context) {
        super(context);
    }

    public HighLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Starts one pass of the band from the given side; a running pass is dropped. */
    public void startHighlight(Side side, OnPromptListener listener) {
        stopHighlight();
        ValueAnimator pass = ValueAnimator.ofFloat(0f, 1f);
        pass.setDuration(DURATION);
        pass.setInterpolator(new LinearInterpolator());
        pass.addUpdateListener(a -> moveBand(side, (float) a.getAnimatedValue()));
        pass.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                if (animator == animation) {
                    animator = null;
                    clearBand();
                }
                if (listener != null) {
                    listener.scheduleSlidePrompt();
                }
            }
        });
        animator = pass;
        pass.start();
    }

    /** Stops the band and draws the text plainly again. */
    public void stopHighlight() {
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
        clearBand();
    }

    private void clearBand() {
        getPaint().setShader(null);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopHighlight();
        super.onDetachedFromWindow();
    }

    /** Places the band at the fraction of its way across the text, starting from the side. */
    private void moveBand(Side side, float fraction) {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (width <= 0) {
            return;
        }
        float band = width / 3f;
        int color = getCurrentTextColor();
        if (shader == null || shaderWidth != width || shaderColor != color) {
            int dim = (color & 0x00FFFFFF) | (DIM_ALPHA << 24);
            shader = new LinearGradient(0, 0, band, 0, new int[]{dim, color, dim},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
            shaderWidth = width;
            shaderColor = color;
        }
        float distance = (width + band) * fraction;
        float x = side == Side.LEFT ? distance - band : width - distance;
        shaderMatrix.setTranslate(x, 0);
        shader.setLocalMatrix(shaderMatrix);
        getPaint().setShader(shader);
        invalidate();
    }
}
