/*
 * Turns finger strokes into a signature image: touch events build a Path for the stroke in
 * progress, onDraw paints it over an off-screen bitmap that holds finished strokes, and on lift
 * the stroke is drawn into that bitmap through canvas_m. onSizeChanged must run before the first
 * draw or lift, because it creates both the bitmap and its canvas. getBitmap captures the parent
 * view rather than this view alone.
 */
package eu.valtavik.mdo.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {
    private float x_m;
    private float y_m;
    /**
     * Minimum move in pixels, on either axis, before a new curve segment is added; smaller jitter
     * is skipped.
     */
    private float touchTolerance_m = 4;
    private float lineThickness_m = 5;

    private Path path_m;
    private Paint bitmapPaint_m;
    private Paint pathPaint_m;
    private Bitmap bitmap_m;
    private Canvas canvas_m;
    
    public SignatureView(Context context) {
        super(context);        
        path_m = new Path();
        bitmapPaint_m = new Paint(Paint.DITHER_FLAG);
        pathPaint_m = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        pathPaint_m.setColor(Color.BLACK);
        pathPaint_m.setStyle(Paint.Style.STROKE);
        pathPaint_m.setStrokeJoin(Paint.Join.ROUND);
        pathPaint_m.setStrokeCap(Paint.Cap.ROUND);
        pathPaint_m.setStrokeWidth(lineThickness_m);
    }
    
    @Override
    protected void onDraw(Canvas canvas_p) {
        super.onDraw(canvas_p);
        
        // Set signature view background to white, so that the parent container's
        // background doesn't show through.
        canvas_p.drawColor(Color.WHITE);
        
        // Committed strokes first, then the live stroke on top, so the stroke being drawn shows
        // before it is committed on lift.
        canvas_p.drawBitmap(bitmap_m, 0, 0, bitmapPaint_m);
        canvas_p.drawPath(path_m, pathPaint_m);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Each resize makes a new blank bitmap, so strokes drawn earlier are dropped; a height of
        // 0 falls back to the parent's height.
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Please note that if we use ScrollView to contain SignatureView, 
        // we get the wrong height as a parameter!
        
        bitmap_m = Bitmap.createBitmap(w, (h == 0) ? 
        		((View)getParent()).getHeight() : h, Bitmap.Config.ARGB_8888);
        canvas_m = new Canvas(bitmap_m);
    }

    @Override
    public boolean onTouchEvent(MotionEvent moe) {
        super.onTouchEvent(moe);

        switch (moe.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(moe.getX(), moe.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(moe.getX(), moe.getY());
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp();
                break;
        }
        
        // Redraws on every event so the live path follows the finger; returning true keeps the
        // move and up events of the gesture coming to this view.
        invalidate();
        return true;
    }
    
    private void onTouchDown(float x_p, float y_p) {
        path_m.reset();
        path_m.moveTo(x_p, y_p);
        x_m = x_p;
        y_m = y_p;
    }    
    
    private void onTouchMove(float x_p, float y_p) {
        float dx_t = Math.abs(x_p - x_m);
        float dy_t = Math.abs(y_p - y_m);
        
        // From (10,10) to (12,15): dy is 5, not below 4, so a curve is added with control (10,10)
        // ending at the midpoint (11,12.5).
        if (dx_t >= touchTolerance_m || dy_t >= touchTolerance_m) {
        	// Creating a quadratic curve between two points.
            float cx_t = (x_m + x_p) / 2;
            float cy_t = (y_m + y_p) / 2;
            path_m.quadTo(x_m, y_m, cx_t, cy_t);
            x_m = x_p;
            y_m = y_p;
        }
    }
    
    private void onTouchUp() {
        // A tap with no qualifying move leaves only the moveTo, which counts as empty, so a dot is
        // drawn instead.
        if (path_m.isEmpty()) {
        	// Check if there is a drawn line in the signature session. If not,
        	// paint a dot to the latest touch position.
            canvas_m.drawPoint(x_m, y_m, pathPaint_m);
        }
        else {
            // Else, draw line to the latest position.
            path_m.lineTo(x_m, y_m);
            canvas_m.drawPath(path_m, pathPaint_m);
        }
        // Clears the live path so onDraw stops painting the stroke that is now in the bitmap.
        path_m.reset();
    }

    public Bitmap getBitmap() {
    	View parentView_t = (View) getParent();
        Bitmap bitmap_t = Bitmap.createBitmap(
                parentView_t.getWidth(),
                parentView_t.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas_t = new Canvas(bitmap_t);
        // Lays the parent out at its current bounds before drawing, so the result matches the
        // parent's size and includes its other children.
        parentView_t.layout(parentView_t.getLeft(), parentView_t.getTop(), parentView_t.getRight(), parentView_t.getBottom());
        parentView_t.draw(canvas_t);
        return bitmap_t;
    }
}
