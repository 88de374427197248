/*
 * Lists order types in a checked row whose check mark mirrors each OrderTypeBean's isSelect flag,
 * so the selection lives in the beans and the list redraws it from them.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.yz.jdd.module.main.entity.OrderTypeBean;

import java.util.List;

/**
 * 订单类型弹窗的列表：每种一行，选中的打勾。
 */
public class OrderTypeAdapter extends ArrayAdapter<OrderTypeBean> {

    public OrderTypeAdapter(Context context, List<OrderTypeBean> orderTypes) {
        super(context, android.R.layout.simple_list_item_checked, orderTypes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The built-in checked-item layout's root is itself a CheckedTextView, so the superclass's
        // view can be cast and reused directly.
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTypeName());
        view.setChecked(getItem(position).isSelect());
        return view;
    }
}
