/*
 * Robolectric tests of the orders tab and the order filter screen, driven through MainScreen
 * against orders seeded on the local server. Orders are added on the server before the screen
 * opens or before a refresh, and the tests then read the list adapters, visibility of the empty
 * and back-to-top views, and the H5 detail address that a row click opens. The helpers pull a list
 * up at its end to load more and pick an order type from the title popup. Order ids and the cash,
 * non-cash and abnormal split seen in the assertions are as the server assigns them.
 */
package app.home;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.module.main.FilterActivity;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adapter.ExpandableOrderAdapter;

@RunWith(RobolectricTestRunner.class)
public class OrderListFragmentTest {

    /**
     * ISO date of the day the tests run, the format the server takes for order dates.
     */
    private static final String TODAY = LocalDate.now().toString();

    private MainScreen screen;
    private OrderListFragment orders;

    @Before
    public void start() throws Exception {
        screen = new MainScreen();
    }

    @After
    public void stop() {
        screen.server.stop();
    }

    /** Twelve cash orders today and one on each of the eleven days before; the orders tab shown. */
    private void openWithTwelveDays() throws Exception {
        // Twelve cash orders of 2.00 today, so today's header must read 12 orders totalling 24.00.
        for (int i = 0; i < 12; i++) {
            screen.server.addOrder(MainScreen.ACCOUNT, "0", TODAY, "2.00");
        }
        // One 1.00 order on each of the eleven earlier days, making twelve day groups in all, two
        // more than the first page shows.
        for (int i = 1; i < 12; i++) {
            screen.server.addOrder(MainScreen.ACCOUNT, "0", LocalDate.now().minusDays(i).toString(), "1.00");
        }
        screen.open();
        screen.activity.findViewById(R.id.tab_order).performClick();
        orders = screen.fragment("order");
        // The list is ready once it has an adapter and the first day is expanded.
        await(() -> orders.cashList.getExpandableListAdapter() != null && orders.cashList.isGroupExpanded(0));
    }

    private ExpandableOrderAdapter cash() {
        return (ExpandableOrderAdapter) orders.cashList.getExpandableListAdapter();
    }

    /** Scrolls the list to its end and pulls up there. */
    private static void pullUp(ListView list) {
        // The list must sit at its last row, otherwise the pull is taken as an ordinary scroll.
        list.setSelection(list.getCount() - 1);
        // Runs the pending layout so the selection takes effect before the touch events.
        shadowOf(Looper.getMainLooper()).idle();
        // The pull is handled by the refresh layout that wraps the list, so the events go to the
        // parent.
        View layout = (View) list.getParent();
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        // Down at y 300 and up at y 100 is a 200 pixel upward pull at the end, which asks for the
        // next page.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 100, 0));
    }

    private void pickType(int position) {
        screen.view("order", R.id.title).performClick();
        // Clicking the title must open the popup, and picking a row must close it again.
        assertTrue(orders.popupWindow.isShowing());
        ((ListView) orders.popupWindow.getContentView().findViewById(R.id.popup_list)).performItemClick(null, position, position);
        assertFalse(orders.popupWindow.isShowing());
    }

    @Test
    public void cashOrdersComeByDayWithOnlyTheFirstDayOpen() throws Exception {
        openWithTwelveDays();
        // Ten groups means the first page of days, not all twelve.
        assertEquals(10, cash().getGroupCount());
        assertEquals("12笔  ¥24.00", ((TextView) cash().getGroupView(0, true, null, orders.cashList).findViewById(android.R.id.text2)).getText());
        // Eleven children are ten orders plus a last row at index 10 that loads the rest of the
        // day when clicked.
        assertEquals(11, cash().getChildrenCount(0));
        cash().getChildView(0, 10, true, null, orders.cashList).performClick();
        await(() -> cash().getChildrenCount(0) == 12);
        cash().getChildView(0, 0, false, null, orders.cashList).performClick();
        String detail = MainScreen.nextPage();
        // The first row of today opens the detail page of order 12 as a cash order.
        assertTrue(detail, detail.contains("vuepages/index.html#/orderDetail?") && detail.contains("&orderId=12&orderType=0&"));

        orders.cashList.expandGroup(2);
        orders.cashList.expandGroup(3);
        // Days other than the first load their orders only when expanded, one order each here.
        await(() -> cash().getGroup(2).orders.size() == 1 && cash().getGroup(3).orders.size() == 1);
        for (int i = 0; i < cash().getGroupCount(); i++) {
            // Expanding a day collapses the others, so after expanding 2 and then 3 only group 3
            // stays open.
            assertEquals(i == 3, orders.cashList.isGroupExpanded(i));
        }

        pullUp(orders.cashList);
        // Pulling up at the end loads the two remaining days.
        await(() -> cash().getGroupCount() == 12);
    }

    @Test
    public void theFirstDayTheUserOpensShowsItsOrders() throws Exception {
        openWithTwelveDays();
        orders.cashList.expandGroup(1);
        await(() -> cash().getGroup(1).orders.size() == 1);
    }

