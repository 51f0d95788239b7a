// Stand-in for the unserved hellocharts library (a modified fork), written from the app's calls
// only: a plain view that keeps the data set on it and draws it simply.
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;

/**
 * Draws the lines of its LineChartData within the current viewport. Setting data makes the
 * maximum and the current viewport the bounds of all its points; the caller may then set either.
 */
public class LineChartView extends View {

    private LineChartData data = new LineChartData();
    private Viewport maximumViewport = new Viewport();
    private Viewport currentViewport = new Viewport();
    private boolean zoomEnabled = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartView(Context context) {
        super(context);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLineChartData(LineChartData data) {
        this.data = data == null ? new LineChartData() : data;
        maximumViewport = dataBounds(this.data);
        currentViewport = new Viewport(maximumViewport);
        invalidate();
    }

    public LineChartData getLineChartData() {
        return data;
    }

    public Viewport getMaximumViewport() {
        return maximumViewport;
    }

    public void setMaximumViewport(Viewport maximumViewport) {
        this.maximumViewport = new Viewport(maximumViewport);
        invalidate();
    }

    public void setCurrentViewport(Viewport currentViewport) {
        // The viewport is stored as given, so it may reach outside the maximum viewport;
        // hellocharts instead clamps a new current viewport to lie within the maximum one.
        this.currentViewport = new Viewport(currentViewport);
        invalidate();
    }

    /**
     * This view does not zoom by itself; the flag is only kept.
     */
    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    /**
     * The smallest viewport holding every point of every line; all zero without points.
     */
    private static Viewport dataBounds(LineChartData data) {
        Viewport bounds = new Viewport();
        boolean first = true;
        for (Line line : data.getLines()) {
            for (PointValue point : line.getValues()) {
                if (first || point.getX() < bounds.left) bounds.left = point.getX();
                if (first || point.getX() > bounds.right) bounds.right = point.getX();
                if (first || point.getY() > bounds.top) bounds.top = point.getY();
                if (first || point.getY() < bounds.bottom) bounds.bottom = point.getY();
                first = false;
            }
        }
        return bounds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        Viewport viewport = currentViewport;
        if (width <= 0 || height <= 0 || viewport.width() <= 0 || viewport.height() <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int saveCount = canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        for (Line line : data.getLines()) {
            List<PointValue> points = line.getValues();
            paint.setStrokeWidth(line.getStrokeWidth() * density);
            float lastX = 0;
            float lastY = 0;
            for (int i = 0; i < points.size(); i++) {
                float x = left + (points.get(i).getX() - viewport.left) / viewport.width() * width;
                float y = top + (viewport.top - points.get(i).getY()) / viewport.height() * height;
                paint.setColor(line.getPointColor(i));
                if (line.hasLines() && i > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                if (line.hasPoints() && line.getPointRadius() > 0) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, line.getPointRadius() * density, paint);
                }
                lastX = x;
                lastY = y;
            }
        }
        canvas.restoreToCount(saveCount);
    }
}
