/*
 * Shows one bold, all-caps title per page of a ViewPager's adapter in a horizontally scrolling
 * row, with SlidingTabStrip's indicator under the current page. setViewPager rebuilds the titles
 * and hooks a PageListener into the pager. From then on, the pager's scroll, selection and state
 * events move the strip and are passed on to the listener set with setOnPageChangeListener, if
 * there is one. setNumberTabs must be called before setViewPager, because the layout weights are
 * chosen only while the titles are built.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of tab titles above a ViewPager: one title per page of the pager's adapter, shared out
 * evenly over the width when the number of tabs is set, with SlidingTabStrip's indicator under the
 * selected page. A tap on a title shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/** Gives the indicator colour of each tab. */
	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	private static final int TAB_PADDING_DIPS = 16;
	private static final int TAB_TEXT_SIZE_SP = 12;

	private final SlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private int numberTabs;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Filling the viewport lets a strip narrower than the view still stretch to the full
		// width, which the weighted tabs need in order to share it.
		setFillViewport(true);
		tabStrip = new SlidingTabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/** With a number of tabs set, the tabs share the width evenly. */
	public void setNumberTabs(int numberTabs) {
		this.numberTabs = numberTabs;
	}

	/** The listener gets the pager's page changes, after the strip has followed them. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setViewPager(ViewPager pager) {
		// Titles from an earlier call are dropped before the new ones are built, so a second call
		// does not duplicate them.
		tabStrip.removeAllViews();
		viewPager = pager;
		if (pager != null) {
			pager.addOnPageChangeListener(new PageListener());
			addTabs(pager.getAdapter());
		}
	}

	private void addTabs(PagerAdapter adapter) {
		// This is 16 dp converted to pixels and truncated: at density 2.0 it gives 32 px on every
		// side of the title.
		int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setAllCaps(true);
			tab.setPadding(padding, padding, padding, padding);
			tab.setText(adapter.getPageTitle(i));
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// With numberTabs above zero, each title gets width 0 and weight 1, so n titles each
			// take 1/n of the strip. The count itself is never compared with the adapter's page
			// count.
			LinearLayout.LayoutParams params = numberTabs > 0
					? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tabStrip.addView(tab, params);
		}
		// Places the indicator on the pager's current page with no offset. This reads viewPager,
		// so it only works after setViewPager has assigned that field.
		tabStrip.setScrollPosition(viewPager.getCurrentItem(), 0f);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		/**
		 * Holds the last scroll state reported by the pager. It starts at 0, which is
		 * SCROLL_STATE_IDLE.
		 */
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Positions past the built titles, for example when the adapter grew after
			// setViewPager, are skipped so the strip is never asked for a child it lacks.
			if (position < tabStrip.getChildCount())
				tabStrip.setScrollPosition(position, positionOffset);
			if (pageChangeListener != null)
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			if (pageChangeListener != null)
				pageChangeListener.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageSelected(int position) {
			// A tap or a programmatic change moves the indicator without scroll events.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE)
				tabStrip.setScrollPosition(position, 0f);
			if (pageChangeListener != null)
				pageChangeListener.onPageSelected(position);
		}
	}
}
