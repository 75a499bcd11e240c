/*
 * Draws up to three wide images side by side, one screen width apart, and slides them so that the
 * image for the chosen slot settles centered while the bottom bar's marker drifts to that slot's
 * icon. setParameters turns a bar x into an image offset, and initResource loads the images next
 * to the chosen slot. run, started on a separate thread, steps both views every 10 ms until the
 * target image is centered. It reads ToolBarView's static slot sizes and the host activity's
 * toolBarView field, and reports the finished slot through the host's sendMsg.
 */
package com.daltadex.contacts.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.daltadex.contacts.ui.DaltaDexMainUi;
import com.daltadex.contacts.ui.R;

public class TopSlipView extends View implements Runnable {

	private Bitmap firstImg;
	private Bitmap secondImg;
	private Bitmap thirdImg;
	private int index = -1;
	private int STARTX = 0;
	private float coordinateX = 0;
	/**
	 * Slot (0 to 2) that the last bar x fell in; getTopImageCoordinateX sets it.
	 */
	private int offsetIndex = 0;
	/**
	 * run loops while this is true and turns it false once the target image is centered, so it
	 * must be set true again before run starts anew.
	 */
	public boolean playAnimation = true;
	/**
	 * Marker x on the bar; run moves it 0.5 px per tick and pushes it to the bar view.
	 */
	private float toolBarX = 0;

	private final int animationWidth = 6;
	private final int imageWidth = 175;
	private float imageY = 0;
	private Resources res;
	private DaltaDexMainUi daltaDexMainUi;
	private int screenWidth ;
	private int screenHeight;

	public TopSlipView(Context context) {
		super(context);
		res = context.getResources();
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // The context must be the DaltaDexMainUi activity, or this cast fails.
        daltaDexMainUi = (DaltaDexMainUi)context;

	}

	/**
	 * Keeps only the images for the given slot and its neighbours: slot 0 drops the third image,
	 * slot 2 drops the first, and images already loaded stay loaded. Any other value changes only
	 * imageY.
	 */
	public void initResource(int index) {
		//load the animation images needed around the given index
		
		switch (index) {
		case 0:
			if(firstImg == null){
				firstImg = DrawableBitmap(res, R.drawable.top_contact);
			}
			if(secondImg == null){
				secondImg = DrawableBitmap(res, R.drawable.top_group);
			}
			thirdImg = null;
			
			break;
		case 1:
			if(firstImg == null){
				firstImg = DrawableBitmap(res, R.drawable.top_contact);
			}
			if(secondImg == null){
				secondImg = DrawableBitmap(res, R.drawable.top_group);
			}
			if(thirdImg == null){
				thirdImg = DrawableBitmap(res, R.drawable.top_service);
			}
			break;
		case 2:
			firstImg = null;
			if(secondImg == null){
				secondImg = DrawableBitmap(res, R.drawable.top_group);
			}
			if(thirdImg == null){
				thirdImg = DrawableBitmap(res, R.drawable.top_service);
			}
			
			break;
		default:
			break;
		}
		// For example, an 800 px tall screen puts the images at y = 281.
		imageY = (screenHeight-78-160)/2;
	}
	
	public void destroyResource(){
		firstImg = null;
		secondImg = null;
		thirdImg = null;
	}

