/*
 * Shows a list of coupons as swipeable pages, one inflated item layout per coupon. Callers fill
 * the list with addItem, each CouponItem read from one JSON coupon object. The ViewPager then asks
 * getCount, builds pages with instantiateItem and drops them with destroyItem. The page view
 * itself serves as the key object, which is why isViewFromObject compares by identity.
 */
package cn.m4399.operate.coupon;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import cn.m4399.operate.support.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The pages of the VIP coupon dialog, one coupon each: its quota, name (HTML) and description.
 */
class CouponPagerAdapter extends PagerAdapter {
    /**
     * Pages follow this list by position, and addItem notifies no observer, so the items are added
     * before the adapter is handed to the pager.
     */
    private final List<CouponItem> items = new ArrayList<>();

    void addItem(CouponItem item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        CouponItem item = items.get(position);
        // Inflated with attachToRoot false and then added by hand, so the same view is both in the
        // container and returned as the key that destroyItem later removes.
        View page = LayoutInflater.from(container.getContext())
                .inflate(ResourceUtils.getLayout("m4399_ope_vip_coupon_item"), container, false);
        ((TextView) page.findViewById(ResourceUtils.getId("m4399_ope_id_tv_coupon_quota")))
                .setText(String.valueOf(item.quota));
        ((TextView) page.findViewById(ResourceUtils.getId("m4399_ope_id_tv_coupon_name")))
                .setText(Html.fromHtml(item.name));
        ((TextView) page.findViewById(ResourceUtils.getId("m4399_ope_id_tv_coupon_desc")))
                .setText(item.desc);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * One coupon of the answer's "coupons" list, read as the new-coupon answer is read.
     */
    static class CouponItem {
        final int quota;
        final String name;
        final String desc;

        CouponItem(JSONObject coupon) {
            // Missing keys give 0 and an empty string instead of throwing, so a partial coupon
            // still makes a page.
            quota = coupon.optInt("quota");
            name = coupon.optString("name");
            desc = coupon.optString("desc");
        }
    }
}
