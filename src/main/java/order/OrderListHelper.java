/*
 * Drives the two order lists of the order screen through RequestSender, with one
 * ExpandableOrderAdapter each, and reports paging state back through OrderListView. Cash orders
 * load in two levels: loadCashOrders pages through days, and loadCashGroup fills one day's orders;
 * after a refresh the first day is loaded automatically. orderPage and cashPage hold the last page
 * that arrived and advance only on success, so a failed load is retried with the same page number.
 * Order and day loads finish in showPage on success; any failure calls refreshComplete(false)
 * through Answer.
 */
package order;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.main.entity.OrderBean;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.webview.Router;

import java.util.Arrays;

import adapter.ExpandableOrderAdapter;

/**
 * 订单页的数据，每页 PAGE_SIZE 条。收银订单先分页取日子（每天的笔数和金额），刷新后取来第一天的订单并展开，
 * 展开别的一天时再取那一天的；其他类型的订单分页取来后按天归组。不满一页时没有更多。
 * 订单详情经 Router.startOrderDetail 打开。
 */
public class OrderListHelper implements OrderController {

    static final int PAGE_SIZE = 10;

    private final Context context;
    private final OrderListView view;
    private final ExpandableOrderAdapter orderAdapter;
    private final ExpandableOrderAdapter cashAdapter;
    private int orderPage;
    private int cashPage;

    public OrderListHelper(Context context, int groupLayout, OrderListView view) {
        this.context = context;
        this.view = view;
        orderAdapter = new ExpandableOrderAdapter(context, groupLayout);
        cashAdapter = new ExpandableOrderAdapter(context, groupLayout);
    }

    @Override
    public void loadOrders(final boolean refresh, String orderType) {
        // Page numbers start at 1; the next page is computed from the stored one, which is updated
        // only when its answer arrives.
        final int page = refresh ? 1 : orderPage + 1;
        RequestSender.getOrderList(orderType, "", page, PAGE_SIZE, new Answer() {
            @Override
            void onAnswer(Object result) {
                OrderBean[] orders = (OrderBean[]) result;
                orderPage = page;
                // On refresh the old rows are cleared inside the callback, so the list keeps
                // showing them until the new page is in hand.
                if (refresh) {
                    orderAdapter.clear();
                    view.setAdapter();
                }
                orderAdapter.addOrders(Arrays.asList(orders));
                orderAdapter.notifyDataSetChanged();
                // expandGroup is given the group count after adding, not a group position.
                view.expandGroup(orderAdapter.getGroupCount());
                // Example: a page of 7 orders is under PAGE_SIZE 10, so noMore; exactly 10 means
                // hasMore, even if the next page then comes back empty.
                showPage(orders.length, orderAdapter.getGroupCount());
            }
        });
    }

    @Override
    public void loadCashOrders(final boolean refresh) {
        final int page = refresh ? 1 : cashPage + 1;
        RequestSender.getCashOrderDays(page, PAGE_SIZE, new Answer() {
            @Override
            void onAnswer(Object result) {
                OrderBean.Day[] days = (OrderBean.Day[]) result;
                cashPage = page;
                if (refresh) {
                    cashAdapter.clear();
                    view.setCashAdapter();
                }
                cashAdapter.addDays(Arrays.asList(days));
                // The cash adapter is refreshed through the view, while the order adapter is
                // notified directly.
                view.notifyCashAdapter();
                showPage(days.length, cashAdapter.getGroupCount());
                // After a refresh with at least one day, the first day's orders are fetched right
                // away as the first group.
                if (refresh && days.length > 0) {
                    loadCashGroup(true, 0, false);
                }
            }
        });
    }

    @Override
    public void loadCashGroup(final boolean first, final int groupPosition, final boolean more) {
        final OrderBean.Day day = cashAdapter.getGroup(groupPosition);
        // The next page comes from what the day already holds, with integer division: 20 loaded
        // orders give 20 / 10 + 1 = 3.
        final int page = more ? day.orders.size() / PAGE_SIZE + 1 : 1;
        RequestSender.getCashOrders(day.date, page, PAGE_SIZE, new Answer() {
            @Override
            void onAnswer(Object result) {
                // Page 1 replaces the day's orders; later pages append to them.
                if (page == 1) {
                    day.orders.clear();
                }
                day.orders.addAll(Arrays.asList((OrderBean[]) result));
                view.notifyCashAdapter();
                // Picks the follow-up: the first group after a refresh is expanded, a reload of
                // another day scrolls to it, and a load-more only changes the rows.
                if (first) {
                    view.expandFirstCashGroup(true);
                } else if (!more) {
                    view.setCashSelection(groupPosition);
                }
            }
        });
    }

    @Override
    public void showOrderDetail(int groupPosition, int childPosition, boolean isCash, String orderType) {
        OrderBean order = (isCash ? cashAdapter : orderAdapter).getChild(groupPosition, childPosition);
        // Only orderId and shopId come from the row. orderType is passed through, refund and
        // fromPay are fixed to "0", and refundOrderId is empty.
        Router.startOrderDetail(context, order.getOrderId(), orderType, order.getShopId(), "0", "0", "");
    }

    @Override
    public ExpandableOrderAdapter getOrderAdapter() {
        return orderAdapter;
    }

    @Override
    public ExpandableOrderAdapter getCashAdapter() {
        return cashAdapter;
    }

    /**
     * count is this page's size and groupCount the adapter's total, so an empty later page still
     * shows data when earlier pages had rows.
     */
    private void showPage(int count, int groupCount) {
        if (count < PAGE_SIZE) {
            view.noMore();
        } else {
            view.hasMore();
        }
        if (groupCount == 0) {
            view.noData();
        } else {
            view.hasData();
        }
        view.refreshComplete(true);
    }

    /** 成功时交出结果；失败时提示服务端的消息。都结束刷新和加载。 */
    private abstract class Answer implements ResponseCallback {

        /**
         * Receives the raw result object; each caller casts it to the array type its own request
         * returns.
         */
        abstract void onAnswer(Object result);

        @Override
        public void onSuccess(Response_Base response) {
            onAnswer(response.getResultObject());
        }

        @Override
        public void onFail(Response_Base response) {
            // A failure with an empty message ends the refresh without a toast.
            if (!TextUtils.isEmpty(response.getMsg())) {
                Toast.makeText(context, response.getMsg(), Toast.LENGTH_SHORT).show();
            }
            view.refreshComplete(false);
        }

        @Override
        public void onNeedLogin(String msg) {
            // A lost session only stops the refresh indicator; this class shows nothing and starts
            // no login.
            view.refreshComplete(false);
        }
    }
}
