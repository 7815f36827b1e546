package com.elrizo.sushantsinghrajputsongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extends the grid layout manager so that, starting from the configured
 * number of columns, the span count is adjusted to the width of the
 * attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Mirrors the span count last passed to setSpanCount, and serves as the starting point for
	 * recalculation. A recalculated count is set through the superclass and leaves it as it is.
	 */
	protected int columnCount;

	protected WeakReference<RecyclerView> recyclerViewRef =
		new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int columns)
	{
		super(context, columns);
	}

	/**
	 * In landscape, with width 1200, reference width 600 and columnCount 2, the ideal cell width
	 * is 300. Counts 2, 3 and 4 give diffs 300, 100 and 0. Count 5 gives 60, which is larger than
	 * the last diff, so the loop stops and 4 is returned. In portrait the count is returned
	 * unchanged.
	 */
	protected final int calculateSpanCount(int columnCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
			return columnCount;

		int width = recyclerView.getWidth();
		if (width == 0)
		{
			// Not laid out yet; recalculate once the layout is known.
			recyclerView.getViewTreeObserver()
				.addOnGlobalLayoutListener(new GridLayoutListener(recyclerView));
			return columnCount;
		}

		Context context = recyclerView.getContext();

		if (DisplayUtils.isLandscape(context))
		{
			int idealWidth = (DisplayUtils.getReferenceWidth(context) / columnCount);
			int bestRatioDiff = Integer.MAX_VALUE;
			int bestColumnCount = columnCount;
			int lastRatioDiff = Integer.MAX_VALUE;

			// Pick the column count whose cell width comes closest to the
			// ideal width, stopping once the difference grows again.
			for (int i = 0; i < 9; ++i)
			{
				int newColumnCount = columnCount + i;

				int ratioDiff = Math.abs((width / newColumnCount) - idealWidth);
				if (ratioDiff < bestRatioDiff)
				{
					bestRatioDiff = ratioDiff;
					bestColumnCount = newColumnCount;
				}
				else if (ratioDiff > lastRatioDiff)
					break;
				lastRatioDiff = ratioDiff;
			}

			return bestColumnCount;
		}

		return columnCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);
		// Held weakly and cleared on detach so the manager does not keep a detached view alive.
		recyclerViewRef = new WeakReference<>(recyclerView);
		super.setSpanCount(calculateSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView,
									 RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int columnCount)
	{
		super.setSpanCount(columnCount);
		this.columnCount = columnCount;
	}

	protected final class GridLayoutListener
		implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public GridLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			// Removes itself first so the recalculation runs only once.
			// removeOnGlobalLayoutListener only exists from Jelly Bean on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			// Assumes the view still uses a GridLayoutManager.
			GridLayoutManager glm = (GridLayoutManager)
				recyclerView.getLayoutManager();

			int spanCount = calculateSpanCount(columnCount);
			if (glm == ColumnGridLayoutManager.this)
				ColumnGridLayoutManager.super.setSpanCount(spanCount);
			else
				glm.setSpanCount(spanCount);
		}
	}

}
