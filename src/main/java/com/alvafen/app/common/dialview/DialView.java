/*
 * Draws a circular dial for a DialModel: background rings, tick markers, a text scale and a
 * highlighted wedge over the selected range, with touches passed to a gesture detector built over
 * a DialControl. The highlight comes from an offscreen bitmap of the dial drawn in highlight
 * colours, which is wrapped in a BitmapShader. The selected wedge and its end points are painted
 * with that shader, so only that sector shows the highlight colours. The shader is cached and is
 * cleared in onMeasure so it gets rebuilt at the new size. DialAnimation blends the wedge angles
 * between the previous and current selection through fields that drawHighlight reads while animate
 * is true.
 */
package com.alvafen.app.common.dialview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.view.GestureDetectorCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.alvafen.R;
import com.alvafen.app.device.schedule.ScheduleDialModel;

public class DialView extends View {

    /**
     * Arc parameters in degrees: Old describes the previous selection, New the current one, and
     * the unsuffixed pair holds the blended values that drawHighlight uses during an animation.
     */
    private float mStartDegreesNew;
    private float mStartDegreesOld;
    private float mSweepDegreesNew;
    private float mSweepDegreesOld;
    private float mStartDegrees;
    private float mSweepDegrees;

    /**
     * Converts both selections into drawArc parameters the same way drawHighlight does. The arc
     * starts at the end angle and sweeps back to the start angle, so the sweep is negative.
     */
    public class DialAnimation extends Animation {

        long duration = 750;

        public DialAnimation() {

            // makeDialAnimation assigns these from int arguments before it constructs the
            // animation, so they are set here.
            double oldStartAngle = measure.angleFor(lastSelectedFrom);
            double oldEndAngle = measure.angleFor(lastSelectedTo);
            // Adding 2π keeps a range that wraps past angle zero continuous. Example: a start of
            // 5.5 rad and an end of 0.5 rad make the end 6.783 rad, giving a start of about 388.6°
            // and a sweep of about -73.5°.
            if (oldEndAngle < oldStartAngle)
                oldEndAngle += 2 * Math.PI;

            mStartDegreesOld = (float) Math.toDegrees(oldEndAngle);
            mSweepDegreesOld = (float) Math.toDegrees(oldStartAngle - oldEndAngle);

            double newStartAngle = measure.angleFor(model.selectedFrom);
            double newEndAngle = measure.angleFor(model.selectedTo);
            if (newEndAngle < newStartAngle)
                newEndAngle += 2 * Math.PI;

            mStartDegreesNew = (float) Math.toDegrees(newEndAngle);
            mSweepDegreesNew = (float) Math.toDegrees(newStartAngle - newEndAngle);

            // Switches drawHighlight from the live selection angles to the blended fields until
            // onAnimationEnd clears the flag.
            animate = true;

            setDuration(duration);
            setInterpolator(new FastOutSlowInInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // Blends linearly, giving the old values at time 0 and the new ones at time 1.
            // Example: with an old start of 300° and a new start of 360°, a time of 0.5 gives
            // 330°. Start and sweep are blended separately, so the wedge can pass through
            // in-between shapes.
            mStartDegrees = (mStartDegreesNew * interpolatedTime) + (mStartDegreesOld * (1 - interpolatedTime));
            mSweepDegrees = (mSweepDegreesNew * interpolatedTime) + (mSweepDegreesOld * (1 - interpolatedTime));

            invalidate();
        }
    }

    /**
     * Runs when the view's animation finishes. Clearing the flag and redrawing returns the wedge
     * to the angles of the live selection.
     */
    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        animate = false;
        invalidate();
    }

    /**
     * The parameters come in the order (to, from). The return value is the animation that was just
     * started on this view.
     */
    public Animation makeDialAnimation(int lastSelectedTo, int lastSelectedFrom) {
        this.lastSelectedTo = lastSelectedTo;
        this.lastSelectedFrom = lastSelectedFrom;
        startAnimation(new DialAnimation());
        return getAnimation();
    }

    /**
     * Stroke widths are set as fractions of the dial radius: radius/2.75 for the outer ring and
     * radius/30 for the inner ring. drawBackground and the shader bitmap both use these, so the
     * highlighted rings line up with the grey ones.
     */
    private float backgroundCircleRadiusDivisor = 2.75f;
    private int innerCircleRadiusDivisor = 30;

    /**
     * Covers the whole view. With useCenter set, drawArc fills a pie wedge from the centre, and
     * this reveals the shader bitmap inside that sector.
     */
    private RectF highlightSweepOval;

