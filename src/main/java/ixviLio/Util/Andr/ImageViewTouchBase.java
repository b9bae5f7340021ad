package ixviLio.Util.Andr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that is fitted to the view at scale 1, and zooms and pans from there.
 */
public class ImageViewTouchBase extends ImageView {

	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		suppMatrix.reset();
		fitBase();
		apply();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			fitBase();
			apply();
		}
	}

	private void fitBase() {
		baseMatrix.reset();
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0)
			return;
		float w = getDrawable().getIntrinsicWidth(), h = getDrawable().getIntrinsicHeight();
		float scale = Math.min(getWidth() / w, getHeight() / h);
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
	}

	private void apply() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		setImageMatrix(displayMatrix);
	}

	/** The zoom relative to the fitted image. */
	public float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public void zoomTo(float scale) {
		zoomToPoint(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/** Sets an absolute scale, keeping the point (x, y) of the view in place. */
	public void zoomToPoint(float scale, float x, float y) {
		float delta = scale / getScale();
		suppMatrix.postScale(delta, delta, x, y);
		center();
		apply();
	}

	public void postTranslateCenter(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
		center();
		apply();
	}

	/** Keeps the image over the view: centred where it is smaller, no gap at an edge where it is larger. */
	private void center() {
		if (getDrawable() == null)
			return;
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(suppMatrix);
		RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		m.mapRect(r);
		suppMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
	}

	private static float shift(float start, float end, int size) {
		float len = end - start;
		if (len < size)
			return (size - len) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
