/*
 * Shows a Gallery where each child gets a static matrix that pushes it back along the Z axis by
 * its horizontal distance from the gallery centre, so items further from the middle look smaller.
 * The centre is stored when the size changes. Every touch goes to a GestureDetector before normal
 * dispatch. Its down and fling callbacks reach this class's overrides, which set isTouch and turn
 * a fling into a single left or right key step. isTouch is cleared again on up, cancel or outside
 * events.
 */
package com.zenvinor.custom;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery实例
 * 人性化滚动
 */
public class DetailGallery extends Gallery{

	private Camera mCamera = new Camera();
	 
    private int mCoveflowCenter;
    
    public boolean isTouch = false;
    
    /**
     * Set in dp and multiplied by display density in each constructor, so density 2 gives 160 and
     * 300 pixels. Depth scaling pivots on this point.
     */
    private float moveWidth = 80, moveHeigth = 150;
    
    /**
     * Returning false from scroll and single tap has no effect, because dispatchTouchEvent ignores
     * the detector's result and always calls super.
     */
    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return DetailGallery.this.onDown(e);
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            return false;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return DetailGallery.this.onFling(e1, e2, velocityX, velocityY);
        }
    };

    private GestureDetector mGesture;

    public DetailGallery(Context context) {
        super(context);
        // Without this flag the Gallery never calls getChildStaticTransformation, and children
        // stay flat.
        setStaticTransformationsEnabled(true);
        moveWidth = moveWidth*context.getResources().getDisplayMetrics().density;
        moveHeigth = moveHeigth*context.getResources().getDisplayMetrics().density;
        mGesture = new GestureDetector(getContext(), mOnGesture);
    }
    
    public DetailGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
        moveWidth = moveWidth*context.getResources().getDisplayMetrics().density;
        moveHeigth = moveHeigth*context.getResources().getDisplayMetrics().density;
        mGesture = new GestureDetector(getContext(), mOnGesture);
    }
 
    public DetailGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStaticTransformationsEnabled(true);
        moveWidth = moveWidth*context.getResources().getDisplayMetrics().density;
        moveHeigth = moveHeigth*context.getResources().getDisplayMetrics().density;
        mGesture = new GestureDetector(getContext(), mOnGesture);
    }
     
    /**
     * Get the horizontal center of the widget
     * 
     * @return Horizontal center
     */
    private int getCenterOfCoverflow() {
        return this.getWidth() / 2;
    }
 
    /**
     * Get the horizontal center of the child
     * 
     * @param view View
     * @return Horizontal center
     */
    private int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }
 
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        final int childCenter = getCenterOfView(child);
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
 
        // A child centred exactly keeps the cleared identity matrix, so it is drawn at full size.
        if (childCenter == mCoveflowCenter) {
        	//这里是中心的
        	return true;
        } else {
            // For example, width 600 gives centre 300, and a child centred at 420 gives distance
            // 120, which becomes a camera depth of 120.
            int rotationAngle = mCoveflowCenter - childCenter;
            rotationAngle = rotationAngle<0?-rotationAngle:rotationAngle;
            transformImageBitmap(child, t, rotationAngle);
        }
 
        return true;
    }
 
    /**
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // mCoveflowCenter stays 0 until the first size change, so before then every distance is
        // measured from the left edge.
        this.mCoveflowCenter = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }
 
    private void transformImageBitmap(View child, Transformation t, int rotationAngle) {
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();
        int rotate = Math.abs(rotationAngle);
        float cX = 0;
        float cY= 0 ;
        float q = 0 ;
        // 离中心越远，沿Z轴推得越远，显示越小
        mCamera.translate(cX, cY, rotate+q);
        mCamera.getMatrix(imageMatrix);
		// Moving the point to the origin before the camera matrix and back after it makes the
		// shrink happen around that point rather than the top-left corner.
		imageMatrix.preTranslate(-moveWidth, -moveHeigth);
        imageMatrix.postTranslate(moveWidth, moveHeigth);
        mCamera.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	mGesture.onTouchEvent(event);
		if (event != null) {
			return super.dispatchTouchEvent(event);
		}
		
		return false;
    }
    
    private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
        // True when the finger ended to the right of where it started. Null events count as false.
        return e1 !=null&&e2!=null&&e2.getX() > e1.getX();
    }
    
    @Override
    public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)  
    {  
    	int keyCode;  
		if (isScrollingLeft(e1, e2)) {  
			// 向左Fling  
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;  
		} else {  
			// 向右Fling  
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;  
		} 
		
		// Velocity is ignored, and each fling becomes one directional key press instead of the
		// Gallery's own momentum scroll.
		onKeyDown(keyCode, null);
		return true;
    }
    
    @Override
    public boolean onDown (MotionEvent e){
    	isTouch = true;
    	return true;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any event that ends the gesture clears the flag that onDown set.
		if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL || event.getAction()==MotionEvent.ACTION_OUTSIDE ){
			isTouch = false;
		}
		return super.onTouchEvent(event);
	}
	
	public boolean isTouch(){
		return isTouch;
	}
	
	public void setTouch(boolean value){
		this.isTouch = value;
	}
	
	
}