    private Paint backgroundPaint;
    private Paint innerPaint;
    private Paint scalePaintLight;
    private Paint scalePaintDark;
    private Paint scaleHiglightPaint;
    private Paint highlightPaint;
    private Paint pointPaint;
    private Paint highlightInnerPaint;
    private Paint fillPaint;
    private Paint pointFillPaint;
    /**
     * A null shader marks the highlight bitmap as stale. initializeShaderPaint rebuilds it on the
     * next highlight draw.
     */
    private Paint highlightShaderPaint;
    private Paint linePaint;

    private Typeface normalTypeface;
    private Typeface boldTypeface;

    private DialMeasure measure;
    private float offset;

    private GestureDetectorCompat detector;

    private DialModel<?> model;

    private boolean animate = false;

    // Previous selection, the starting point of the dial animation
    private Integer lastSelectedTo;
    private Integer lastSelectedFrom;

    public DialView(Context context) {
        super(context);
        init();
    }

    /**
     * init runs before the attribute is read, and the TypedArray is recycled even if init throws.
     */
    public DialView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DialView);
        try {
            init();
            offset = a.getFloat(R.styleable.DialView_offset, 0f);
        } finally {
            a.recycle();
        }
    }

    private void init() {
        normalTypeface = Typeface.DEFAULT;
        boldTypeface = Typeface.DEFAULT_BOLD;

        // The layout preview has no caller to supply a model, so a ScheduleDialModel is configured
        // here to give measure and model values.
        if (isInEditMode()) {
            final DialModel<?> model = new ScheduleDialModel();
            configure(model);
        }

        scalePaintLight = new Paint();
        scalePaintLight.setColor(getResources().getColor(android.R.color.black));
        scalePaintLight.setStyle(Paint.Style.FILL_AND_STROKE);
        scalePaintLight.setTextAlign(Paint.Align.CENTER);
        scalePaintLight.setTypeface(normalTypeface);
        scalePaintLight.setAntiAlias(true);

        // The copy constructor carries over the style, centre alignment and typeface, so only the
        // colour is changed here.
        scalePaintDark = new Paint(scalePaintLight);
        scalePaintDark.setColor(getResources().getColor(android.R.color.black));
        scalePaintDark.setAntiAlias(true);

        scaleHiglightPaint = new Paint(scalePaintLight);
        scaleHiglightPaint.setColor(getResources().getColor(R.color.main));
        scaleHiglightPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(getResources().getColor(R.color.greyBackground));
        backgroundPaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(getResources().getColor(R.color.neutral_light));

        pointPaint = new Paint(highlightPaint);

        highlightInnerPaint = new Paint(highlightPaint);
        highlightInnerPaint.setColor(getResources().getColor(R.color.main));
        highlightInnerPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(getResources().getColor(R.color.main));

        pointFillPaint = new Paint(fillPaint);
        pointFillPaint.setAntiAlias(true);

        innerPaint = new Paint();
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setColor(getResources().getColor(R.color.grey_3));
        innerPaint.setAntiAlias(true);

        highlightSweepOval = new RectF();

        highlightShaderPaint = new Paint();
        highlightShaderPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(5f);
        linePaint.setColor(getResources().getColor(R.color.black_30_opacity));
        linePaint.setAntiAlias(true);
    }

    /**
     * Outside edit mode, this must be called before the view is measured, drawn or touched,
     * because measure, model and detector are set only here. DialControl gets the same measure and
     * model, so touch positions map onto the drawn layout.
     */
    public void configure(DialModel<?> model) {
        this.model = model;
        model.setView(this);
        offset = 12f;
        measure = new DialMeasure(12f, model.getItemsCount(), model.getMainItemsCount());
        detector = new GestureDetectorCompat(getContext(), new DialControl(measure, model));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        if (isInEditMode()) {
            width = height = 980;
        } else {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            width = chooseDimension(widthMode, widthSize);
            height = chooseDimension(heightMode, heightSize);

            if (heightMode != MeasureSpec.UNSPECIFIED) {
                width = Math.min(width, height);
            }
            height = width;
        }

        scalePaintLight.setTextSize(0.06f * width);
        scalePaintDark.setTextSize(0.06f * width);
        scaleHiglightPaint.setTextSize(0.06f * width);
        pointPaint.setStrokeWidth(0.005f * width);

        measure.update(width, height);
        highlightPaint.setStrokeWidth((float) (measure.getRadius() / backgroundCircleRadiusDivisor));
        highlightInnerPaint.setStrokeWidth((float) (measure.getRadius()) / innerCircleRadiusDivisor);
        highlightSweepOval.set(0, 0, width, height);
        // The cached bitmap matches getWidth and getHeight, so it is dropped here and rebuilt at
        // the new size.
        highlightShaderPaint.setShader(null);
        setMeasuredDimension(width, height);
    }

    private int getPreferredSize() {
        return 640;
    }

    private int chooseDimension(int mode, int size) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            return getPreferredSize();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        drawBackground(canvas);
        drawScale(canvas, scalePaintLight, scalePaintDark);
        drawSelection(canvas);
        canvas.restore();
    }

    /**
     * Called only when selectedTo is set, and it also unboxes selectedFrom, so both ends must be
     * present. The steps run in order: make sure the shader exists, draw the end points and the
     * wedge through it, then draw the sun icons on top.
     */
    private void drawHighlight(Canvas canvas) {
        double startAngle = measure.angleFor(model.selectedFrom);
        double endAngle = measure.angleFor(model.selectedTo);
        if (endAngle < startAngle)
            endAngle += 2 * Math.PI;

        initializeShaderPaint(model.selectedFrom, model.selectedTo);

        drawScale(canvas, scalePaintLight, scalePaintDark);
        drawShaderPoint(canvas, model.selectedFrom, true);
        drawShaderPoint(canvas, model.selectedTo, false);
        if (!animate) {
            canvas.drawArc(highlightSweepOval, (float) Math.toDegrees(endAngle), (float) Math.toDegrees(startAngle - endAngle), true, highlightShaderPaint);
        } else {
            canvas.drawArc(highlightSweepOval, mStartDegrees, mSweepDegrees, true, highlightShaderPaint);
        }
        drawSunrise(canvas);
        drawSunset(canvas);
    }

    /**
     * The value named diameter is used as a radius, so the icon box is 2×radius/7 wide. A filled
     * disc in the light scale paint sits behind the bitmap. The bitmap is decoded again on every
     * call.
     */
    private void drawIcon(Canvas canvas, int resource, int index) {
        PointF center = measure.pointForIndex(index);
        float diameter = (float) (measure.getRadius() / 7.0);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), resource);
        RectF rectF = new RectF(center.x - diameter, center.y - diameter, center.x + diameter, center.y + diameter);
        canvas.drawCircle(center.x, center.y, diameter, scalePaintLight);
        canvas.drawBitmap(icon, null, rectF, null);
    }

    /**
     * Renders a full-size copy of the rings, end markers, tick markers and scale in highlight
     * colours. The bitmap has the view's size and is drawn from the origin, so shader pixels line
     * up 1:1 with the view. Because it is rebuilt only while the shader is null, the end-point
     * circles reflect the indices at the time it was built.
     */
    private void initializeShaderPaint(int start, int end) {
        if (highlightShaderPaint.getShader() == null) {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float radius = (float) measure.getRadius();
            PointF center = measure.getCenter();
            canvas.drawCircle(center.x, center.y, radius, highlightPaint);
            canvas.drawCircle(center.x, center.y, radius / 1.25f, highlightInnerPaint);
            PointF pOn = measure.pointForIndex(start);
            canvas.drawCircle(pOn.x, pOn.y, (float) (measure.getRadius()) / 2048, highlightPaint);
            PointF pOff = measure.pointForIndex(end);
            canvas.drawCircle(pOff.x, pOff.y, (float) (measure.getRadius()) / 2048, highlightPaint);
            drawMarkers(canvas, true);
            drawScale(canvas, scaleHiglightPaint, scaleHiglightPaint);
            Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            highlightShaderPaint.setShader(shader);
        }
    }

    /**
     * With both ends set, the highlighted wedge is drawn. With only a start, an outline point is
     * drawn. With no start, nothing is drawn.
     */
    private void drawSelection(Canvas canvas) {
        if (model.selectedTo != null) {
            drawHighlight(canvas);
        } else if (model.selectedFrom != null) {
            drawPoint(canvas, model.selectedFrom, false);
        }
    }

    /**
     * Points appear only on indices divisible by 4. An end index one past such an index is stepped
     * back to it. Example: an end of 9 draws at 8, an end of 10 draws nothing, and a start of 9
     * draws nothing.
     */
    private void drawShaderPoint(Canvas canvas, int index, boolean top) {
        boolean draw = ((index % 4) == 0);
        if (!top && ((index % 4) == 1)) {
            index--;
            draw = true;
        }
        if (draw) {
            PointF p = measure.pointForIndex(index);
            float radius = (float) (measure.getRadius()) / 8;
            canvas.drawCircle(p.x, p.y, radius, highlightShaderPaint);
        }
    }

    private void drawBackground(Canvas canvas) {
        float radius = (float) measure.getRadius();
        PointF center = measure.getCenter();
        innerPaint.setStrokeWidth(radius / innerCircleRadiusDivisor);
        canvas.drawCircle(center.x, center.y, radius / 1.25f, innerPaint);
        backgroundPaint.setStrokeWidth(radius / backgroundCircleRadiusDivisor);
        canvas.drawCircle(center.x, center.y, radius, backgroundPaint);
        drawMarkers(canvas, false);
    }

    /**
     * The same routine draws grey markers for the background and main-coloured markers for the
     * shader bitmap. Only linePaint's colour changes.
     */
    private void drawMarkers(Canvas canvas, boolean isSelected) {
        if (isSelected) {
            linePaint.setColor(getResources().getColor(R.color.main));
        } else {
            linePaint.setColor(getResources().getColor(R.color.black_30_opacity));
        }
        int markerLine1 = (int) getResources().getDimension(R.dimen.schedule_dial_markers_hour);
        int markerLine2 = (int) getResources().getDimension(R.dimen.schedule_dial_markers_half_hour);
        float gap = getResources().getDimension(R.dimen.schedule_dial_markers_gap);
        // Turns the gap into a negative offset from the centre, so each marker sits near the rim.
        // Example: a width of 1000 and a gap of 40 give -460.
        gap = gap - getWidth() / 2;

        canvas.save();
        // Width is used for both axes, which relies on onMeasure making the view square.
        canvas.translate(getWidth() / 2, getWidth() / 2);

        // Alternating half-hour and hour markers around the dial
        for (int a = 0, d = 0; a <= 360; a = a + 7, d++) {
            // The loop runs 52 times (a = 0 to 357), and 52 steps of 7.5° cover 390°, so the first
            // four positions are drawn again. Parity keeps the same marker kind on each repeat,
            // because the 48 steps in a full turn are an even number.
            canvas.rotate(7.5f);
            canvas.save();
            canvas.translate(0, gap);

            if (d % 2 == 0) {
                canvas.drawLine(0, 0, 0, markerLine2, linePaint);
            } else {
                canvas.drawLine(0, 0, 0, markerLine1, linePaint);
            }

            canvas.restore();
        }

        canvas.restore();
    }

    /**
     * Draws one label per main item at its dial position. When building the shader, both paints
     * are the highlight paint, so every label takes the highlight colour.
     */
    private void drawScale(Canvas canvas, Paint paintLight, Paint paintDark) {
        canvas.save();
        float width = getWidth();

        for (int i = 0; i < model.getMainItemsCount(); i++) {
            // Text sizes are reset each pass because a special item enlarges them for its own
            // label.
            scalePaintLight.setTextSize(0.06f * width);
            scalePaintDark.setTextSize(0.06f * width);
            scaleHiglightPaint.setTextSize(0.06f * width);

            scalePaintLight.setTextScaleX(0.9f);
            scalePaintDark.setTextScaleX(0.9f);
            scaleHiglightPaint.setTextScaleX(0.9f);

            int itemIndex = model.mainIndex(i);
            PointF textCenter = measure.pointForIndex(itemIndex);
            // The ascent is negative, so half of it shifts the baseline down by about half the
            // text height, which centres the label on the point. A special item scales this shift
            // by 1.2 to match its larger text.
            float yOff = -(scalePaintLight.ascent() / 2) - 5;
            paintDark.setTypeface(normalTypeface);
            paintLight.setTypeface(normalTypeface);
            String s = model.displayItemAt(itemIndex);
            if (model.isSpecialItem(s)) {
                paintDark.setTypeface(boldTypeface);
                paintLight.setTypeface(boldTypeface);
                scalePaintLight.setTextSize(0.08f * width);
                scalePaintDark.setTextSize(0.08f * width);
                scaleHiglightPaint.setTextSize(0.08f * width);
                yOff *= 1.2f;
            }


            // Items inside the model's range use the dark paint, and all others use the light
            // paint.
            if (model.indexIsInRange(itemIndex)) {
                canvas.drawText(s, textCenter.x, textCenter.y + yOff, paintDark);
            } else {
                canvas.drawText(s, textCenter.x, textCenter.y + yOff, paintLight);
            }
        }
    }

    /**
     * Uses the same radius/8 size as the shader points. The flag chooses between the filled paint
     * and the outline paint.
     */
    private void drawPoint(Canvas canvas, int index, boolean isBlaced) {
        PointF point = measure.pointForIndex(index);
        float radius = (float) measure.getRadius() / 8;
        if (isBlaced) {
            canvas.drawCircle(point.x, point.y, radius, pointFillPaint);
        } else {
            canvas.drawCircle(point.x, point.y, radius, pointPaint);
        }
    }

    /**
     * Icons are drawn only when the model flags them, at the index the model gives.
     */
    private void drawSunrise(Canvas canvas) {
        if (model.isSunrise()) {
            drawIcon(canvas, R.drawable.sunrise, model.getSunriseToIndex());
        }
    }

    private void drawSunset(Canvas canvas) {
        if (model.isSunset()) {
            drawIcon(canvas, R.drawable.sunset, model.getSunsetIndex());
        }
    }

    /**
     * Returns the detector's result, so whether the event is consumed depends on DialControl.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
