package opg360.de.kickquiz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture always fills it: it starts centred and cropped (as CENTER_CROP), is
 * zoomed in by pinching, up to setMaxZoom times, and moved by dragging, never so far that an edge
 * shows. getZoomedImage() returns the part of the picture shown.
 */
public class TouchImageViewCenterCrop extends ImageView {

	Matrix matrix = new Matrix();
	// the zoom on top of the centre-cropped picture
	float zoom = 1f;
	float maxZoom = 3f;
	float lastX, lastY;
	ScaleGestureDetector scaleDetector;

	public TouchImageViewCenterCrop(Context context) {
		this(context, null);
	}

	public TouchImageViewCenterCrop(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor())) / zoom;
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepFilled();
				return true;
			}
		});
	}

	// The view places the picture with its own matrix, always starting centre-cropped.
	@Override
	public void setScaleType(ScaleType scaleType) {
		super.setScaleType(ScaleType.MATRIX);
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		centerCrop();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerCrop();
	}

	// Scales the picture to just fill the view and centres it.
	private void centerCrop() {
		Drawable drawable = getDrawable();
		zoom = 1f;
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float scale = Math.max((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2f, (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
		setImageMatrix(matrix);
	}

	// Moves the picture back where one of its edges would come inside the view.
	private void keepFilled() {
		Drawable drawable = getDrawable();
		float[] values = new float[9];
		matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		float x = values[Matrix.MTRANS_X], y = values[Matrix.MTRANS_Y];
		float minX = getWidth() - drawable.getIntrinsicWidth() * scale;
		float minY = getHeight() - drawable.getIntrinsicHeight() * scale;
		matrix.postTranslate(Math.max(minX, Math.min(0, x)) - x, Math.max(minY, Math.min(0, y)) - y);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					keepFilled();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// go on dragging from a finger that stays
				int stays = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(stays);
				lastY = event.getY(stays);
				break;
		}
		return true;
	}

	/** The part of the picture now shown in the view, in the picture's own pixels. */
	public Bitmap getZoomedImage() {
		Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		float[] values = new float[9];
		matrix.getValues(values);
		// view pixels per picture pixel
		float scale = values[Matrix.MSCALE_X] * getDrawable().getIntrinsicWidth() / bitmap.getWidth();
		int x = Math.max(0, Math.min(bitmap.getWidth() - 1, Math.round(-values[Matrix.MTRANS_X] / scale)));
		int y = Math.max(0, Math.min(bitmap.getHeight() - 1, Math.round(-values[Matrix.MTRANS_Y] / scale)));
		int width = Math.max(1, Math.min(bitmap.getWidth() - x, Math.round(getWidth() / scale)));
		int height = Math.max(1, Math.min(bitmap.getHeight() - y, Math.round(getHeight() / scale)));
		return Bitmap.createBitmap(bitmap, x, y, width, height);
	}
}
