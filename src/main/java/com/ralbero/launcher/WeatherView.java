/*
 * Draws the weather widget from a Weather.Data snapshot in one of two layouts, chosen at
 * construction. setData stores the snapshot and invalidates the view. onDraw then shows a
 * placeholder until data exists, or hands off to drawCompact or drawFull. Both layouts are built
 * from text, icon and hairline, which share one Paint and reset its state on every call, while bar
 * and r are reused for the temperature bars. Every offset and text size is multiplied by u.
 */
package com.ralbero.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Date;

/**
 * Draws the weather widget in a compact or a full layout. Before any data it
 * shows a quiet status line. All sizes are multiplied by the unit supplied by
 * the owner.
 */
final class WeatherView extends View {

    /** Size of the compact form. */
    static final float COMPACT_W = 214f;
    static final float COMPACT_H = 52f;

    /** Size of the full form. */
    static final float FULL_W = 380f;
    static final float FULL_H = 456f;

    final boolean full;
    final float u;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every rounded bar, so drawing allocates no rectangles.
     */
    private final RectF r = new RectF();
    private final Typeface regular;
    private final Typeface medium;
    private final Typeface semibold;

    Weather.Data data;

    WeatherView(Context context, boolean full, float u) {
        super(context);
        this.full = full;
        this.u = u;
        regular = Ui.font(context, "regular");
        medium = Ui.font(context, "medium");
        semibold = Ui.font(context, "semibold");
    }

    /**
     * Calls invalidate, so like any View update it must run on the UI thread; passing null brings
     * back the placeholder line.
     */
    void setData(Weather.Data freshData) {
        data = freshData;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Context context = getContext();
        if (data == null) {
            // Shown until data has been set.
            text(canvas, I18n.resourceString(context, R.string.text_getting_the_weather), getWidth() / 2f,
                    getHeight() / 2f + u * 5, 13f, medium, .7f, Paint.Align.CENTER);
            return;
        }

        if (full) {
            drawFull(canvas);
        } else {
            drawCompact(canvas);
        }
    }

    private void drawCompact(Canvas canvas) {
        Context context = getContext();
        Weather.Data data = this.data;
        float h = getHeight();
        float pad = u * 12;

        float iconSize = u * 30;
        icon(canvas, data.code, data.day, pad, (h - iconSize) / 2f, iconSize);

        float left = pad + iconSize + u * 6;
        // text returns the drawn width, which places the detail column right after the
        // temperature. At u = 1 with 12 px padding, a 30 px icon and a 40 px wide temperature, the
        // details start at 48 + 40 + 9 = 97 px.
        float temperatureWidth = text(canvas, data.temp + "°", left, h / 2f + u * 8, 22f, regular, 1f, Paint.Align.LEFT);

        float detailLeft = left + temperatureWidth + u * 9;
        text(canvas, Weather.describe(context, data.code, data.day), detailLeft, h / 2f - u * 2,
                11.5f, semibold, 1f, Paint.Align.LEFT);
        text(canvas, (data.place.isEmpty() ? "" : data.place + "  ")
                + I18n.resourceString(context, R.string.text_h) + data.max + "° " + I18n.resourceString(context, R.string.text_l) + data.min + "°",
                detailLeft, h / 2f + u * 12, 11.5f, medium, .7f, Paint.Align.LEFT);
    }

