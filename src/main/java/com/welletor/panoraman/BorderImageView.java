/*
 * Draws an image and, unless turned off, paints a white line along each of its four edges after
 * the image, so the border sits on top of the picture.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

public class BorderImageView extends ImageView 
{	
	private int borderThickness = 24; 
	private Paint borderPaint;
	private boolean drawBorder = true;
	
	public BorderImageView(Context context) 
	{
		super(context);
		
		borderPaint = new Paint();
		
	    borderPaint.setColor(Color.WHITE);
	    borderPaint.setStyle(Paint.Style.FILL);
	    borderPaint.setStrokeWidth(borderThickness);
	    
	}	
	
	@Override
    protected void onDraw(Canvas canvas) 
	{
		// The image is drawn first; drawing the lines before it would let the picture cover them.
		super.onDraw(canvas);
		if(drawBorder)
		{
	    // draw borders
		    canvas.drawLine(0, 0, getWidth(), 0, borderPaint);
		    // Each line is centred on an edge, so half of every stroke lies beyond the view's
		    // bounds.
		    canvas.drawLine(0, getHeight(),
			                getWidth(), getHeight(), borderPaint);
		    canvas.drawLine(0, 0, 0, getHeight(), borderPaint);
		    canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), borderPaint);
		}
	}
	
	public void setBorderThickness(int val)
	{
		borderThickness = val;
		if(borderPaint!=null)
			borderPaint.setStrokeWidth(borderThickness);
	}
	
	public void setIsDrawBorder(boolean val)
	{
		drawBorder = val;
	}

}
