/*
 * Draws a soft background of three radial-gradient layers whose vertical placement is randomized
 * once per view, and builds circular cover bitmaps for the centre of the visualization. onDraw
 * lazily creates a LayerDrawable of shader-backed ShapeDrawables and reuses it, only resizing it
 * to the view on each draw. createCoverBitmap decodes an image from a content URI, then layers a
 * blurred translucent disc, the cover scaled and clipped into a circle, and a white ring, all
 * sized from two dimension resources.
 */
package app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.almabper.radioLithuania.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * View drawing a background of randomly placed radial gradients.
 */
public class AudioVisualizationCoverView extends View {

    public AudioVisualizationCoverView(Context context) {
        super(context);
    }

    public AudioVisualizationCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioVisualizationCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AudioVisualizationCoverView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Created on first draw and kept, so the random layout stays fixed across redraws of this
     * view.
     */
    private Drawable visualizationDrawable;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visualizationDrawable == null) {
            // Drawn once; the first and third gradients use randomY and 1 - randomY so they sit at
            // mirrored heights.
            final float randomY = new Random().nextFloat();

            //Color.argb(ALPHA, R, G, B)
            final int[] colors = new int[]{
                    Color.argb(66, 177, 97, 111),
                    Color.argb(150, 177, 97, 111),
                    Color.argb(44, 255, 255, 255)
            };
            //{{x, y, radius}}
            //Remember specifying each blur color to different positions, so they don't overlap each other.
            final float[][] params = new float[][]{{0.15f, randomY, 0.25f}, {0.5f, 0.5f, 0.45f}, {0.8f, 1 - randomY, 0.1f}};

            ShapeDrawable[] drawables = new ShapeDrawable[params.length];
            for (int i = 0; i < drawables.length; i++) {
                final int color = colors[i];
                final float[] values = params[i];

                drawables[i] = new ShapeDrawable(new RectShape());
                // ShapeDrawable calls resize whenever its bounds change, so each gradient is
                // rebuilt in pixels for the current size; e.g. at 200x100 the middle layer is
                // centred at (100, 50) with radius 0.45 * 100 = 45.
                drawables[i].setShaderFactory(new ShapeDrawable.ShaderFactory() {

                    @Override
                    public Shader resize(int width, int height) {
                        // Fades from the colour to the same RGB at alpha 0, and CLAMP keeps
                        // everything past the radius fully transparent.
                        return new RadialGradient(
                                width * values[0], height * values[1], values[2] * Math.min(width, height),
                                color,
                                Color.argb(0, Color.red(color), Color.green(color), Color.blue(color)),
                                Shader.TileMode.CLAMP);
                    }

                });

            }

            visualizationDrawable = new LayerDrawable(drawables);
        }

        // Bounds are reapplied on every draw so a size change triggers the shader factories again.
        visualizationDrawable.setBounds(0, 0, getWidth(), getHeight());
        visualizationDrawable.draw(canvas);
    }

    /**
     * Creates a round cover bitmap from the image at the given URI.
     *
     * @return the cover bitmap, or {@code null} if the image can't be read or decoded.
     */
    public static Bitmap createCoverBitmap(Context context, Uri coverFilePath) {
        try {
            Bitmap cover;
            InputStream ins = null;
            // The finally block closes the stream even if decoding throws; an IOException from
            // close falls through to the outer catch.
            try {
                ins = context.getContentResolver().openInputStream(coverFilePath);
                cover = BitmapFactory.decodeStream(ins);
            } finally {
                if (ins != null)
                    ins.close();
            }

            // decodeStream gives null for data it cannot decode, so a bad image yields no cover.
            if (cover == null)
                return null;

            final float centerCircleRadius = context.getResources()
                    .getDimension(R.dimen.audio_visualization_view__center_circle__radius);
            final float centerCircleStroke = context.getResources()
                    .getDimension(R.dimen.audio_visualization_view__center_circle__stroke);

            // Rounded up so the whole circle fits, e.g. a radius of 40.3 gives an 81-pixel square.
            int bmpSize = (int) Math.ceil(centerCircleRadius * 2);
            Bitmap bmp = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(102, 255, 255, 255));
            paint.setMaskFilter(new BlurMaskFilter(centerCircleStroke, BlurMaskFilter.Blur.NORMAL));
            // The disc is inset by the stroke so its blur halo stays inside the bitmap.
            canvas.drawCircle(centerCircleRadius, centerCircleRadius, centerCircleRadius - centerCircleStroke, paint);

            Path clipPath = new Path();
            clipPath.addCircle(centerCircleRadius, centerCircleRadius, centerCircleRadius - centerCircleStroke, Path.Direction.CW);
            // The clip confines the cover to the disc and is undone by restore before the ring is
            // drawn.
            canvas.save();
            canvas.clipPath(clipPath);

            // Fits the longer side to bmpSize and centres the image, e.g. a 400x200 cover in a 100
            // bitmap gives scale 4, size 100x50 and rect (0, 25, 100, 75).
            final float scale = (float) Math.max(cover.getWidth(), cover.getHeight()) / bmpSize;
            final float newCoverWidth = cover.getWidth() / scale;
            final float newCoverHeight = cover.getHeight() / scale;

            paint.setMaskFilter(null);
            paint.setAlpha(240);
            canvas.drawBitmap(cover, null,
                    new RectF((bmpSize - newCoverWidth) / 2, (bmpSize - newCoverHeight) / 2,
                            (bmpSize + newCoverWidth) / 2,
                            (bmpSize + newCoverHeight) / 2), paint);
            // The decoded cover is only an intermediate and is released once drawn into bmp.
            cover.recycle();
            canvas.restore();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(centerCircleStroke);
            paint.setColor(Color.argb(240, 255, 255, 255));
            // The stroke is centred on the path, so with radius 40 and stroke 4 the ring spans 32
            // to 36, its outer edge meeting the clip circle.
            canvas.drawCircle(centerCircleRadius, centerCircleRadius, centerCircleRadius - centerCircleStroke * 1.5f, paint);
            return bmp;
        } catch (IOException e) {
            Log.e("RUY_CFAAA4A0", e.getMessage(), e);
            return null;
        }
    }


}