    private void drawFull(Canvas canvas) {
        Context context = getContext();
        Weather.Data data = this.data;
        float w = getWidth();
        float pad = u * 20;
        float right = w - pad;
        float cx = w / 2f;

        // Page title: the place name, or the default line when it is empty.
        String title = data.place.isEmpty() ? I18n.resourceString(context, R.string.text_my_location) : data.place;
        text(canvas, title, cx, pad + u * 14, 17f, semibold, 1f, Paint.Align.CENTER);

        text(canvas, data.temp + "°", cx + u * 5, pad + u * 66, 54f, regular, 1f, Paint.Align.CENTER);
        text(canvas, Weather.describe(context, data.code, data.day), cx, pad + u * 86, 14.5f, medium, .85f, Paint.Align.CENTER);
        text(canvas, I18n.resourceString(context, R.string.text_h) + data.max + "°  " + I18n.resourceString(context, R.string.text_l) + data.min + "°",
                cx, pad + u * 104, 13.5f, medium, .85f, Paint.Align.CENTER);

        float forecastY = pad + u * 126;
        text(canvas, I18n.resourceString(context, R.string.text_hourly_forecast), pad, forecastY, 11.5f, semibold, .55f, Paint.Align.LEFT);
        text(canvas, I18n.resourceString(context, R.string.text_humidity) + data.humidity + (I18n.isTr(context) ? "" : "%")
                + "  ·  " + I18n.resourceString(context, R.string.text_wind) + data.wind + " " + data.windUnit,
                right, forecastY, 11.5f, medium, .55f, Paint.Align.RIGHT);
        hairline(canvas, pad, right, forecastY + u * 8);

        // At most six hours are shown, in equal columns, and Math.max keeps the division defined
        // when the list is empty. At 380u width with 20u padding, each of six columns is 340u / 6
        // ≈ 56.7u wide, and column i is centred at pad + 56.7u × (i + 0.5).
        int hourCount = Math.min(6, data.hours.size());
        float hourWidth = (right - pad) / Math.max(1, hourCount);
        for (int i = 0; i < hourCount; i++) {
            Weather.Hour hour = data.hours.get(i);
            float hx = pad + hourWidth * (i + .5f);
            text(canvas, hour.label, hx, forecastY + u * 27, 12f, semibold,
                    i == 0 ? 1f : .8f, Paint.Align.CENTER);
            icon(canvas, hour.code, hour.day, hx - u * 13, forecastY + u * 34, u * 26);
            text(canvas, hour.temp + "°", hx, forecastY + u * 79, 14f, semibold, 1f, Paint.Align.CENTER);
        }

        float dailyY = forecastY + u * 102;
        text(canvas, I18n.resourceString(context, R.string.text_5_day_forecast), pad, dailyY, 11.5f, semibold, .55f, Paint.Align.LEFT);

        // The temperature range drawn across the week
        // shows the whole scale and each day's band against it.
        int weekLow = Integer.MAX_VALUE;
        int weekHigh = Integer.MIN_VALUE;
        for (Weather.Day day : data.days) {
            weekLow = Math.min(weekLow, day.min);
            weekHigh = Math.max(weekHigh, day.max);
        }
        // Adding the current temperature to the range keeps the first-row dot on the bar. With no
        // days the range collapses to the current temperature, and span becomes 1; that floor also
        // guards the divisions below when all values are equal.
        weekLow = Math.min(weekLow, data.temp);
        weekHigh = Math.max(weekHigh, data.temp);
        float span = Math.max(1, weekHigh - weekLow);

        float rowHeight = u * 32;
        float barLeft = pad + u * 150;
        float barRight = right - u * 40;
        // Temperatures are read as Fahrenheit whenever the wind unit contains "mp", which affects
        // only the bar colours.
        boolean fahrenheit = data.windUnit.contains("mp");
        int days = Math.min(5, data.days.size());
        for (int i = 0; i < days; i++) {
            Weather.Day day = data.days.get(i);
            float ry = dailyY + u * 8 + i * rowHeight;
            hairline(canvas, pad, right, ry);
            float mid = ry + rowHeight / 2f;

            text(canvas, day.label, pad, mid + u * 5, 15f, semibold, 1f, Paint.Align.LEFT);
            float iconX = pad + u * 64;
            // Days with a rain chance of 20 or more get a smaller 22u icon with the percentage
            // drawn under it in its own colour; other days get a 24u icon nudged left and down.
            if (day.rain >= 20) {
                icon(canvas, day.code, true, iconX, ry + u * 3, u * 22);
                text(canvas, day.rain + "%", iconX + u * 11, ry + rowHeight - u, 11.5f,
                        semibold, 1f, Paint.Align.CENTER, 0xFF64C8FF);
            } else {
                icon(canvas, day.code, true, iconX - u, ry + u * 5, u * 24);
            }
            text(canvas, day.min + "°", barLeft - u * 10, mid + u * 5, 15f, semibold, .55f, Paint.Align.RIGHT);
            text(canvas, day.max + "°", right, mid + u * 5, 15f, semibold, 1f, Paint.Align.RIGHT);

            float barHeight = u * 5;
            bar.setShader(null);
            // The full-width track is drawn at low alpha behind each day's coloured band.
            bar.setColor(0x33FFFFFF);
            r.set(barLeft, mid - barHeight / 2f, barRight, mid + barHeight / 2f);
            canvas.drawRoundRect(r, barHeight / 2f, barHeight / 2f, bar);

            float barWidth = barRight - barLeft;
            // Positions scale linearly from weekLow across the track. With weekLow 10, span 20 and
            // a 150u track starting at 170u, a day from 14 to 24 spans lowX = 200u to highX =
            // 275u.
            float highX = barLeft + barWidth * (day.max - weekLow) / span;
            float lowX = barLeft + barWidth * (day.min - weekLow) / span;
            // White resets the alpha left by the track colour; the paint's alpha still applies
            // when a shader is set, so 0x33 would otherwise dim the gradient.
            bar.setColor(Color.WHITE);
            // The gradient end stays at least 1 px right of its start, and the band below at least
            // barHeight wide, so a day whose min equals its max still shows a round pill with
            // distinct gradient points.
            bar.setShader(new LinearGradient(lowX, 0, Math.max(highX, lowX + 1), 0,
                    tempColor(day.min, fahrenheit), tempColor(day.max, fahrenheit), Shader.TileMode.CLAMP));
            r.set(lowX, mid - barHeight / 2f, Math.max(highX, lowX + barHeight), mid + barHeight / 2f);
            canvas.drawRoundRect(r, barHeight / 2f, barHeight / 2f, bar);

            // Only the first row marks the current temperature, as a white dot inside a dark ring,
            // placed on the same scale as the bars.
            if (i == 0) {
                float dotX = barLeft + barWidth * (data.temp - weekLow) / span;
                bar.setShader(null);
                bar.setColor(0xFF1C1C1E);
                canvas.drawCircle(dotX, mid, barHeight * .95f, bar);
                bar.setColor(Color.WHITE);
                canvas.drawCircle(dotX, mid, barHeight * .6f, bar);
            }
        }

        // The time format follows the device's 12 or 24 hour setting, and Date reads fetchedAt as
        // epoch milliseconds.
        java.text.DateFormat clock = DateFormat.getTimeFormat(getContext());
        text(canvas, Weather.sourceName(data.source) + "  ·  " + I18n.resourceString(context, R.string.text_updated)
                + clock.format(new Date(data.fetchedAt)), cx, getHeight() - u * 14, 11.5f, medium, .5f,
                Paint.Align.CENTER);
    }

