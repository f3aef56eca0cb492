package com.ixvira.mchennyemclyavirgem;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adjusts its span count on tablets, so that the columns of the
 * recycler view get about the width of the screen width divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef;
	/**
	 * The requested span count, kept by the setSpanCount() override; the computed count is set on
	 * the superclass alone, so each reattach computes from the requested one.
	 */
	protected int spanCount;
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Computes the span count to use at the attached recycler view's current width.
	 * On devices other than tablets, and while the recycler view is missing or not laid out yet,
	 * the passed span count is returned.
	 * @param spanCount the requested span count.
	 * @return the span count to use at the current recycler width.
	 */
	protected final int computeSpanCount(int spanCount) {
		int result = spanCount;
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			result = spanCount;
		} else if (recyclerView.getWidth() == 0) {
			// recycler view is not laid out yet, recompute span count later
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new SpanCountUpdater(recyclerView));
		} else {
			final Context context = recyclerView.getContext();
			if (DisplayUtils.isTablet(context)) {
				// Tries span counts from spanCount up to spanCount + 8.
				final int maxSpanOffset = 9;
				final int recyclerWidth = recyclerView.getWidth();
				// Example: screen 1600 px and spanCount 2 give 800 px preferred. A 2400 px
				// recycler gives distances of 400 at 2 spans and 0 at 3; at 4 spans the distance
				// rises to 200, so 3 is chosen.
				final int preferredSpanWidth = DisplayUtils.getScreenWidth(context) / spanCount;
				int currentSpanWidth;
				int currentDistance;
				int bestSpanWidth = Integer.MAX_VALUE;
				int bestFitSpanCount = spanCount;
				int previousDistance = Integer.MAX_VALUE;
				for (int spanOffset = 0; spanOffset < maxSpanOffset; ++spanOffset) {
					currentSpanWidth = recyclerWidth / (spanCount + spanOffset);
					currentDistance = Math.abs(currentSpanWidth - preferredSpanWidth);
					// bestSpanWidth holds the smallest distance found so far, not a width.
					if (currentDistance < bestSpanWidth) {
						bestSpanWidth = currentDistance;
						bestFitSpanCount = spanCount + spanOffset;
					} else if (currentDistance > previousDistance) {
						break;
					}
					previousDistance = currentDistance;
				}
				result = bestFitSpanCount;
			} else {
				recyclerView.getWidth();
			}
		}
		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		// A weak reference, so the layout manager does not keep a detached recycler view alive.
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * A one-time global layout listener that updates the layout manager's span count once the
	 * recycler view has been laid out.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView spanCountHost) {
			recyclerView = spanCountHost;
		}

		/**
		 * Callback method invoked when the global layout of the associated recyclerview has been
		 * computed. Unregisters self and updates the recyclerview layout manager's span count.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			final RecyclerView globalRecycler = recyclerView;
			// Before API 16 the removal method had the older, deprecated name.
			if (Build.VERSION.SDK_INT < 16) {
				globalRecycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				// Unregistered before updating, so the relayout caused by setSpanCount() does not
				// run this listener again.
				globalRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
