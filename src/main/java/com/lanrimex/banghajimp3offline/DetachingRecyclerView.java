/*
 * Keeps a RecyclerView from holding its adapter once it leaves the window, while every constructor
 * simply passes through to RecyclerView.
 */
package com.lanrimex.banghajimp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A <code>RecyclerView</code> that detaches its adapter when it is
 * detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Swapping in a null adapter with true removes and recycles the current item views.
		swapAdapter(null, true);
	}
}