    /** A stable colour per temperature (Celsius breakpoints), linearly blended. */
    static int tempColor(int temp, boolean fahrenheit) {
        // Fahrenheit is converted to Celsius first, so 77 becomes 25. Below -5 the first colour is
        // returned and above 35 the last. In between, the two neighbouring breakpoint colours are
        // blended: 25 lies halfway between 22 and 28 and gets an even mix of the fourth and fifth
        // colours.
        float celsius = fahrenheit ? (temp - 32) * 5f / 9f : temp;
        float[] breaks = {-5, 8, 16, 22, 28, 35};
        int[] colors = {0xFF5E9BFF, 0xFF56D6E4, 0xFF8FDB6A, 0xFFF7D74A, 0xFFFF9F2E, 0xFFFF5A3C};
        if (celsius <= breaks[0]) {
            return colors[0];
        }
        for (int i = 1; i < breaks.length; i++) {
            if (celsius <= breaks[i]) {
                float fraction = (celsius - breaks[i - 1]) / (breaks[i] - breaks[i - 1]);
                return mix(colors[i - 1], colors[i], fraction);
            }
        }
        return colors[colors.length - 1];
    }

    /** Blends the RGB channels of two colours; the result is always opaque. */
    private static int mix(int a, int b, float t) {
        // Each channel is interpolated on its own and truncated, so 0x40 and 0x80 at t = 0.5 give
        // 0x60. tempColor keeps t within 0 to 1, so every channel stays within 0 to 255 and fits
        // its 8 bits.
        int red = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int green = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int blue = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private void icon(Canvas canvas, int code, boolean day, float x, float y, float size) {
        // Rendered at the exact px size it will be drawn at, so the glyph stays
        // sharp at any density.
        canvas.drawBitmap(WeatherIcons.get(code, day, Math.round(size)), x, y, null);
    }

    private void hairline(Canvas canvas, float left, float right, float y) {
        paint.setShader(null);
        paint.setColor(0x33FFFFFF);
        paint.setStrokeWidth(Math.max(1f, u * .8f));
        canvas.drawLine(left, y, right, y, paint);
    }

    private float text(Canvas canvas, String string, float x, float y, float size,
                       Typeface typeface, float alpha, Paint.Align align) {
        return text(canvas, string, x, y, size, typeface, alpha, align, Color.WHITE);
    }

    private float text(Canvas canvas, String string, float x, float y, float size,
                       Typeface typeface, float alpha, Paint.Align align, int color) {
        paint.setTypeface(typeface);
        paint.setTextSize(size * u);
        paint.setTextAlign(align);
        paint.setColor(color);
        // Alpha is set after setColor because setColor replaces it, so any alpha in color is
        // overridden by the alpha argument.
        paint.setAlpha(Math.round(255 * alpha));
        canvas.drawText(string, x, y, paint);
        return paint.measureText(string);
    }
}
