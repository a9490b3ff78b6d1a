package opg360.de.kickquiz.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.RotateAnimation;
import android.widget.ListView;

public class SkewedListView extends ListView {
	boolean animated = false;

	public SkewedListView(Context context) {
		super(context);
	}
	
	public SkewedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SkewedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
	    // Skewed before drawing, so what is drawn is skewed; the animation starts on the first
	    // draw only, as starting it redraws the view.
	    canvas.skew(0.5f, 1);
	    super.onDraw(canvas);
	    if (animated) return;
	    animated = true;
	    RotateAnimation skew = new RotateAnimation(7f, 30f, 200, 180+20f, 0, 0f);
	   startAnimation(skew);
	}

}
