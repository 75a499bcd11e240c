/*
 * Draws a three-slot bottom bar: gray icons spaced evenly across the screen width, a focus marker
 * at a movable x, and a colored icon for the selected slot that shows only inside a small circle
 * around that x. Callers move the marker through setParameters, resetX and the public index,
 * oldIndex and finalDraw fields. Other classes read the static DISTANCE and distance_bitMap
 * values, which the constructor sizes, to map slot positions. run waits on its caller's thread,
 * then flags a long press and asks for a redraw.
 */
package com.daltadex.contacts.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.daltadex.contacts.ui.R;

public class ToolBarView extends View implements Runnable {

	Bitmap focusAll = null;
	public int index = -1;
	/**
	 * Not set in this class; resetX copies it into index.
	 */
	public int oldIndex;
	/**
	 * Width of one slot in pixels; it is static, so each new instance's constructor overwrites it.
	 */
	public static float DISTANCE = 100;
	private float coordinateX;
	Bitmap contact_gray;
	Bitmap ground_gray;
	Bitmap service_gray;
	Bitmap contact_cover;
	Bitmap ground_cover;
	Bitmap service_cover;
	Bitmap background;
	private int bitMapWidth=100;
	private int bitMapheight=74;
	private final int BORDER = 288;
	public final int toolBarElements = 3;
	/**
	 * Left margin that centers a gray icon inside its slot.
	 */
	public static float distance_bitMap;
	private int offset = 4;

	private int StartYColor;
	private int STARTY;
	public boolean longPress = false;
	public int TOOL_BAR_HEIGHT = 48 ;

	public int borderWidth;
	public boolean finalDraw = false;

	public static int imgWidth;
	public static int focusWidth;

	public ToolBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidht = dm.widthPixels;
		// Integer division happens before the float store, so a 720 px or a 721 px wide screen
		// both give 240 px slots.
		DISTANCE = screenWidht/toolBarElements;

		
		Resources res = context.getResources();
		contact_gray = DrawableBitmap(res, R.drawable.icon_contact_gray);
		ground_gray = DrawableBitmap(res, R.drawable.icon_group_gray);
		service_gray = DrawableBitmap(res, R.drawable.icon_service_gray);
		background = DrawableBitmap(res, R.drawable.bottom_all);
		imgWidth = contact_gray.getWidth();
		// For example, 240 px slots and a 100 px icon leave 70 px on each side, so the icons start
		// at 70, 310 and 550.
		distance_bitMap = (DISTANCE - contact_gray.getWidth())/2;

		contact_cover = DrawableBitmap(res, R.drawable.icon_contacts);
		ground_cover = DrawableBitmap(res, R.drawable.icon_group);
		service_cover = DrawableBitmap(res,
				R.drawable.icon_service);
		// These offsets center the icons vertically in the bar height; reSetY recomputes them and
		// is needed after TOOL_BAR_HEIGHT changes.
		STARTY = (TOOL_BAR_HEIGHT-contact_gray.getHeight())/2;
		StartYColor = (TOOL_BAR_HEIGHT-contact_cover.getHeight())/2;
		
