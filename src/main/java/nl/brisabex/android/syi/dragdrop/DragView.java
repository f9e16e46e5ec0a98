package nl.brisabex.android.syi.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * A floating window that shows a slightly enlarged, semi-transparent copy of the dragged view and
 * follows the finger.
 */
public class DragView extends View {

    private static final float DRAG_SCALE = 1.1f; // The copy is drawn 10% larger to look lifted.

    private static final int DRAG_ALPHA = 200; // Of 255.

    private final Bitmap bitmap;

    private final Paint paint;

    /**
     * Point in the scaled bitmap that stays under the finger.
     */
    private final int registrationX;
    private final int registrationY;

    private final WindowManager windowManager;

    private WindowManager.LayoutParams layoutParams;

    /**
     * Construct the drag view.
     * <p>
     * The bitmap is copied, so the caller may recycle it once this returns.
     *
     * @param context       the context, an Activity so the window can be attached to its window
     * @param bitmap        the view that we want to drag
     * @param registrationX the x coordinate of the registration point (the touch point inside the view)
     * @param registrationY the y coordinate of the registration point
     * @param left          left of the part of the bitmap to show
     * @param top           top of the part of the bitmap to show
     * @param width         width of the part of the bitmap to show
     * @param height        height of the part of the bitmap to show
     */
    public DragView(Context context, Bitmap bitmap, int registrationX, int registrationY,
                    int left, int top, int width, int height) {
        super(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Matrix scale = new Matrix();
        scale.setScale(DRAG_SCALE, DRAG_SCALE);
        Bitmap scaled = Bitmap.createBitmap(bitmap, left, top, width, height, scale, true);
        // createBitmap may hand back the source itself, which the caller recycles.
        this.bitmap = scaled == bitmap ? bitmap.copy(bitmap.getConfig(), false) : scaled;

        // The registration point moves with the scaling.
        this.registrationX = (int) (registrationX * DRAG_SCALE);
        this.registrationY = (int) (registrationY * DRAG_SCALE);

        paint = new Paint();
        paint.setAlpha(DRAG_ALPHA);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        bitmap.recycle();
    }

    /**
     * Create a window containing this view and show it.
     *
     * @param windowToken obtained from v.getWindowToken() from one of your views; when null, the
     *                    window of the Activity this view was made with is used
     * @param touchX      the x coordinate the user touched in screen coordinates
     * @param touchY      the y coordinate the user touched in screen coordinates
     */
    public void show(IBinder windowToken, int touchX, int touchY) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                touchX - registrationX, touchY - registrationY,
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        // A null token is filled in by the Activity's window manager.
        if (windowToken != null) {
            lp.token = windowToken;
        }
        lp.setTitle("DragView");
        layoutParams = lp;

        windowManager.addView(this, lp);
    }

    /**
     * Move the window containing this view.
     *
     * @param touchX the x coordinate the user touched in screen coordinates
     * @param touchY the y coordinate the user touched in screen coordinates
     */
    public void move(int touchX, int touchY) {
        // Ignored when the window was never shown.
        if (layoutParams == null) {
            return;
        }
        WindowManager.LayoutParams lp = layoutParams;
        lp.x = touchX - registrationX;
        lp.y = touchY - registrationY;
        windowManager.updateViewLayout(this, lp);
    }

    /**
     * Remove the window; the view cannot be shown again afterwards.
     */
    public void remove() {
        if (layoutParams != null) {
            windowManager.removeView(this);
            layoutParams = null;
        }
    }
}
