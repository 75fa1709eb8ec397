/*
 * Lays adapter items side by side and scrolls them horizontally without a View scroll offset.
 * Gestures and a Scroller only change the target offset mNextX and request layout, and onLayout
 * then shifts children by its difference from mCurrentX. Each pass moves children that left the
 * viewport into a recycle queue, fetches new items at either edge, and places the rest from
 * mDisplayOffset. mLeftViewIndex and mRightViewIndex bracket the attached adapter positions, which
 * tap handling uses to map a child back to its position.
 */
package com.zenvinor.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 横向滚动的列表：只挂上看得见的项，移出的项交回适配器复用；点击某项时回调 OnItemClickListener（parent 为本控件）。
 */
public class HorizontialListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	// 当前第一个显示项左边那一项的位置
	private int mLeftViewIndex = -1;
	// 下一个要加到右边的项的位置
	private int mRightViewIndex = 0;
	// 当前和目标滚动距离
	private int mCurrentX;
	private int mNextX;
	// 最大滚动距离，最后一项加入前未知
	private int mMaxX = Integer.MAX_VALUE;
	// 第一个显示项相对本控件左边的偏移
	private int mDisplayOffset = 0;
	private Scroller mScroller;
	private GestureDetector mGesture;
	/**
	 * Views removed from the layout wait here and are offered to the adapter as convertView for
	 * the next item fetched.
	 */
	private final Queue<View> mRemovedViewQueue = new LinkedList<View>();
	private boolean mDataChanged = false;
	private final Rect mHitRect = new Rect();

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, mOnGesture);
		initView();
	}

	private void initView() {
		mLeftViewIndex = -1;
		mRightViewIndex = 0;
		mDisplayOffset = 0;
		mCurrentX = 0;
		mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
		mScroller.forceFinished(true);
	}

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// onChanged only flags the change, and onLayout then rebuilds from position 0;
			// onInvalidated clears everything at once.
			mDataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mDataObserver);
		reset();
	}

	private void reset() {
		initView();
		removeAllViewsInLayout();
		mRemovedViewQueue.clear();
		invalidate();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// 不支持选中项
		return null;
	}

	@Override
	public void setSelection(int position) {
		// 不支持选中项
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 高度不固定时取第一项的高度
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			// Measures item 0 with a recycled view and queues that view again, so a non-exact
			// height follows the first item, capped by an AT_MOST limit.
			View child = mAdapter.getView(0, mRemovedViewQueue.poll(), this);
			measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			mRemovedViewQueue.offer(child);
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	private void measureChild(View child, int parentHeightSpec) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// Only a positive pixel width is honoured exactly; match_parent and wrap_content both
		// measure the child at its natural width.
		int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = getChildMeasureSpec(parentHeightSpec, getPaddingTop() + getPaddingBottom(), params.height);
		child.measure(widthSpec, heightSpec);
	}

	private void addAndMeasureChild(final View child, int viewPos) {
		addViewInLayout(child, viewPos, child.getLayoutParams(), true);
		measureChild(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			// 数据变化后从头重新填充（项数可能变少，原滚动位置不一定还有效）
			initView();
			removeAllViewsInLayout();
			mDataChanged = false;
		}
		if (mScroller.computeScrollOffset()) {
			mNextX = mScroller.getCurrX();
		}
		// Clamps the target into [0, mMaxX] and stops a fling that runs past either end.
		if (mNextX <= 0) {
			mNextX = 0;
			mScroller.forceFinished(true);
		}
		if (mNextX >= mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
		}
		// Positive dx shifts content right. Going from mCurrentX 0 to mNextX 30 gives dx -30,
		// which moves every child 30 px left.
		int dx = mCurrentX - mNextX;
		// Order matters: removing first frees views for the fill step, and positioning last lays
		// out the final child list.
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		mCurrentX = mNextX;
		if (!mScroller.isFinished()) {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	private void fillList(int dx) {
		int edge = 0;
		View child = getChildAt(getChildCount() - 1);
		if (child != null) {
			edge = child.getRight();
		}
		fillListRight(edge, dx);
		edge = 0;
		child = getChildAt(0);
		if (child != null) {
			edge = child.getLeft();
		}
		fillListLeft(edge, dx);
	}

	private void fillListRight(int rightEdge, int dx) {
		while (rightEdge + dx < getWidth() && mRightViewIndex < mAdapter.getCount()) {
			View child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();
			if (mRightViewIndex == mAdapter.getCount() - 1) {
				// Absolute content width minus view width. A 300 px view with five 100 px items
				// from mCurrentX 0 gives rightEdge 500 and mMaxX 200; with two items it gives
				// -100, clamped to 0 below.
				mMaxX = mCurrentX + rightEdge - getWidth();
			}
			if (mMaxX < 0) {
				mMaxX = 0;
			}
			mRightViewIndex++;
		}
	}

	private void fillListLeft(int leftEdge, int dx) {
		while (leftEdge + dx > 0 && mLeftViewIndex >= 0) {
			View child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			mLeftViewIndex--;
			mDisplayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(int dx) {
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			// The next child now starts where this one did, so this child's width is added to the
			// offset.
			mDisplayOffset += child.getMeasuredWidth();
			mRemovedViewQueue.offer(child);
			removeViewInLayout(child);
			mLeftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			mRemovedViewQueue.offer(child);
			removeViewInLayout(child);
			// The item was removed on the right, so mRightViewIndex steps back and the item is
			// fetched again when it returns.
			mRightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(int dx) {
		if (getChildCount() > 0) {
			// mDisplayOffset stays in pre-shift coordinates until here; children are then placed
			// left to right from it at paddingTop.
			mDisplayOffset += dx;
			int left = mDisplayOffset;
			int top = getPaddingTop();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
				left += childWidth;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The detector sees every event, including those a child consumed, so scrolling works over
		// clickable items.
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}

	private final GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The velocity is negated because a leftward swipe, with negative velocityX, must
			// increase the offset; the fling is bounded to [0, mMaxX].
			mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
			requestLayout();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is positive when the finger moves left, which advances the offset and
			// moves content left.
			mNextX += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// 点中的项交给OnItemClickListener
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.getHitRect(mHitRect);
				if (mHitRect.contains((int) e.getX(), (int) e.getY())) {
					// Child i sits at adapter position mLeftViewIndex + 1 + i; with mLeftViewIndex
					// 2, the third child (i = 2) is position 5.
					int position = mLeftViewIndex + 1 + i;
					performItemClick(child, position, mAdapter.getItemId(position));
					break;
				}
			}
			return true;
		}
	};
}
