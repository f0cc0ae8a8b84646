/*
 * Provides the drawing pieces for an angular look with cut corners: a dp-to-pixel helper, a path
 * builder that cuts every corner of a rectangle at 45 degrees, a stateful background, a
 * full-screen backdrop and a segmented progress bar. ChamferDrawable rebuilds its outline with
 * makeChamferPath on each draw. It swaps between two colour pairs when the view reports pressed,
 * focused or selected. BackdropDrawable paints a vertical gradient, then two nested cut-corner
 * frames, square markers and short slanted links, all computed from its bounds and the display
 * density. SegmentedBarView holds progress in permille and, in indeterminate mode, redraws itself
 * on a timer to move a lit window.
 */
package com.quavotra.deusex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

final class DeusExTheme {
    private DeusExTheme() {}

    /**
     * Converts density-independent pixels to whole pixels with the resources' display metrics,
     * rounding to nearest; for example 8 dp at density 2.0 gives 16.
     */
    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    /**
     * Builds a closed octagon inside b by cutting d pixels off each corner along both edges, going
     * clockwise from the end of the top-left cut. For a 100x40 rect at the origin with d = 8, the
     * top edge runs from x 8 to x 92. d is used as given, so values above half the shorter side
     * make the edges cross.
     */
    static Path makeChamferPath(Rect b, float d) {
        float l = b.left;
        float t = b.top;
        float r = b.right;
        float bot = b.bottom;
        Path p = new Path();
        p.moveTo(l + d, t);
        p.lineTo(r - d, t);
        p.lineTo(r, t + d);
        p.lineTo(r, bot - d);
        p.lineTo(r - d, bot);
        p.lineTo(l + d, bot);
        p.lineTo(l, bot - d);
        p.lineTo(l, t + d);
        p.close();
        return p;
    }

    /**
     * Background that fills and outlines a cut-corner shape, using one fill and stroke colour pair
     * when idle and another when active.
     */
    static final class ChamferDrawable extends Drawable {
        private final int normalFill;
        private final int focusedFill;
        private final int normalStroke;
        private final int focusedStroke;
        private final float chamferPx;
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * True while the last state set held pressed, focused or selected; draw picks the colour
         * pair from it.
         */
        private boolean active = false;

        ChamferDrawable(int normalFill, int focusedFill, int normalStroke,
                        int focusedStroke, float strokeWidth, float chamferPx) {
            this.normalFill = normalFill;
            this.focusedFill = focusedFill;
            this.normalStroke = normalStroke;
            this.focusedStroke = focusedStroke;
            this.chamferPx = chamferPx;
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
        }

        @Override
        protected boolean onStateChange(int[] states) {
            // Any one of the three states is enough to switch to the active colours.
            boolean on = false;
            for (int s : states) {
                if (s == android.R.attr.state_pressed
                        || s == android.R.attr.state_focused
                        || s == android.R.attr.state_selected) {
                    on = true;
                    break;
                }
            }
            // Only a change of the active flag causes a redraw; returning true tells the framework
            // that the appearance changed.
            if (on != active) {
                active = on;
                invalidateSelf();
                return true;
            }
            return false;
        }

        @Override
        public void draw(Canvas canvas) {
            // Works on a copy so the inset below does not alter the drawable's own bounds.
            Rect b = new Rect(getBounds());
            // A stroke is centred on the path, so the shape is pulled in by half the stroke width,
            // at least 1 px, to keep the outline from being clipped at the edges; a 3 px stroke
            // gives round(1.5) = 2.
            int inset = Math.max(1, Math.round(strokePaint.getStrokeWidth() * 0.5f));
            b.inset(inset, inset);
            Path p = makeChamferPath(b, chamferPx);
            fillPaint.setColor(active ? focusedFill : normalFill);
            strokePaint.setColor(active ? focusedStroke : normalStroke);
            // Fill first, then stroke, so the outline stays on top of the fill.
            canvas.drawPath(p, fillPaint);
            canvas.drawPath(p, strokePaint);
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter cf) {}