		focusAll = DrawableBitmap(res, R.drawable.focus);		
		focusWidth = focusAll.getWidth();
		// This is the center x of the first icon, 70 + 50 = 120 in the example above.
		borderWidth = (int)(distance_bitMap+(contact_gray.getWidth()/2));
		index = 0;
		coordinateX = DISTANCE/2;
	}
	
	public void reSetY(){
		STARTY = (TOOL_BAR_HEIGHT-contact_gray.getHeight())/2;
		StartYColor = (TOOL_BAR_HEIGHT-contact_cover.getHeight())/2;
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

		// The gray icons and the focus marker are drawn before the clip below, so they appear
		// whole.
		canvas.drawBitmap(contact_gray, distance_bitMap,
				STARTY, null);
		canvas.drawBitmap(ground_gray, DISTANCE+distance_bitMap,
				STARTY, null);
		canvas.drawBitmap(service_gray, DISTANCE*2 +distance_bitMap,
				STARTY, null);
		if(index != -1){
		canvas.drawBitmap(focusAll, coordinateX - focusAll.getWidth()/2 - 3,(TOOL_BAR_HEIGHT - focusAll.getHeight())/2 , null);
		}
		// Every later draw is clipped to the circle around coordinateX, so a colored icon, drawn
		// at its fixed slot position, shows only where the marker overlaps it.
		getSector(canvas,coordinateX,(TOOL_BAR_HEIGHT)/2);
		
		final int FOCUS_BITMAP_WIDTH = contact_cover.getHeight();
		final int FOCUS_BITMAP_HEIGHT = contact_cover.getWidth();
		
		if(index == 0){
			canvas.drawBitmap(contact_cover, DISTANCE/2 - FOCUS_BITMAP_HEIGHT/2 -2, (TOOL_BAR_HEIGHT - FOCUS_BITMAP_WIDTH)/2, null);
		}
		if(index == 1){
			canvas.drawBitmap(ground_cover, DISTANCE/2 - FOCUS_BITMAP_HEIGHT / 2 + DISTANCE - 1, (TOOL_BAR_HEIGHT - FOCUS_BITMAP_WIDTH)/2, null);
		}
		if(index == 2){
			canvas.drawBitmap(service_cover,DISTANCE/2 - FOCUS_BITMAP_HEIGHT /2 + DISTANCE * 2 - 3, (TOOL_BAR_HEIGHT - FOCUS_BITMAP_WIDTH)/2, null);
		}
		if(finalDraw){
			// The light bitmap is decoded from resources on every draw while finalDraw is set.
			final Bitmap focusLight = DrawableBitmap(this.getResources(), R.drawable.focus_light);
			canvas.drawBitmap(focusLight, coordinateX- focusLight.getWidth()/2,33,null);
		}
	}
	
	
	/**
	 * Clips the canvas to a radius-18 circle centered just left of and above (x, y); the clip
	 * stays in effect for the rest of onDraw.
	 */
	public void getSector(Canvas canvas ,float x, float y) {
		Path pachFocus = new Path();
		pachFocus.addCircle(x-2, y-1, 18, Path.Direction.CCW);
		canvas.clipPath(pachFocus);

	}
	
	public void setParameters(float x, int i) {
		index = i;
		coordinateX = x;
	}
	
	/**
	 * Returns the center x of the gray icon at the given slot, e.g. 120, 360 or 600 with 240 px
	 * slots and 100 px icons. Any other value gives the first icon's left edge plus half the focus
	 * bitmap width.
	 */
	public float getIndexX(int indexPosition) {
		float startX = distance_bitMap;
		float xMidContact = startX + DISTANCE;
		float lastX = DISTANCE *2 + distance_bitMap;
		float tmpReturnX = startX;
		switch (indexPosition) {
		case 0:
			tmpReturnX = startX + contact_gray.getWidth()/2;
			break;
		case 1:
			tmpReturnX = xMidContact+ground_gray.getWidth()/2;
			break;
		case 2:
			tmpReturnX = lastX+service_gray.getWidth()/2;
			break;
	
		default:
			tmpReturnX = startX + focusWidth/2;
		}
		return tmpReturnX;
	}

	/**
	 * Returns true when x lies within a gray icon's span, including 2 px to its left; in the
	 * example layout the spans are [68,170), [308,410) and [548,650). Only a hit on the first icon
	 * also recenters the marker at DISTANCE/2.
	 */
	public boolean ifNeedChangeIndex(float x) {
		float startX = distance_bitMap;
		float xMidContact = startX + DISTANCE;
		float lastX = DISTANCE *2 + distance_bitMap;
		if( x >= startX - 2  && x <  startX + imgWidth ){
			coordinateX = DISTANCE/2;
			return true;
		}else if ( x >= xMidContact - 2 && x < xMidContact + imgWidth  ){
			return true;
		}else if ( x >= lastX - 2 && x <  lastX + imgWidth ){
			return true;
		}else{
			
			return false;
		}
	}
	
	/**
	 * Returns to oldIndex with the marker centered in that slot, e.g. slot 1 gives 1 * 240 + 120 =
	 * 360.
	 */
	public void resetX(){
		index = oldIndex;
		coordinateX = index * DISTANCE + DISTANCE/2 ;
	}

	@Override
	public void run() {
		// Sleeps 460 ms on whatever thread runs this, then marks a long press; postInvalidate lets
		// the redraw be requested from off the UI thread. An interrupt skips the flag.
		try {
			Thread.sleep(460);
			longPress = true;
			postInvalidate();

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
