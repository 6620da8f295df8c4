/*
 * Supplies one page per operator to a pager, with each page a GridView of that operator's numbers.
 * Each page's GridView is inflated once and cached in an array sized to the operator count. On
 * every instantiation, the cached grid gets a new NomorListAdapter built from the operator's
 * colours and number entries. Page titles show the operator name, optionally followed by how many
 * raw entries it has.
 */
package com.dalrevia.toko.app.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalrevia.toko.app.R;
import com.dalrevia.toko.app.model.Operator;
import com.dalrevia.toko.app.network.Logger;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class OperatorPagerAdapter extends PagerAdapter {
    private final String logTag = OperatorPagerAdapter.class.getSimpleName();
    private int count = 0;
    private List<Operator> operators;
    private boolean showCount;
    private OnInstantiateItemListener listener;
    private GridView[] gridViews;
    private LayoutInflater inflater;
    private int numColumns = 1;

    public OperatorPagerAdapter(List<Operator> operators, boolean showTotalNomorOnTitle, OnInstantiateItemListener listener) {
        this.operators = operators;
        this.showCount = showTotalNomorOnTitle;
        this.listener = listener;

        // The count is taken once here, so later changes to the list are not reflected in the page
        // count.
        this.count = this.operators == null ? 0 : this.operators.size();
        if (this.count < 1) {
            this.gridViews = null;
        }
        Logger.logDebug(logTag, "OperatorPagerAdapter(List<OperatorInfoWithNomorJSON>, OnInstantiateItemListener), operators.length: " + this.count);
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity comparison works because instantiateItem returns the GridView itself as the
        // page key.
        return view != null && o != null && view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view leaves the container, but its GridView stays cached in the array for reuse when
        // the page comes back.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;
        // An out-of-range position yields a null title.
        if (position >= 0 && position < this.count) {
            title = this.operators.get(position).name;
            if (this.showCount) {
                // This counts raw entries, including any that NomorListAdapter later skips as
                // malformed. For example, 1234 entries give "name [1,234]".
                int totalNomor = this.operators.get(position).nomor == null ? 0 : this.operators.get(position).nomor.size();
                title = title + " [" + NumberFormat.getNumberInstance(Locale.US).format(totalNomor) + "]";
            }
        } else {
            new Throwable(new IllegalArgumentException("OperatorPagerAdapter.getPageTitle(" + position + "), position is invalid"));
        }
        return title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Logger.logDebug(logTag, "operatorPagerAdapter.instantiateItem(ViewGroup, position: " + position + ")");

        if (this.gridViews == null) {
            Logger.logDebug(logTag, "gvOperator is null, create " + this.count + " array");
            // The cache array is created lazily on the first page request. Any position passed in
            // must be below count.
            this.gridViews = new GridView[this.count];
        }
        if (this.gridViews[position] == null) {
            Logger.logDebug(logTag, "gvOperator[" + position + "] is null, create it");
            if (this.inflater == null) {
                this.inflater = LayoutInflater.from(container.getContext());
            }
            this.gridViews[position] = (GridView) inflater.inflate(R.layout.simple_gridview, container, false);

            // numColumns is never changed here, so each grid has a single column.
            this.gridViews[position].setNumColumns(numColumns);
        }
        // The listener runs before the adapter is attached and receives the whole cache array, not
        // just this page's grid.
        if (this.listener != null) {
            this.listener.onInstantiateItem(this.gridViews, position);
        }
        Operator operator = this.operators.get(position);
        // Narrowing the long fields to int keeps only their low 32 bits.
        NomorListAdapter adapter = new NomorListAdapter(
                (int) operator.id, operator.name, (int) operator.backgroundTopColor, (int) operator.backgroundBottomColor, (int) operator.textColor ,(int) operator.textOutlineColor,
                operator.nomor);
        adapter.setOnNomorClickListener(new NomorListAdapter.OnNomorClickListener() {
            @Override
            public void onNomorClicked(NomorListAdapter.NomorInfo nomor) {
                // Clicks on a number are only logged here.
                Logger.logDebug(OperatorPagerAdapter.this.logTag, "onNomorClicked(NomorInfo nomor): " + nomor.number + " Rp " + nomor.price);
            }
        });
        // A new adapter is built on every instantiation, so the operator's entries are parsed
        // again each time the page returns.
        this.gridViews[position].setAdapter(adapter);
        container.addView(this.gridViews[position]);
        return this.gridViews[position];
    }

    public interface OnInstantiateItemListener {
        void onInstantiateItem(GridView[] gridViews, int position);
    }
}
