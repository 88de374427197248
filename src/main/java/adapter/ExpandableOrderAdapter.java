/*
 * Feeds an ExpandableListView with orders grouped by day: each group is an OrderBean.Day showing
 * its date, order count and optional amount, and its children are that day's orders. Groups arrive
 * either ready-made through addDays, where the count may exceed the orders loaded so far, or built
 * by addOrders from a date-sorted order list. When an OrderPageView is set, a group with fewer
 * loaded orders than its count gets one extra trailing load-more child, and every child click goes
 * to that view with its positions. None of the mutators calls notifyDataSetChanged, so the caller
 * must.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.yz.jdd.module.main.entity.OrderBean;

import java.util.ArrayList;
import java.util.List;

import listener.OrderPageView;

/**
 * 按天分组的订单。收银订单的组（日期、笔数、金额）来自服务端，订单在展开时取来：设了 OrderPageView 时，点一行交给它，
 * 没取完的组末尾有一行"加载更多"。其他订单取来后按日期归组。
 */
public class ExpandableOrderAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Layout inflated for group rows; it must contain TextViews with android.R.id.text1 and text2,
     * which getGroupView casts and fills.
     */
    private final int groupLayout;
    /**
     * Groups in display order; a group position indexes straight into this list.
     */
    private final List<OrderBean.Day> days = new ArrayList<>();
    /**
     * While null, no load-more row is counted and child rows get no click listener.
     */
    private OrderPageView pageView;

    public ExpandableOrderAdapter(Context context, int groupLayout) {
        this.context = context;
        this.groupLayout = groupLayout;
    }

    public void setPageView(OrderPageView pageView) {
        this.pageView = pageView;
    }

    public void clear() {
        days.clear();
    }

    public void addDays(List<OrderBean.Day> more) {
        // Appends without merging, so a day whose date equals the current last group's date
        // becomes a second group.
        days.addAll(more);
    }

    /** 订单已按日期排好，同一天的接在最后一组后面。 */
    public void addOrders(List<OrderBean> orders) {
        for (OrderBean order : orders) {
            // Only the last group is compared, so the input must be sorted by date; e.g. dates A,
            // A, B, A give three groups A(2), B(1), A(1).
            OrderBean.Day day = days.isEmpty() ? null : days.get(days.size() - 1);
            if (day == null || !TextUtils.equals(day.date, order.getPayDate())) {
                day = new OrderBean.Day();
                day.date = order.getPayDate();
                days.add(day);
            }
            day.orders.add(order);
            // count rises with each order, so for a group built here orders and count match and
            // getChildrenCount adds no load-more row.
            day.count++;
        }
    }

    @Override
    public int getGroupCount() {
        return days.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        OrderBean.Day day = days.get(groupPosition);
        // Example: a day with count 20 and 10 loaded orders reports 11 children when pageView is
        // set (the 11th is the load-more row) and 10 when not.
        return day.orders.size() + (pageView != null && day.orders.size() < day.count ? 1 : 0);
    }

    @Override
    public OrderBean.Day getGroup(int groupPosition) {
        return days.get(groupPosition);
    }

    @Override
    public OrderBean getChild(int groupPosition, int childPosition) {
        // Valid only for childPosition below orders.size(); the load-more position has no order
        // behind it.
        return days.get(groupPosition).orders.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which change as groups are added or cleared.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is reused when offered, so every field below is set again on each call.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(groupLayout, parent, false);
        OrderBean.Day day = days.get(groupPosition);
        ((TextView) view.findViewById(android.R.id.text1)).setText(day.date);
        ((TextView) view.findViewById(android.R.id.text2)).setText(day.count + "笔" + (day.amount == null ? "" : "  ¥" + day.amount));
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        List<OrderBean> orders = days.get(groupPosition).orders;
        // The position one past the last order is the load-more row, present only when
        // getChildrenCount added it.
        final boolean more = childPosition == orders.size();
        TextView amountView = view.findViewById(android.R.id.text1);
        TextView infoView = view.findViewById(android.R.id.text2);
        if (more) {
            amountView.setText("加载更多");
            infoView.setText("");
        } else {
            OrderBean order = orders.get(childPosition);
            amountView.setText("¥" + order.getTotalAmount());
            infoView.setText("订单号 " + order.getOrderId() + "  " + statusName(order.getStatus()));
        }
        if (pageView != null) {
            // Set anew on each bind because the captured positions and the more flag belong to
            // this binding, not to the recycled view.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageView.layoutOnClick(more, groupPosition, childPosition);
                }
            });
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Maps server status codes to labels; an unknown or null status gives an empty string, since
     * equals is called on the literals.
     */
    private static String statusName(String status) {
        if ("paid".equals(status)) {
            return "收款成功";
        } else if ("paying".equals(status)) {
            return "待付款";
        } else if ("failed".equals(status)) {
            return "收款失败";
        }
        return "closed".equals(status) ? "已关闭" : "";
    }
}
