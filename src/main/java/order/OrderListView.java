package order;

/**
 * 订单页：OrderController 取到数据后让它显示。
 */
public interface OrderListView {

    /** 其他订单的 adapter 换新后挂到列表上。 */
    void setAdapter();

    /** 展开其他订单的各组。 */
    void expandGroup(int groupCount);

    void setController(OrderListHelper controller);

    /** 结束刷新和加载更多；result 为 true 时是成功的。 */
    void refreshComplete(boolean result);

    void noMore();

    void hasMore();

    void noData();

    void hasData();

    /** 收银订单的 adapter 换新后挂到列表上。 */
    void setCashAdapter();

    void notifyCashAdapter();

    /** 展开收银订单的第一组；expand 为 true 时这次展开不再去取这一组。 */
    void expandFirstCashGroup(boolean expand);

    void setCashSelection(int current);
}
