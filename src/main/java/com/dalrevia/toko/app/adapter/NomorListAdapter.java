/*
 * Turns a list of "number,price" strings into NomorInfo rows for one operator and binds them into
 * a list or grid item layout. Each row gets the operator's gradient background and shadowed text
 * colours. The price is shown multiplied by a thousand with US digit grouping. Each row remembers
 * its position in a NomorViewHolder kept as the view tag, and a click on the row passes that row's
 * NomorInfo to the registered listener.
 */
package com.dalrevia.toko.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrevia.toko.app.R;
import com.dalrevia.toko.app.network.Logger;
import com.dalrevia.toko.app.network.ViewUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NomorListAdapter extends BaseAdapter{
    private static final String logTag = NomorListAdapter.class.getSimpleName();

    /**
     * Fixed at construction from the parsed array. It is 0 when no entry parsed.
     */
    private int count = 0;
    private long operatorId;
    private String operatorName;
    private NomorInfo[] nomors;
    /**
     * Reassigned on every getView call, so it only refers to the row currently being bound.
     */
    private NomorViewHolder holder = null;
    private LayoutInflater inflater;
    private int backgroundTopColor, backgroundBottomColor, textColor, textOutlineColor;
    private OnNomorClickListener listener;

    public NomorListAdapter(int operatorId, String operatorName, int backgroundTopColor, int backgroundBottomColor, int textColor, int textOutlineColor, List<String> nomors) {
        this.operatorId = operatorId;
        this.operatorName = operatorName;
        this.backgroundTopColor = backgroundTopColor;
        this.backgroundBottomColor = backgroundBottomColor;
        this.textColor = textColor;
        this.textOutlineColor = textOutlineColor;

        // each entry is "number,price"; malformed entries are skipped
        List<NomorInfo> temp = new ArrayList<>();
        for (String num: nomors) {
            // Null and blank entries are dropped before any parsing.
            if (num == null || num.trim().length() < 1)  continue;
            // For example "0811,25" gives ["0811","25"] and a NomorInfo with price 25. "0811,25,1"
            // has three parts and is skipped. "0811,abc" throws on parseInt, which the catch
            // swallows, so that entry is skipped too.
            String[] pair = num.split(",");
            if (pair == null || pair.length != 2) continue;
            try {
                NomorInfo nomor = new NomorInfo(pair[0].trim(), Integer.parseInt(pair[1].trim()));
                temp.add(nomor);
            }catch (Exception e){
            }
        }
        // The array stays null rather than empty when nothing valid was parsed. Methods therefore
        // check count before indexing it.
        this.nomors = null;
        if (temp != null && temp.size() > 0) {
            this.nomors = temp.toArray(new NomorInfo[0]);
        }
        this.count = (this.nomors == null) ? 0 : this.nomors.length;
        Logger.logDebug(logTag, "NomorListAdapter(" + operatorId + ", " + operatorName + ", String nomors[], OnNomorClickListener), total nomor: " + this.count);
    }

    @Override
    public int getCount() {
        Logger.logDebug(logTag, "getCount(): " + this.count);
        return this.count;
    }

    @Override
    public Object getItem(int position) {
        return getNomor(position);
    }

    public NomorInfo getNomor(int position) {
        Logger.logDebug(logTag, "getItem(" + position + ")");
        // When count is positive, position must lie in 0..count-1, or the array index throws.
        return (count < 1)? null : nomors[position];
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids are not stable if the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }
            convertView = inflater.inflate(R.layout.simple_nomor_listview_item, parent, false);
            holder = new NomorViewHolder();

            holder.putView(convertView.findViewById(R.id.tv_nomor_perdana));
            holder.putView(convertView.findViewById(R.id.tv_nomor_harga_rp));

            // The position is read from the tag at click time rather than captured here. A
            // recycled view therefore reports the row it currently shows.
            convertView.setOnClickListener(v -> {
                if (listener != null && v.getTag() != null && v.getTag() instanceof NomorViewHolder) {
                    int clickedPosition = ((NomorViewHolder) v.getTag()).getPosition();
                    NomorInfo clickedNomor = getNomor(clickedPosition);
                    listener.onNomorClicked(clickedNomor);
                }
            });

            // The reuse branch below depends on this tag to get the holder back without calling
            // findViewById again.
            convertView.setTag(holder);
            // Colours are applied only when the view is inflated. Recycled views keep them, which
            // works because every row of this adapter shares the same colours.
            ViewUtil.setGradientBackground(convertView, this.backgroundTopColor, this.backgroundBottomColor);
            ViewUtil.setTextColorWithShadow((TextView) holder.getView(R.id.tv_nomor_perdana), this.textColor, this.textOutlineColor);
            ViewUtil.setTextColorWithShadow((TextView) holder.getView(R.id.tv_nomor_harga_rp), this.textColor, this.textOutlineColor);
        } else {
            holder = (NomorViewHolder) convertView.getTag();
        }

        NomorInfo nomor = getNomor(position);
        ((TextView) holder.getView(R.id.tv_nomor_perdana)).setText(nomor.number);
        // For example, a price of 25 becomes 25000 and is formatted as "25,000".
        String rupiah = NumberFormat.getNumberInstance(Locale.US).format(nomor.price * 1000);
        ((TextView) holder.getView(R.id.tv_nomor_harga_rp)).setText(parent.getContext().getString(R.string.harga_nomor_rupiah, rupiah));
        // Updated on every bind so the click handler sees the current row.
        holder.setPosition(position);
        return convertView;
    }

    public void setOnNomorClickListener(OnNomorClickListener listener) {
        this.listener = listener;
    }

    public interface OnNomorClickListener {
        void onNomorClicked(NomorInfo nomor);
    }

    public static class NomorInfo {
        public String number;
        public int price;

        public NomorInfo(String num, int price) {
            this.number = num;
            this.price = price;
        }
        @Override
        public String toString() {
            return this.number + " Rp " + this.price;
        }
    }
}
