package com.scwang.smartrefresh.layout.listener;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * 替身（stand-in）：SmartRefreshLayout 的刷新监听，下拉或 autoRefresh() 时被调；做完后调 refreshLayout.finishRefresh()。
 */
public interface OnRefreshListener {

    void onRefresh(@NonNull RefreshLayout refreshLayout);
}
