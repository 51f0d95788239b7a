// Stand-in for the unserved hellocharts library (a modified fork), written from the app's calls
// only: a plain view that keeps the data set on it and draws it simply.
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;

/**
 * Draws the slices of its PieChartData clockwise from the top, each sized by its share of the
 * values' sum, as a ring when the data has a centre circle, with each slice's label in it when
 * the data has labels.
 */
public class PieChartView extends View {

    /**
     * The centre circle's radius as a share of the pie's.
     */
    private static final float CENTER_CIRCLE_SCALE = 0.6f;

    private PieChartData data = new PieChartData(null);
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChartView(Context context) {
        super(context);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPieChartData(PieChartData data) {
        this.data = data == null ? new PieChartData(null) : data;
        invalidate();
    }

    public PieChartData getPieChartData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<SliceValue> values = data.getValues();
        float sum = 0;
        for (SliceValue slice : values) {
            sum += Math.max(slice.getValue(), 0);
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (sum <= 0 || width <= 0 || height <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        float outer = Math.min(width, height) / 2f;
        float inner = data.hasCenterCircle() ? outer * CENTER_CIRCLE_SCALE : 0;
        // A ring is drawn as a thick stroke along the middle of the ring, a full pie as filled
        // wedges.
        if (inner > 0) {
            float middle = (outer + inner) / 2f;
            oval.set(centerX - middle, centerY - middle, centerX + middle, centerY + middle);
            slicePaint.setStyle(Paint.Style.STROKE);
            slicePaint.setStrokeWidth(outer - inner);
        } else {
            oval.set(centerX - outer, centerY - outer, centerX + outer, centerY + outer);
            slicePaint.setStyle(Paint.Style.FILL);
        }
        // The spacing, in dp along the outer edge, is taken off both ends of each slice.
        float gap = (float) Math.toDegrees(data.getSlicesSpacing() * density / outer) / 2f;
        boolean labels = data.hasLabels() && !data.hasLabelsOnlyForSelected();
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        float labelRadius = inner > 0 ? (outer + inner) / 2f : outer * 0.6f;
        float start = -90;
        for (SliceValue slice : values) {
            float sweep = Math.max(slice.getValue(), 0) / sum * 360f;
            if (sweep <= 0) {
                continue;
            }
            float slicesGap = values.size() > 1 ? Math.min(gap, sweep / 4f) : 0;
            slicePaint.setColor(slice.getColor());
            canvas.drawArc(oval, start + slicesGap, sweep - 2 * slicesGap, inner <= 0, slicePaint);
            if (labels) {
                double angle = Math.toRadians(start + sweep / 2f);
                float x = centerX + (float) (labelRadius * Math.cos(angle));
                float y = centerY + (float) (labelRadius * Math.sin(angle))
                        - (labelPaint.ascent() + labelPaint.descent()) / 2f;
                canvas.drawText(String.valueOf(slice.getLabelAsChars()), x, y, labelPaint);
            }
            start += sweep;
        }
    }
}
