/*
 * Shows orders in two stacked expandable lists, a cash-order list and a typed list, each inside
 * its own pull-to-refresh layout. A type popup under the title switches between them. The title
 * text doubles as mode state: the callbacks compare it with "收银订单" to decide which refresh layout,
 * empty view or list to act on. An OrderListHelper controller does the loading and is handed this
 * fragment as its OrderListView, whose methods here manage spinners, empty views and adapters. The
 * cash list's scroll listener tracks whether the user is near the top, and onNewOrder uses that to
 * choose between auto-refreshing and showing the back-to-top button.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseFragment;
import com.yz.jdd.module.main.FilterActivity;
import com.yz.jdd.module.main.entity.OrderTypeBean;
import com.yz.jdd.widget.MyPopupWindow;

import listener.OrderPageView;
import adapter.ExpandableOrderAdapter;
import adapter.OrderTypeAdapter;
import order.OrderController;
import order.OrderListHelper;
import order.OrderListView;
import util.LogUtil;

import java.util.ArrayList;

public class OrderListFragment extends BaseFragment implements OrderListView, OrderPageView {

    private ExpandableOrderAdapter adapter;

    private OrderController controller;

    public MyPopupWindow popupWindow;

    private Drawable arrowDown;
    private Drawable arrowUp;

    private ArrayList<OrderTypeBean> orderTypes;

    /**
     * Type code passed to loadOrders. It starts at "1" and is replaced by the tapped popup row
     * index as a string, so rows 1 to 3 give "1" to "3".
     */
    private String orderType = "1";
    /**
     * Written by the cash list scroll listener. It is true while the estimated scrolled distance
     * is at most one list height.
     */
    private boolean atTop = false;

    //普通订单
    LinearLayout emptyLayout;
    public SmartRefreshLayout refreshLayout;
    public ExpandableListView groupList;
    ImageView filterButton;

    //收银订单
    LinearLayout emptyCashLayout;
    public SmartRefreshLayout cashRefreshLayout;
    public ExpandableListView cashList;

    private TextView titleView;
    private TextView backToTopButton;

    private View popupView;
    private OrderTypeAdapter typeAdapter;
    private ListView popupList;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_list, container, false);

        filterButton = (ImageView) view.findViewById(R.id.filter_order);

        popupView = View.inflate(getActivity(), R.layout.layout_popup_type_list, null);
        popupList = popupView.findViewById(R.id.popup_list);

        titleView = view.findViewById(R.id.title);
        // Both arrows are loaded once. The title shows arrowUp while the type popup is open and
        // arrowDown otherwise.
        arrowDown = getResources().getDrawable(R.drawable.arrow_down);
        arrowUp = getResources().getDrawable(R.drawable.arrow_up);
        // The fragment starts in cash-order mode. Because the title is set here, the mode check
        // just before returning loads cash orders first.
        titleView.setText("收银订单");
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDown, null);
        backToTopButton = (TextView) view.findViewById(R.id.back_to_top);
        emptyLayout = (LinearLayout) view.findViewById(R.id.show_on_empty);
        emptyCashLayout = (LinearLayout) view.findViewById(R.id.show_on_empty_cash);

        // Created before any listener below can fire, since every refresh, load-more and click
        // path goes through it.
        controller = new OrderListHelper(getActivity(), R.layout.group_layout, this);

        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshLayout);
        groupList = (ExpandableListView) view.findViewById(R.id.group_list);

        cashRefreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshLayout_cash);
        cashList = (ExpandableListView) view.findViewById(R.id.group_list_cash);



        cashList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Caches each row's last seen height and top, keyed by adapter position. It only fills
            // in rows that have been the first visible row, so rows skipped by a fast fling add
            // zero height.
            private SparseArray sizes = new SparseArray(0);
            private int firstVisible = 0;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisible = firstVisibleItem;
                // Only the topmost child is measured. With no children nothing is recorded and
                // atTop keeps its old value.
                View v = view.getChildAt(0);
                if (v != null) {
                    ChildSize s = (ChildSize) sizes.get(firstVisibleItem);
                    if (s == null) {
                        s = new ChildSize();
                    }
                    s.height = v.getHeight();
                    s.top = v.getTop();

                    // Stores the entry under this position. Scrolling over the row again refreshes
                    // its measurement in the same object.
                    sizes.append(firstVisibleItem, s);


                    if (scrolledHeight() > cashList.getHeight()) {
                        //滚动距离超过列表高度，不在顶部
                        atTop = false;
                    } else {
                        atTop = true;
                    }

                }
            }

            // Estimates the pixels scrolled: the sum of cached heights above the first visible
            // row, minus that row's top, which is zero or negative. Example: rows 0 and 1 cached
            // at 100 px and row 2 first visible with top -30 give 200 - (-30) = 230. With an 800
            // px list that still counts as at top.
            private int scrolledHeight() {
                int h = 0;
                for (int i = 0; i < firstVisible; i++) {
                    ChildSize s = (ChildSize) sizes.get(i);
                    if (s != null) {
                        h += s.height;
                    }
                }
                ChildSize s = (ChildSize) sizes.get(firstVisible);
                if (s == null) {
                    s = new ChildSize();
                }
                return h - s.top;
            }

            class ChildSize {
                int height = 0;
                int top = 0;
            }

        });

        //订单筛选
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current title text as "isCashList" and the current type code, so the
                // filter screen can tell which list is active. The empty Bundle adds no extras.
                Intent intent = new Intent(getActivity(), FilterActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtra("isCashList", titleView.getText());
                intent.putExtra("orderType", orderType);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        //订单类型选择
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    // The popup anchors below the title's parent. That parent must be a
                    // RelativeLayout, or this cast throws ClassCastException.
                    showTypePopup(titleView, (RelativeLayout) titleView.getParent());
                }
            }
        });
        //回到顶部
        backToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cash mode scrolls back to the first row before auto-refreshing. The typed list
                // only refreshes.
                if ("收银订单".equals(titleView.getText())) {
                    try {
                        cashList.smoothScrollToPosition(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cashRefreshLayout.autoRefresh();
                } else {
                    refreshLayout.autoRefresh();
                }
            }
        });
        //普通订单
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                // Pull-down passes true and load-more passes false. Both reuse the orderType last
                // chosen in the popup.
                controller.loadOrders(true, orderType);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                controller.loadOrders(false, orderType);
            }
        });
        //收银订单
        cashRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                controller.loadCashOrders(true);
            }
        });
        cashRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                controller.loadCashOrders(false);
            }
        });

        initOrderTypes();
        if ("收银订单".equals(titleView.getText())) {
            controller.loadCashOrders(true);
        } else {
            controller.loadOrders(true, orderType);
        }

        return view;
    }

    /**
     * Popup rows in display order. Index 0 is the cash-order mode and is the only row marked
     * selected at start, which matches the initial title.
     */
    public void initOrderTypes() {
        orderTypes = new ArrayList<>();
        orderTypes.add(new OrderTypeBean("收银订单", "1", true));
        orderTypes.add(new OrderTypeBean("POS点餐", "2", false));
        orderTypes.add(new OrderTypeBean("外卖订单", "3", false));
        orderTypes.add(new OrderTypeBean("异常订单", "4", false));
    }

    private void showTypePopup(final TextView typeView, RelativeLayout parent) {
        // A new window is built on each open around the same inflated popupView, so the listeners
        // below are registered again every time.
        popupWindow = new MyPopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Tapping the popup's background layout closes it. This takes the place of outside-touch
        // dismissal, which is turned off below.
        popupView.findViewById(R.id.order_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopup();
            }
        });

        typeAdapter = new OrderTypeAdapter(getActivity(), orderTypes);
        popupList.setAdapter(typeAdapter);
        popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                LogUtil.e("刷新列表-----------" + orderTypes.get(i).getTypeName());
                typeView.setText(orderTypes.get(i).getTypeName());
                // Clears every selection flag and marks only the tapped row. The type adapter is
                // rebuilt from these flags the next time the popup opens.
                for (int temp = 0; temp < orderTypes.size(); temp++) {
                    orderTypes.get(temp).setSelect(false);
                }
                orderTypes.get(i).setSelect(true);
                // Row 0 shows the cash layout and reloads it. Other rows store i as the type code,
                // show the typed layout and reload it. Each branch hides the other mode's empty
                // view so it cannot stay visible behind the new list.
                if (i == 0) {
                    cashRefreshLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);

                    controller.loadCashOrders(true);
                } else {
                    orderType = i + "";
                    cashRefreshLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    emptyCashLayout.setVisibility(View.GONE);

                    controller.loadOrders(true, orderType);
                }
                dismissPopup();
            }
        });
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.pop_down_anim);
        popupWindow.update();
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(dw);
        // Resets the arrow however the popup closes: row tap, background tap or the title toggle.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                typeView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDown, null);
            }
        });
        typeView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowUp, null);

        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(parent);
        }
    }

    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void setAdapter() {
        // Runs once the controller's order adapter exists. Group clicks return true, so tapping a
        // header never collapses it. Child taps open the detail for the current orderType.
        adapter = controller.getOrderAdapter();
        groupList.setAdapter(adapter);

        groupList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        groupList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                controller.showOrderDetail(groupPosition, childPosition, false, orderType);
                return true;
            }
        });

    }

    @Override
    public void expandGroup(int groupCount) {
        // Keeps every group open, matching the group click listener that blocks collapsing.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            groupList.expandGroup(i);
        }
    }

    @Override
    public void layoutOnClick(boolean loadMore, int groupPosition, int childPosition) {
        // The load-more row fetches the group's next page, and an order row opens the detail with type "0".
        if (loadMore) {
            controller.loadCashGroup(false, groupPosition, true);
        } else {
            controller.showOrderDetail(groupPosition, childPosition, true, "0");
        }
    }

    @Override
    public void setController(OrderListHelper controller) {
        this.controller = controller;
    }

    @Override
    public void refreshComplete(boolean result) {
        // Stops both the refresh and the load-more spinner of whichever layout the title selects,
        // since either may be pending. A successful result also hides the back-to-top button shown
        // by showNewOrderAnimation.
        if (!"收银订单".equals(titleView.getText())) {
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadMore();
        } else {
            cashRefreshLayout.finishRefresh();
            cashRefreshLayout.finishLoadMore();
        }
        if (result) {
            if (backToTopButton.getVisibility() == View.VISIBLE) {
                backToTopButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void noMore() {
        // noMore and hasMore each toggle both the no-more-data footer and load-more itself, on the
        // layout the title selects.
        if ("收银订单".equals(titleView.getText())) {
            cashRefreshLayout.setNoMoreData(true);
            cashRefreshLayout.setEnableLoadMore(false);
        } else {
            refreshLayout.setNoMoreData(true);
            refreshLayout.setEnableLoadMore(false);
        }
    }

    @Override
    public void hasMore() {
        if ("收银订单".equals(titleView.getText())) {
            cashRefreshLayout.setEnableLoadMore(true);
            cashRefreshLayout.setNoMoreData(false);
        } else {
            refreshLayout.setEnableLoadMore(true);
            refreshLayout.setNoMoreData(false);
        }
    }

    @Override
    public void noData() {
        if (!"收银订单".equals(titleView.getText())) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyCashLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hasData() {
        if (!"收银订单".equals(titleView.getText())) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyCashLayout.setVisibility(View.GONE);
        }
    }

    public void onNewOrder() {
        showToast("您有新订单!");
        // Only reacts while cash mode is on screen. Near the top it scrolls to row 0 and refreshes
        // at once. Further down it shows the back-to-top button instead and leaves the scroll
        // position alone.
        if (cashRefreshLayout != null && cashRefreshLayout.getVisibility() == View.VISIBLE) {
            if (atTop) {
                try {
                    cashList.smoothScrollToPosition(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cashRefreshLayout.autoRefresh();
            } else {
                showNewOrderAnimation();
            }
        }
    }

    public void showNewOrderAnimation() {
        backToTopButton.setVisibility(View.VISIBLE);
        // Scales height from 0 to full over 2 s while width stays fixed. The default pivot is the
        // top edge, so the button unrolls downward.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
        scaleAnimation.setDuration(2000);
        backToTopButton.startAnimation(scaleAnimation);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Public entry points that reload a list with true, as a pull-down does, whichever mode is
     * showing. refreshOrders uses the last chosen type.
     */
    public void refreshCashOrders() {
        controller.loadCashOrders(true);
    }

    public void refreshOrders() {
        controller.loadOrders(true, orderType);
    }

    @Override
    public void setCashAdapter() {
        // Passes this fragment to the cash adapter as its OrderPageView. Returning false from
        // group clicks lets headers expand normally, which triggers the expand listener set in
        // expandFirstCashGroup.
        controller.getCashAdapter().setPageView(this);
        cashList.setAdapter(controller.getCashAdapter());
        cashList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });
    }

    @Override
    public void notifyCashAdapter() {
        controller.getCashAdapter().notifyDataSetChanged();
    }

    /**
     * One-shot flag. When true, the next group expansion skips loading that group's data, and the
     * flag then resets to false.
     */
    boolean ignoreExpand;

    @Override
    public void expandFirstCashGroup(boolean expand) {
        ignoreExpand = expand;
        // Accordion behaviour: expanding one group collapses all others, then loads the expanded
        // group unless ignoreExpand suppresses it. expandFirstCashGroup(true) therefore opens
        // group 0 without a load, while a later user tap does load.
        cashList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                LogUtil.e("---------------------onGroupExpand------------------------------------");
                int count = cashList.getExpandableListAdapter().getGroupCount();
                for (int i = 0; i < count; i++) {
                    if (i != groupPosition) {
                        cashList.collapseGroup(i);
                    }
                }
                if (!ignoreExpand) {
                    controller.loadCashGroup(false, groupPosition, false);
                }
                ignoreExpand = false;
            }
        });
        cashList.expandGroup(0);
    }

    @Override
    public void setCashSelection(int current) {
        try {
            cashList.setSelection(current);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
