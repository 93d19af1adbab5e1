package com.privedor.simplemp3;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.privedor.simplemp3_1.R;

/**
 * ListView whose rows can be dragged by their handle (ivOrden) to another place. Letting go over
 * another row reports both positions to the DropListener. Every other touch is left to ListView.
 */
public class TouchInterceptor extends ListView
{
	private DropListener mDropListener;
	private int mSrcPos = INVALID_POSITION;
	private int mDragPos = INVALID_POSITION;

	public interface DropListener
	{
		void drop(int from, int to);
	}

	public TouchInterceptor(Context context)
	{
		super(context);
	}

	public TouchInterceptor(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDropListener(DropListener listener)
	{
		mDropListener = listener;
	}

	/**
	 * A press on a row's handle starts a drag, so the rest of the gesture comes to onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (mDropListener != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION)
			{
				View handle = getChildAt(position - getFirstVisiblePosition()).findViewById(R.id.ivOrden);
				if (handle != null)
				{
					Rect rect = new Rect();
					handle.getDrawingRect(rect);
					offsetDescendantRectToMyCoords(handle, rect);
					if (rect.contains(x, y))
					{
						mSrcPos = position;
						mDragPos = position;
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (mSrcPos == INVALID_POSITION)
		{
			return super.onTouchEvent(ev);
		}
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (position != INVALID_POSITION)
		{
			mDragPos = position;
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP && mDropListener != null && mDragPos != mSrcPos)
		{
			mDropListener.drop(mSrcPos, mDragPos);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			mSrcPos = INVALID_POSITION;
		}
		return true;
	}
}
