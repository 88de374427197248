/*
 * Backs a list or grid of home-page menu entries: each MenuInfoBean.ConfigBean becomes one
 * item_home_menu cell with its title text and an icon loaded from its imgUrl through a
 * BannerImageLoader.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.module.main.entity.MenuInfoBean;

import java.util.List;

import loader.BannerImageLoader;

/**
 * 首页的动态菜单：每项一格，图标和标题。
 */
public class HomeMenuAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held as passed in, not copied; getCount and getView read it on every call.
     */
    private final List<MenuInfoBean.ConfigBean> menus;
    /**
     * One loader shared by every cell of this adapter.
     */
    private final BannerImageLoader imageLoader = new BannerImageLoader();

    public HomeMenuAdapter(Context context, List<MenuInfoBean.ConfigBean> menus) {
        this.context = context;
        this.menus = menus;
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public MenuInfoBean.ConfigBean getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is refilled in full: title and icon are both set again for the new
        // position.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_home_menu, parent, false);
        ((TextView) view.findViewById(R.id.tv_menu_name)).setText(menus.get(position).title);
        imageLoader.displayImage(context, menus.get(position).imgUrl, (ImageView) view.findViewById(R.id.iv_menu_icon));
        return view;
    }
}
