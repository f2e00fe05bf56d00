package com.ixravio.careaware.dialer.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.utils.CLog;

/**
 * A subclass of RecyclerView that only supports use with a grid layout manager. Configures the Recycler view using the
 * GridLayoutManager.SpanSizeLookup and an SectionedGridViewAdapter.
 * <p>
 * The GridSpaceItemDecorator is applied to GridLayouts to manage even spacing between buttons.
 * <p>
 * GridSpaceItemDecorator handles the construction of a grid layout where not every row has the same number of columns.
 */
public class SectionedGridView extends RecyclerView {

    private GridLayoutManager gridLayoutManager;

    public SectionedGridView(Context context) {
        this(context, null);
    }

    public SectionedGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionedGridView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initGridView(context);
    }

    /**
     * Layout managers set from outside, including one named in XML, are ignored so the grid
     * manager cannot be replaced. Only initGridView installs one, through super.
     */
    @Override
    public void setLayoutManager(LayoutManager layout) {
        // do not allow layout manager to be set
    }

    /**
     * Configure and set the Gridview layout manager.
     */
    private void initGridView(Context context) {
        // The column count comes from a resource, so it can differ by configuration.
        gridLayoutManager = new GridLayoutManager(context,
                context.getResources().getInteger(R.integer.number_of_columns_speed_dial));

        // Section headers take a full row and other items take one column. If the adapter does not
        // implement SectionedGridViewAdapter, every item takes a full row, giving one item per
        // row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int index) {

                Adapter adapter = SectionedGridView.this.getAdapter();

                if (adapter instanceof SectionedGridViewAdapter) {
                    return ((SectionedGridViewAdapter) adapter).isSectionHeader(index) ?
                            gridLayoutManager.getSpanCount() : 1;
                }

                return gridLayoutManager.getSpanCount();
            }
        });
        // This must go through super because the override above discards any layout manager.
        super.setLayoutManager(gridLayoutManager);
        addItemDecoration(new GridSpaceItemDecorator(getContext(), R.dimen.grid_spacing, gridLayoutManager));
    }

    /**
     * Interface that allows us to know which position is a header.
     */
    public interface SectionedGridViewAdapter {
        boolean isSectionHeader(int pos);
    }

    /**
     * ItemDecorator that handles providing even spacing for items in a grid layout where not every column has the same
     * number of rows.
     */
    private static class GridSpaceItemDecorator extends RecyclerView.ItemDecoration {
        private static final String TAG = GridSpaceItemDecorator.class.getSimpleName();
        private int space = 0;
        private final GridLayoutManager gridLayoutManager;

        /**
         * @param context                The context from which space is retrieved from resources.
         * @param spacingDimensionResId  The resource Id of the dimen resource that specifies the amount of spacing
         *                               between items in the grid.
         * @param gridLayoutManager      The grid layout manager used to provide size lookups.
         */
        public GridSpaceItemDecorator(Context context, @DimenRes int spacingDimensionResId,
                               GridLayoutManager gridLayoutManager) {
            space = context.getResources().getDimensionPixelSize(spacingDimensionResId);
            this.gridLayoutManager = gridLayoutManager;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (gridLayoutManager != null) {
                int adapterPosition = parent.getChildAdapterPosition(view);
                int bottomMargin = 0;
                // The last spanCount positions get no bottom offset. For example, with 10 items
                // and 3 columns, positions 0 to 6 get one and positions 7, 8 and 9 do not.
                if (adapterPosition < parent.getAdapter().getItemCount() - gridLayoutManager.getSpanCount()) {
                    // The offset is space times (spanSize % spanCount). A one-column item with 3
                    // columns gets space times 1. A full-width header gets 0 because spanCount %
                    // spanCount is 0. With a single column, every item gets 0.
                    bottomMargin = space * (gridLayoutManager.getSpanSizeLookup().getSpanSize(adapterPosition)
                            % gridLayoutManager.getSpanCount());
                }
                // The right offset follows the item's column, not its adapter position, so rows
                // after a full-row header are spaced like the others: every column but the last
                // gets space, and a header gets none.
                GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                outRect.set(0, 0, (layoutParams.getSpanIndex() + layoutParams.getSpanSize() < gridLayoutManager.getSpanCount() ? space : 0), bottomMargin);
            } else {
                CLog.d(TAG, "gridLayout manager in GridSpaceItemDecorator is null");
            }
        }
    }

}
