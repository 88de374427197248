package listener;

/**
 * 收银订单列表的行被点时，ExpandableOrderAdapter 交给它：loadMore 为 true 是组末尾的"加载更多"行，
 * 否则是一笔订单。
 */
public interface OrderPageView {

    void layoutOnClick(boolean loadMore, int groupPosition, int childPosition);
}
