/*
 * Shows pending-message entries in a two-line system row: the title on the first line and the
 * count with a pending label on the second.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.yz.jdd.webview.entity.MsgCountBean;

import java.util.List;

/**
 * 待办消息列表：每条一行，标题和待办笔数。
 */
public class MessageAdapter extends ArrayAdapter<MsgCountBean.AppMsgVoListBean> {

    public MessageAdapter(Context context, List<MsgCountBean.AppMsgVoListBean> messages) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and writes the item's toString into text1,
        // which is then overwritten with the title.
        View view = super.getView(position, convertView, parent);
        MsgCountBean.AppMsgVoListBean message = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(message.getTitle());
        ((TextView) view.findViewById(android.R.id.text2)).setText(message.getCount() + " 条待处理");
        return view;
    }
}
