/*
 * Shows the backlog message list and keeps it current. When the view is created it redraws the
 * last message JSON cached in preferences. It then subscribes to the bus tag
 * "event_backlog_responese" until destroy and redraws on each non-empty payload. Both paths parse
 * a MsgCountBean and pass its list to showMessages, which rebuilds the adapter and the item
 * clicks. Becoming unhidden, or resuming while visible, posts an empty "event_backlog_change"
 * event to ask for fresh data.
 */
package app.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseFragment;
import com.yz.jdd.webview.Router;
import com.yz.jdd.webview.entity.MsgCountBean;

import adapter.MessageAdapter;

import java.util.List;

import bus.BusEvent;
import bus.Tracker;
import callback.EventCallback;
import lifecycle.LifecycleEvent;
import strings.StringUtil;
import util.LogUtil;
import util.PrefUtil;

public class BacklogFragment extends BaseFragment implements View.OnClickListener{

    ListView listView;

    MessageAdapter adapter;

    private Context context;

    /**
     * Builds a fresh adapter on every call instead of updating the old one. The click listener
     * captures this call's list, so a tapped position indexes the data currently shown and opens
     * that message's getNextStip URL in the web view.
     */
    public void showMessages(final List<MsgCountBean.AppMsgVoListBean> messages){
        adapter= new MessageAdapter(context,messages);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = messages.get(position).getNextStip();
                Router.startWebView(context,url);
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept because showMessages and its click listener need a Context. onAttach runs before
        // onCreateView, so this is set before the first showMessages call.
        this.context= context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        listView = ((ListView)view.findViewById(R.id.message_list_view));
        //重新布局时，消息数据还在，需要恢复显示
        String msgJson = PrefUtil.getString(getActivity(), "pref_msg_count","");
        // On a first launch the empty-string default skips parsing and leaves the list without an
        // adapter until a bus payload arrives.
        if (!StringUtil.isEmpty(msgJson)){
            MsgCountBean msgCountBean = new Gson().fromJson(msgJson, MsgCountBean.class);
            showMessages(msgCountBean.getAppMsgVoList());
        }

        //订阅待办消息结果
        Tracker.with(this).tag("event_backlog_responese").bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {
            @Override
            public void call(BusEvent<?> event) {
                String msgJson = (String) event.getData();
                if (!StringUtil.isEmpty(msgJson)) {
                    MsgCountBean msgCountBean = new Gson().fromJson(msgJson, MsgCountBean.class);
                    showMessages(msgCountBean.getAppMsgVoList());
                }

            }
        }).subscribe();

        return view;
    }


    @Override
    public void onClick(View view) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            LogUtil.e("abc onHiddenChanged 为隐藏触发刷新");
            Tracker.getInstance().post("event_backlog_change","");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the refresh when the fragment resumes while hidden. Hidden-to-shown switches post
        // the same event from onHiddenChanged instead.
        if (this.isVisible()) {
            LogUtil.e("abc  onResume 可见触发刷新");
            Tracker.getInstance().post("event_backlog_change","");
        }
    }

}