    @Test
    public void theTitlePopupSwitchesTheTypeWithItsOwnEmptyViewAndTheFilterKeepsTheLastOtherType() throws Exception {
        // Only type 1 orders exist, so the cash list starts empty and shows its empty view.
        for (int i = 0; i < 12; i++) {
            screen.server.addOrder(MainScreen.ACCOUNT, "1", TODAY, "8.00");
        }
        screen.open();
        screen.activity.findViewById(R.id.tab_order).performClick();
        orders = screen.fragment("order");
        await(() -> screen.view("order", R.id.show_on_empty_cash).getVisibility() == View.VISIBLE);

        pickType(1);
        assertEquals("POS点餐", ((TextView) screen.view("order", R.id.title)).getText().toString());
        // Picking type 1 swaps the cash layout for the layout of the other types and hides the
        // cash empty view.
        assertEquals(View.GONE, orders.cashRefreshLayout.getVisibility());
        assertEquals(View.VISIBLE, orders.refreshLayout.getVisibility());
        assertEquals(View.GONE, screen.view("order", R.id.show_on_empty_cash).getVisibility());
        await(() -> orders.groupList.getExpandableListAdapter() != null && orders.groupList.isGroupExpanded(0));
        // The first page of that list holds ten of the twelve orders; the pull-up below loads the
        // other two.
        assertEquals(10, orders.groupList.getExpandableListAdapter().getChildrenCount(0));
        pullUp(orders.groupList);
        await(() -> orders.groupList.getExpandableListAdapter().getChildrenCount(0) == 12);
        orders.groupList.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is the first order under the day header at position 0.
        orders.groupList.performItemClick(orders.groupList.getChildAt(1), 1, 0);
        assertTrue(MainScreen.nextPage().contains("&orderId=1-12&orderType=1&"));

        pickType(2);
        // Type 2 has no orders, so its own empty view appears.
        await(() -> screen.view("order", R.id.show_on_empty).getVisibility() == View.VISIBLE);
        pickType(0);
        assertEquals(View.VISIBLE, orders.cashRefreshLayout.getVisibility());
        assertEquals(View.GONE, screen.view("order", R.id.show_on_empty).getVisibility());
        screen.view("order", R.id.filter_order).performClick();
        Intent filter = MainScreen.nextStarted(FilterActivity.class.getName());
        assertEquals("收银订单", filter.getCharSequenceExtra("isCashList").toString());
        // The filter gets the cash label together with the last non-cash type picked, 2, rather
        // than the cash type 0.
        assertEquals("2", filter.getStringExtra("orderType"));
    }

    @Test
    public void theFilterFindsTheDaysOrdersOfTheShownType() throws Exception {
        // Three orders are seeded: a cash order today, a cash order and a type 3 order on the
        // searched date.
        screen.server.addOrder(MainScreen.ACCOUNT, "0", TODAY, "6.00");
        screen.server.addOrder(MainScreen.ACCOUNT, "0", "2026-01-02", "4.00");
        screen.server.addOrder(MainScreen.ACCOUNT, "3", "2026-01-02", "9.00");
        // Started with the cash label even though orderType is 3; the search must still return the
        // cash order of that date.
        FilterActivity cash = Robolectric.buildActivity(FilterActivity.class,
                new Intent().putExtra("isCashList", (CharSequence) "收银订单").putExtra("orderType", "3")).setup().get();
        ListView found = cash.findViewById(R.id.filter_list);
        ((TextView) cash.findViewById(R.id.edt_filter_date)).setText("2026-01-02");
        cash.findViewById(R.id.tv_filter_search).performClick();
        await(() -> found.getCount() == 1);
        // The row reads amount then order number; today's order is left out because only the
        // searched date counts.
        assertEquals("¥4.00  订单号 2", found.getAdapter().getItem(0));
        found.performItemClick(null, 0, 0);
        assertTrue(MainScreen.nextPage().contains("&orderId=2&orderType=0&"));

        // The abnormal label with type 3 finds only the type 3 order of that date.
        FilterActivity abnormal = Robolectric.buildActivity(FilterActivity.class,
                new Intent().putExtra("isCashList", (CharSequence) "异常订单").putExtra("orderType", "3")).setup().get();
        ListView other = abnormal.findViewById(R.id.filter_list);
        ((TextView) abnormal.findViewById(R.id.edt_filter_date)).setText("2026-01-02");
        abnormal.findViewById(R.id.tv_filter_search).performClick();
        await(() -> other.getCount() == 1);
        assertEquals("¥9.00  订单号 3-1", other.getAdapter().getItem(0));
    }

    @Test
    public void aNewOrderAwayFromTheTopShowsTheBackToTopButton() throws Exception {
        openWithTwelveDays();
        View backToTop = screen.view("order", R.id.back_to_top);
        // Sixteen steps of 30 pixels move the list 480 pixels from the top, idling after each so
        // scroll state updates.
        for (int i = 0; i < 16; i++) {
            orders.cashList.scrollListBy(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen.server.addOrder(MainScreen.ACCOUNT, "0", TODAY, "3.00");
        // A new order arriving while the list is away from the top shows the back-to-top button.
        orders.onNewOrder();
        assertEquals(View.VISIBLE, backToTop.getVisibility());
        backToTop.performClick();
        // Clicking it returns to the top, hides the button and reloads today's group with the
        // thirteenth order.
        await(() -> backToTop.getVisibility() == View.GONE && cash().getGroupCount() > 0 && cash().getGroup(0).count == 13);

        screen.server.addOrder(MainScreen.ACCOUNT, "0", TODAY, "1.00");
        orders.onNewOrder();
        // At the top a new order keeps the button hidden and just refreshes the group to fourteen.
        assertEquals(View.GONE, backToTop.getVisibility());
        await(() -> cash().getGroup(0).count == 14);
    }
}
