package opg360.de.kickquiz.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.RotateAnimation;
import android.widget.ListView;

public class SkewedListView extends ListView {
	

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
	    super.onDraw(canvas);
	    canvas.skew(0.5f, 1);
	    RotateAnimation skew = new RotateAnimation(7f, 30f, 200, 180+20f, 0, 0f);
	   startAnimation(skew);
	}

}
