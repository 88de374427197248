/*
 * Read-only holder for the backlog answer: a list of entries, each with a title, a pending count
 * and a nextStip address, exposed through getters only.
 */
package com.yz.jdd.webview.entity;

import java.util.List;

/**
 * 待办消息（服务端 backlog 的答复，缓存在 pref "pref_msg_count"）：每条有标题、待办笔数和点开的页面地址。
 */
public class MsgCountBean {
    private List<AppMsgVoListBean> appMsgVoList;

    public List<AppMsgVoListBean> getAppMsgVoList() {
        return appMsgVoList;
    }

    public static class AppMsgVoListBean {
        private String title;
        private int count;
        private String nextStip;

        public String getTitle() {
            return title;
        }

        public int getCount() {
            return count;
        }

        public String getNextStip() {
            return nextStip;
        }
    }
}