        /**
         * Reported as translucent because the cut corners leave parts of the bounds uncovered.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Must return true, or views do not pass their state changes on and onStateChange never
         * runs.
         */
        @Override
        public boolean isStateful() {
            return true;
        }
    }

    /**
     * Opaque backdrop whose geometry is recomputed from the current bounds on every draw, so it
     * follows the size of the view.
     */
    static final class BackdropDrawable extends Drawable {
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tracePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Display density, used to turn the dp constants in draw into pixels.
         */
        private final float dpScale;

        BackdropDrawable(Context ctx) {
            this.dpScale = ctx.getResources().getDisplayMetrics().density;
            tracePaint.setStyle(Paint.Style.STROKE);
            // The stroke stays at least 1 px even on low-density screens.
            tracePaint.setStrokeWidth(Math.max(1f, 1.1f * dpScale));
            tracePaint.setColor(Color.parseColor("#2A2F37"));
            nodePaint.setStyle(Paint.Style.FILL);
            nodePaint.setColor(Color.parseColor("#3E4550"));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width();
            float h = b.height();

            // The gradient runs from y 0 to the bounds height, and the frames below also use
            // 0-based coordinates, so everything lines up for bounds whose top-left is at the
            // origin. A new shader is made on each draw, so a resize gets a matching gradient.
            bgPaint.setShader(new LinearGradient(0, 0, 0, h,
                    new int[]{
                        Color.parseColor("#0A0C0F"),
                        Color.parseColor("#111419"),
                        Color.parseColor("#080A0D"),
                    },
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(b, bgPaint);

            // Two nested chamfered frames
            float inset1 = 18f * dpScale;
            // The inner frame sits 10 dp inside the outer one and has a smaller cut; at density 2
            // the outer inset is 36 px and its cut is 56 px.
            float inset2 = 28f * dpScale;
            float chamfer1 = 28f * dpScale;
            float chamfer2 = 22f * dpScale;

            // Same octagon as makeChamferPath, written in floats with the inset applied on every
            // side.
            Path p1 = new Path();
            p1.moveTo(inset1 + chamfer1, inset1);
            p1.lineTo(w - inset1 - chamfer1, inset1);
            p1.lineTo(w - inset1, inset1 + chamfer1);
            p1.lineTo(w - inset1, h - inset1 - chamfer1);
            p1.lineTo(w - inset1 - chamfer1, h - inset1);
            p1.lineTo(inset1 + chamfer1, h - inset1);
            p1.lineTo(inset1, h - inset1 - chamfer1);
            p1.lineTo(inset1, inset1 + chamfer1);
            p1.close();
            canvas.drawPath(p1, tracePaint);

            Path p2 = new Path();
            p2.moveTo(inset2 + chamfer2, inset2);
            p2.lineTo(w - inset2 - chamfer2, inset2);
            p2.lineTo(w - inset2, inset2 + chamfer2);
            p2.lineTo(w - inset2, h - inset2 - chamfer2);
            p2.lineTo(w - inset2 - chamfer2, h - inset2);
            p2.lineTo(inset2 + chamfer2, h - inset2);
            p2.lineTo(inset2, h - inset2 - chamfer2);
            p2.lineTo(inset2, inset2 + chamfer2);
            p2.close();
            canvas.drawPath(p2, tracePaint);

            // Corner nodes
            float node = 2.2f * dpScale;
            // xs and ys are paired by index and must stay the same length. The six markers sit at
            // both ends of the top edge of each frame, and at the points where the outer frame's
            // sides meet its bottom cuts.
            float[] xs = {inset1 + chamfer1, w - inset1 - chamfer1, inset2 + chamfer2,
                          w - inset2 - chamfer2, inset1, w - inset1};
            float[] ys = {inset1, inset1, inset2, inset2,
                          h - inset1 - chamfer1, h - inset1 - chamfer1};
            for (int i = 0; i < xs.length; i++) {
                // Each marker is a square 2 * node wide, centred on its point.
                canvas.drawRect(xs[i] - node, ys[i] - node, xs[i] + node, ys[i] + node, nodePaint);
            }

            // Diagonal traces
            float dx = 10f * dpScale;
            // Short links from the outer frame edge to the inner one at a quarter and at three
            // quarters of the width, each leaning dx toward the centre, mirrored at the bottom.
            canvas.drawLine(w * 0.25f, inset1, w * 0.25f + dx, inset2, tracePaint);
            canvas.drawLine(w * 0.75f, inset1, w * 0.75f - dx, inset2, tracePaint);
            canvas.drawLine(w * 0.25f, h - inset1, w * 0.25f + dx, h - inset2, tracePaint);
            canvas.drawLine(w * 0.75f, h - inset1, w * 0.75f - dx, h - inset2, tracePaint);
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter cf) {}

        /**
         * Opaque because the gradient covers the whole bounds.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    static final class SegmentedBarView extends View {
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint segOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint segOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dpScale;
        /**
         * Progress in permille, kept within 0..1000 by setProgressPermille.
         */
        private int progress = 0;
        private boolean indeterminate = false;
        /**
         * Position of the moving window in indeterminate mode, a fraction in [0, 1) that advances
         * on each draw.
         */
        private float animPhase = 0f;

        SegmentedBarView(Context ctx) {
            super(ctx);
            this.dpScale = ctx.getResources().getDisplayMetrics().density;
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(Color.parseColor("#111418"));
            segOffPaint.setStyle(Paint.Style.FILL);
            segOffPaint.setColor(Color.parseColor("#2A2F37"));
            segOnPaint.setStyle(Paint.Style.FILL);
            segOnPaint.setColor(Color.parseColor("#B8C0C8"));
        }

        /**
         * Leaves indeterminate mode and clamps the value; 1500 becomes 1000 and -5 becomes 0.
         */
        void setProgressPermille(int p) {
            indeterminate = false;
            progress = Math.max(0, Math.min(1000, p));
            invalidate();
        }

        /**
         * Turning the mode on schedules a draw on the next animation frame, and onDraw keeps
         * rescheduling; turning it off redraws once.
         */
        void setIndeterminateMode(boolean on) {
            indeterminate = on;
            if (on) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            canvas.drawRect(0, 0, w, h, bgPaint);

            float pad = 2f * dpScale;
            int segs = 36;
            // 36 segments with a pad gap between them and at both ends, 37 gaps in all; at w = 400
            // and density 2, segW = (400 - 148) / 36 = 7.
            float segW = (w - pad * (segs + 1)) / segs;
            // When segments would be too narrow, only the background is painted, and in
            // indeterminate mode no further redraw is scheduled from here.
            if (segW <= 1f) return;

            // Number of lit segments, rounded; 500 permille lights 18.
            int lit = Math.round(progress / 1000f * segs);
            int anim = -1;
            if (indeterminate) {
                // The phase moves 0.03 per frame, so one sweep takes about 34 frames; anim can
                // reach segs, which the modulo below wraps.
                animPhase = (animPhase + 0.03f) % 1f;
                anim = Math.round(animPhase * segs);
            }

            for (int i = 0; i < segs; i++) {
                float x0 = pad + i * (segW + pad);
                // In indeterminate mode, a window of 6 consecutive segments starting at anim is
                // lit and wraps past the end; adding segs keeps the dividend non-negative. With
                // anim = 34, segments 34, 35 and 0 to 3 are lit.
                boolean show = indeterminate
                        ? (((i - anim) + segs) % segs) < 6
                        : i < lit;
                // Each segment is inset 1.5 dp from the top and bottom.
                canvas.drawRect(x0, 1.5f * dpScale, x0 + segW, h - 1.5f * dpScale, show ? segOnPaint : segOffPaint);
            }
            if (indeterminate) {
                // Schedules the next frame about 33 ms later, roughly 30 frames per second, so the
                // window keeps moving while the mode stays on.
                postInvalidateDelayed(33);
            }
        }
    }
}