	private Bitmap DrawableBitmap(Resources res, int resId) {
		BitmapDrawable drawable = (BitmapDrawable) res.getDrawable(resId);
		return drawable.getBitmap();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {


		super.onSizeChanged(w, h, oldw, oldh);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//draw the image
		float transVal1 = screenWidth-imageWidth;
		// transVal1 plus imageWidth equals screenWidth, so the second and third images sit exactly
		// one and two screen widths right of the first.
		float transVal2 = coordinateX+imageWidth+transVal1;
		float transVal3 = transVal2+imageWidth+transVal1;
		drawImage(canvas,firstImg,coordinateX,imageY);
		drawImage(canvas,secondImg,transVal2,imageY);
		drawImage(canvas,thirdImg,transVal3,imageY);
	}
	
	public void drawImage(Canvas canvas,Bitmap InputBitmap,float X, float startIImgY) {
		// Skips a missing image and any image lying entirely off screen.
		if (InputBitmap != null && X+imageWidth>0 && X < screenWidth) {
			canvas.drawBitmap(InputBitmap, X, startIImgY, null);
		}
	}
	
	public void setParameters(float x, int i) {
		toolBarX = x;
		index = i;
		coordinateX = getTopImageCoordinateX(x,i);
	}
	
	/**
	 * Takes x's position within its slot as a fraction, maps it across the screen width, then
	 * shifts left one screen width per slot. With a 720 px screen, 240 px slots and x = 360: x
	 * becomes 120 with offsetIndex 1, tempX = 720 - 360 - 87 = 273, and subtracting 720 gives
	 * -447, which puts the second image at 273. An x exactly on a slot boundary stays in the lower
	 * slot.
	 */
	private float getTopImageCoordinateX(float x, int i){

		offsetIndex = 0;
		if (x > ToolBarView.DISTANCE ){
			x -= ToolBarView.DISTANCE;
			offsetIndex = 1;
		}
		if(x > ToolBarView.DISTANCE ){
			x -= ToolBarView.DISTANCE;
			offsetIndex = 2;
		}
		float tempX = screenWidth - (x/ToolBarView.DISTANCE)*screenWidth-87;
		float tmp1 = screenWidth-imageWidth;
		if(offsetIndex == 1){
			tempX -= (tmp1 + imageWidth);
		}else if(offsetIndex == 2){
			tempX -=  (tmp1 + imageWidth)*2;
		}
		return tempX;
	}

	@Override
	public void run() {
		while (playAnimation) {
			// Any exception, including an interrupt during the sleep, is swallowed and the loop
			// continues, so only playAnimation ends it.
			try {
				// These positions come from coordinateX before this tick's step, so the stop
				// checks for slots 1 and 2 use the previous position.
				float transVal1 = screenWidth-imageWidth;
				float transVal2 = coordinateX+imageWidth+transVal1;
				float transVal3 = transVal2+imageWidth+transVal1;
				// Left edge that centers an image: 360 - 87 = 273 on a 720 px screen.
				float xMid = screenWidth/2 - imageWidth/2;
				if(index == 0){
					if (coordinateX +imageWidth/2<screenWidth/2) {
						float tmp1 = coordinateX;
						tmp1 += 1.5;
						coordinateX = tmp1;
					} else {
						float tmp1 = coordinateX;
						tmp1 -= 1.5;
						coordinateX = tmp1;
					}
					// Within 2 px the image snaps to center, the animation stops, the bar shows
					// its final highlight and the host is told the slot.
					if (Math.abs(coordinateX - xMid) <= 2) {
						coordinateX = xMid;
						playAnimation = false;
						daltaDexMainUi.toolBarView.finalDraw = true;
						daltaDexMainUi.sendMsg(index);

					}
					
					// Moves the bar marker 0.5 px per tick toward the center of this slot's gray
					// icon.
					if (toolBarX > ToolBarView.distance_bitMap + daltaDexMainUi.toolBarView.contact_gray.getWidth()/2) {
						float tmp = toolBarX;
						tmp -= 0.5;
						toolBarX = tmp;
						daltaDexMainUi.toolBarView.setParameters(toolBarX,index);
					} else {
						float tmp2 = toolBarX;
						tmp2 += 0.5;
						toolBarX = tmp2;
						daltaDexMainUi.toolBarView.setParameters(toolBarX,index);
					}
					
					
					// Repeats the stop after the marker step; sendMsg is not called a second time
					// here.
					if (Math.abs(coordinateX- xMid) <= 2) {
						coordinateX = xMid;
						playAnimation = false;
						daltaDexMainUi.toolBarView.finalDraw = true;
					}
				}else if(index ==1){
					if (imageWidth/2+transVal2<screenWidth/2) {
						float tmp1 = coordinateX;
						tmp1 += 1.5;
						coordinateX = tmp1;
					} else {
						float tmp1 = coordinateX;
						tmp1 -= 1.5;
						coordinateX = tmp1;
					}
					
					
					if (toolBarX > ToolBarView.distance_bitMap + ToolBarView.DISTANCE + daltaDexMainUi.toolBarView.contact_gray.getWidth()/2) {
						float tmp = toolBarX;
						tmp -= 0.5;
						toolBarX = tmp;
						daltaDexMainUi.toolBarView.setParameters(toolBarX,index);
					} else {
						float tmp2 = toolBarX;
						tmp2 += 0.5;
						toolBarX = tmp2;
						daltaDexMainUi.toolBarView.setParameters(toolBarX, index);
					}
					
					if (Math.abs(transVal2 - xMid) <= 2) {
						playAnimation = false;
						daltaDexMainUi.toolBarView.finalDraw = true;
						daltaDexMainUi.sendMsg(index);
					}
					
				}else if(index == 2){
					if (imageWidth/2+transVal3<screenWidth/2) {
						float tmp1 = coordinateX;
						tmp1 += 1.5;
						coordinateX = tmp1;
					} else {
						float tmp1 = coordinateX;
						tmp1 -= 1.5;
						coordinateX = tmp1;
					}
					
					if (toolBarX > ToolBarView.distance_bitMap + ToolBarView.DISTANCE *2 + daltaDexMainUi.toolBarView.contact_gray.getWidth()/2 ) {
						float tmp = toolBarX;
						tmp -= 0.5;
						toolBarX = tmp;
						daltaDexMainUi.toolBarView.setParameters(toolBarX,index);
					} else {
						float tmp2 = toolBarX;
						tmp2 += 0.5;
						toolBarX = tmp2;
						daltaDexMainUi.toolBarView.setParameters(toolBarX,index);
					}
					
					if (Math.abs(transVal3 - xMid) <= 2) {
						playAnimation = false;
						daltaDexMainUi.toolBarView.finalDraw = true;
						daltaDexMainUi.sendMsg(index);
					}
				}

				// Each tick sleeps about 10 ms and moves the image at most 1.5 px; both views are
				// asked to redraw from this thread.
				Thread.sleep(10);
				postInvalidate();
				daltaDexMainUi.toolBarView.postInvalidate();
				
			}catch(Exception e){
				
			}
		}
	}
}
