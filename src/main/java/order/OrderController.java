package order;

import adapter.ExpandableOrderAdapter;

/**
 * 订单页的数据：分页取收银订单（按天分组）和其他类型的订单，打开订单详情。
 */
public interface OrderController {

    /** 其他类型的订单：refresh 为 true 时取第一页，否则取下一页。 */
    void loadOrders(boolean refresh, String orderType);

    /** 收银订单的日子：refresh 为 true 时取第一页并取来第一天的订单，否则取下一页。 */
    void loadCashOrders(boolean refresh);

    /** 一天的收银订单：more 为 true 时取下一页，否则重新取第一页；first 为 true 时是刷新后的第一组。 */
    void loadCashGroup(boolean first, int groupPosition, boolean more);

    void showOrderDetail(int groupPosition, int childPosition, boolean isCash, String orderType);

    ExpandableOrderAdapter getOrderAdapter();

    ExpandableOrderAdapter getCashAdapter();
}
