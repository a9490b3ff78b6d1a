package opg360.de.kickquiz.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

public class SkewedTextView extends TextView {
	Context context;
	
	public SkewedTextView(Context context) {
		super(context);
		this.context = context;
	}
	
	public SkewedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public SkewedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
	    super.onDraw(canvas);
	    canvas.skew(0.5f, 1);
	    RotateAnimation skew = new RotateAnimation(7f, 30f, 200, 180+20f, 0, 0f);
	   startAnimation(skew);
	}

}
