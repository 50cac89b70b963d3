package ca.laplanete.mobile.pageddragdropgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Replacement for the paged drag-and-drop grid library's PagedDragDropGrid, reduced to one page:
 * a ViewGroup that shows the adapter's page-0 item views in its rows and columns (cell i at row
 * i / columnCount, column i % columnCount). It takes every touch on an item:
 * - a tap (released before the long-press timeout, without moving past the touch slop) calls the
 *   click listener with the item's view;
 * - a long press (held past the long-press timeout before moving) drags the item; released over
 *   another item, it calls adapter.swapItems(0, dragged, target) and shows the new order.
 */
public class PagedDragDropGrid extends ViewGroup
{
	private PagedDragDropGridAdapter mAdapter;
	private View.OnClickListener mClickListener;
	private final int mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	private int mDownIndex = -1;
	private float mDownX, mDownY;
	private long mDownTime;
	private boolean mMoved, mDragging;

	public PagedDragDropGrid(Context context)
	{
		super(context);
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdapter(PagedDragDropGridAdapter adapter)
	{
		mAdapter = adapter;
		AddItemViews();
	}

	public void setClickListener(View.OnClickListener listener)
	{
		mClickListener = listener;
	}

	private void AddItemViews()
	{
		removeAllViews();
		int count = mAdapter.pageCount() > 0 ? mAdapter.itemCountInPage(0) : 0;
		for (int i = 0; i < count; i++)
			addView(mAdapter.view(0, i));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int columns = mAdapter == null ? 1 : Math.max(1, mAdapter.columnCount());
		int rows = mAdapter == null ? 1 : Math.max(1, mAdapter.rowCount());
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int cellWidth = width / columns;
		int cellHeight = 0;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			cellHeight = MeasureSpec.getSize(heightMeasureSpec) / rows;
		else
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
				cellHeight = Math.max(cellHeight, getChildAt(i).getMeasuredHeight());
			}
		}
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
		int usedRows = Math.min(rows, (getChildCount() + columns - 1) / columns);
		setMeasuredDimension(width, resolveSize(cellHeight * usedRows, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int columns = mAdapter == null ? 1 : Math.max(1, mAdapter.columnCount());
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			int left = (i % columns) * child.getMeasuredWidth();
			int top = (i / columns) * child.getMeasuredHeight();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	/** The index of the item (other than skip) under the point, or -1. */
	private int ItemAt(float x, float y, int skip)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (i != skip && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
				return i;
		}
		return -1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mDownIndex = ItemAt(x, y, -1);
			mDownX = x;
			mDownY = y;
			mDownTime = event.getEventTime();
			mMoved = mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownIndex < 0)
				break;
			if (!mMoved && !mDragging && Math.hypot(x - mDownX, y - mDownY) >= mTouchSlop)
			{
				if (event.getEventTime() - mDownTime >= ViewConfiguration.getLongPressTimeout())
				{
					mDragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				else
					mMoved = true;
			}
			if (mDragging)
			{
				// the dragged item follows the finger, drawn above the others
				View child = getChildAt(mDownIndex);
				child.setTranslationX(x - mDownX);
				child.setTranslationY(y - mDownY);
				child.setTranslationZ(8);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
			if (mDragging)
			{
				View child = getChildAt(mDownIndex);
				child.setTranslationX(0);
				child.setTranslationY(0);
				child.setTranslationZ(0);
				int target = up ? ItemAt(x, y, mDownIndex) : -1;
				if (target >= 0)
				{
					mAdapter.swapItems(0, mDownIndex, target);
					AddItemViews();
				}
			}
			else if (up && !mMoved && mDownIndex >= 0 && mClickListener != null
					&& event.getEventTime() - mDownTime < ViewConfiguration.getLongPressTimeout())
				mClickListener.onClick(getChildAt(mDownIndex));
			mDownIndex = -1;
			break;
		default:
			break;
		}
		return true;
	}
}
