package com.scwang.smartrefresh.layout.listener;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * 替身（stand-in）：SmartRefreshLayout 的加载更多监听，内容滑到底时被调；做完后调 refreshLayout.finishLoadMore()。
 */
public interface OnLoadMoreListener {

    void onLoadMore(@NonNull RefreshLayout refreshLayout);
}
