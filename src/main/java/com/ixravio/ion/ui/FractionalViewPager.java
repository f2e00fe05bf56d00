package com.ixravio.ion.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixravio.ion.log.Logger;

import java.util.Collections;
import java.util.List;

/**
 * FractionalViewPager is an extension to the Android ViewPager class that will scale and position
 * views. To use this FractionalViewPager the adapter field must not be set separately. When a
 * view is added the setPages method must be called.
 *
 */
public final class FractionalViewPager extends ViewPager {

  /**
   * Tag used for logging.
   */
  private static final String TAG = "FractionalViewPager";

  /**
   * The internal adapter used by the instance to display the pages. The pages set using the
   * #setPages() method will be handed to this adapter.
   */
  private FractionalAdapter adapter;

  /**
   * The transformer that handles the transformation of pages.
   */
  private PageTransformer transformer = new BasicTransformer();

  public FractionalViewPager(Context context) {
    super(context);
    init();
  }

  public FractionalViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    setPageTransformer(false, transformer);
    // Starts empty, so getCount is 0 until setPages is called.
    adapter = new FractionalAdapter(getContext(), Collections.<View>emptyList());
    // Calls the superclass directly because this class's setAdapter always throws.
    super.setAdapter(adapter);
  }

  /**
   * Sets the width of the side of the page. When traversing through a set of pages there is a
   * current page; the pages `next` and `previous` pages will also be drawn. This parameter
   * controls that space, with value being the total size in dips of the two sides combined.
   * For example, a value of `16` is 8dip on the left and 8dp on the right.
   *
   * @param widthSubtractionDp The dp width of the side next and previous pages will take up.
   */
  public void setNextPageVisibleSpace(int widthSubtractionDp) {
    adapter.widthSubtractionDp = widthSubtractionDp;
    // Notifying the change makes the pager query getPageWidth again with the new value.
    adapter.notifyDataSetChanged();
  }

  /**
   * Sets the pages for the FractionalViewPager. This is the preferred method over the
   * #setAdapter, since the setAdapter is dedicated to a specific use.
   *
   * @param views The FractionalViewPager will use these views as its pages.
   */
  public void setPages(List<View> views) {
    adapter.setPages(views);
  }

  /**
   * Simply throws an {@link UnsupportedOperationException}. This method is not supported by the
   * {@link FractionalViewPager}, please use #setPages so this can properly display content.
   *
   * @param adapter Not used. The parameter does not get set.
   * @throws UnsupportedOperationException The FractionalViewPager is not compatible with this
   *     setAdapter method. The #setPages method should be used to set the pages.
   */
  @Override
  @Deprecated
  public void setAdapter(PagerAdapter adapter) {
    throw new UnsupportedOperationException("The FractionalViewPager can not set a custom "
        + "adapter. Use the setPages mthod to set the content.");
  }

  /**
   * The FractionalAdapter is used for pages that the FractionalViewPager displays. The views
   * internal to this adapter will be wrapped so the margins can be set and scaled.
   */
  class FractionalAdapter extends PagerAdapter {

    /**
     * Total width in dp taken up by the visible parts of the neighbouring pages.
     */
    int widthSubtractionDp = 16;
    /**
     * True once the pages have been measured and transformed for the first time.
     */
    boolean isLayedOut = false;
    private final Context ctx;
    private List<View> pages;
    /** The display density used for calculating pixel widths. */
    final float displayDensity;

    public FractionalAdapter(Context ctx, List<View> pages) {
      this.ctx = ctx;
      this.pages = pages;
      DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
      displayDensity = displayMetrics.density;
    }

    public void setPages(List<View> pages) {
      this.pages = pages;
      notifyDataSetChanged();
    }

    /**
     * Emptying the wrapper detaches the page view, so instantiateItem can add that same view to a
     * new wrapper later; a view that still has a parent cannot be added.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      ((ViewGroup) object).removeAllViews();
      container.removeView((View) object);
    }

    @Override
    public int getCount() {
      return pages.size();
    }

    /**
     * Every wrapper is rebuilt on a data set change, so pages handed to setPages replace the
     * views shown at existing positions.
     */
    @Override
    public int getItemPosition(Object object) {
      return POSITION_NONE;
    }

    @Override
    public float getPageWidth(int position) {
      //A single page fills the whole width
      if (pages.size() <= 1) {
        // Covers zero pages too.
        return 1;
      }

      // The larger of measured and laid-out width is used, since either may still be 0 before
      // layout.
      float usedPageDim = Math.max(getMeasuredWidth(), getWidth());

      // Example: width 1080px, density 3 and 16dp give (1080 - 48) / 1080, about 0.956, leaving
      // 48px for the neighbouring pages.
      return (usedPageDim - widthSubtractionDp * displayDensity) / usedPageDim;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // object is the wrapper FrameLayout returned by instantiateItem, so identity is enough.
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Root item container
      FrameLayout itemRoot = new FrameLayout(ctx);
      container.addView(itemRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));

      // Add the page so it fills the item container
      View page = pages.get(position);
      // The page view must have no parent here; destroyItem makes sure of that for views it
      // removed.
      itemRoot.addView(page, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));

      Logger.v(TAG, "instantiated view #" + position);
      return itemRoot;
    }

    /**
     * Transforms the pages once, after the first update in which they have been measured;
     * isLayedOut keeps this from running again.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
      super.finishUpdate(container);

      //If not laid out and there is at least one visible child, double check to make sure the child
      //is measured (the layout visual height > 0)
      if (!isLayedOut && container.getChildCount() > 0
          && container.getChildAt(0).getMeasuredHeight() > 0) {

        //View has been measured now that the pages have been placed
        isLayedOut = true;

        int viewCount = container.getChildCount();

        for (int i = 0; i < viewCount; i++) {
          // The child index is passed as the position: child 0 is drawn as the front page, child 1
          // as the right neighbour, and later children are hidden.
          transformer.transformPage(container.getChildAt(i), i);
        }
      }
    }
  }

  /**
   * The default basic transformer will return a simple transformation of the pages being shown.
   * This contains the logic for the shading and scaling of the pages.
   */
  public static class BasicTransformer implements ViewPager.PageTransformer {

    /**
     * A page at position 0.5 scales to 0.95 and one at 1 to 0.9.
     */
    private static final float RestingOffscreenScaleDelta = 0.10f;
    private static final float frontPageOpacity = 1;
    private static final float sidePageOpacity = 0.85f;

    @Override
    public void transformPage(View view, float position) {

      //absolute of the pos
      float absPos = Math.abs(position);
      //how much the view's scale differs from 1, signed like the position
      float scaledDelta = RestingOffscreenScaleDelta * position;

      /* see docs on ViewPager.PageTransformer for more info about where these values come from */

      //set the y scaling to scale from the center
      view.setPivotY(view.getMeasuredHeight() / 2f);
      // Reset on each call so a page hidden beyond 1 or -1 reappears once it moves back into
      // range.
      view.setVisibility(VISIBLE);

      // Exactly -1 is hidden here, while exactly 1 falls to the right-side branch and stays
      // visible.
      if (position <= -1) {
        // [-Infinity, -1]
        // This page is to the left of the left most and way off screen
        view.setAlpha(0);
        view.setVisibility(View.INVISIBLE);

      } else if (position < 0) {
        // [-1, 0] while going towards the left, this page is the page to the left or current page

        view.setPivotX(view.getMeasuredWidth()); // pivot on the right edge
        // Alpha goes from 1 at the centre to 0.85 at the edge; at -0.5 it is 0.925 and the scale
        // is 0.95. The right-edge pivot keeps the side nearest the current page in place.
        view.setAlpha(sidePageOpacity + (1 - absPos) * (frontPageOpacity - sidePageOpacity));

        //the delta is negative here, so the page shrinks
        view.setScaleX(1f + scaledDelta);
        view.setScaleY(1f + scaledDelta);

      } else if (position == 0) {
        // [0, 0] this page is the current page

        //reset the scaling properties, as they are the defaults
        view.setTranslationX(0);
        // Translation is reset only here; the side branches never set it.
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setAlpha(1);

      } else if (position <= 1) {
        // [0, 1] while going towards the right, this page is the page to the right

        view.setPivotX(0);  // pivot on the left edge
        // Same alpha curve as the left side; here scaledDelta is positive, so subtracting it
        // shrinks the page.
        view.setAlpha(sidePageOpacity + (1 - absPos) * (frontPageOpacity - sidePageOpacity));

        //subtract the delta so the page shrinks
        view.setScaleX(1f - scaledDelta);
        view.setScaleY(1f - scaledDelta);

      } else {
        // (1, +Infinity]
        // This page is to the right of the right most and way off screen
        view.setAlpha(0);
        view.setVisibility(View.INVISIBLE);
      }
    }
  }
}
