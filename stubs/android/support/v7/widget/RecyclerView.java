/*
 * Stand-in for the support library's RecyclerView: a ScrollView holding a vertical LinearLayout
 * with one row per adapter item. The rows are built anew by setAdapter and notifyDataSetChanged;
 * nothing is recycled.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private Adapter<?> adapter;
    private int pendingScrollPosition = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Rows are laid out by the LinearLayout whatever the hint. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuildRows();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    private <VH extends ViewHolder> void bindRow(Adapter<VH> adapter, int position) {
        VH holder = adapter.onCreateViewHolder(rows, 0);
        holder.position = position;
        adapter.onBindViewHolder(holder, position);
        rows.addView(holder.itemView);
    }

    void rebuildRows() {
        rows.removeAllViews();
        if (adapter != null) {
            for (int i = 0, n = adapter.getItemCount(); i < n; i++) {
                bindRow(adapter, i);
            }
        }
    }

    /** The row at position is scrolled to the top once it has been laid out. */
    void scrollToRow(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    /** -1 when no row lies wholly inside the visible area. */
    int firstCompletelyVisibleRow() {
        int top = getScrollY();
        int bottom = top + getHeight();
        for (int i = 0, n = rows.getChildCount(); i < n; i++) {
            View row = rows.getChildAt(i);
            if (row.getHeight() > 0 && row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition >= 0 && pendingScrollPosition < rows.getChildCount()) {
            scrollTo(0, rows.getChildAt(pendingScrollPosition).getTop());
        }
        pendingScrollPosition = -1;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuildRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The row's position in the adapter, -1 when it is not bound. */
        public final int getAdapterPosition() {
            return position;
        }
    }
}
