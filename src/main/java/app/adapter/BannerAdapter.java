/*
 * Supplies ViewPager pages for a list of banners. Each page is an inflated item_banner showing the
 * banner's name, and its image when ItemHolder.showArt can show it as a local content uri. A tap
 * on a page starts SongByCatActivity with the banner's id and name and the banner string as the
 * type. Pages are added to the container when created and removed when destroyed. The page view
 * itself serves as the key object.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.melvario.music.R;
import com.melvario.music.SongByCatActivity;

import java.util.ArrayList;

import app.model.Banner;

/**
 * One page per banner showing its name; a tap opens the banner's songs.
 */
public class BannerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<Banner> banners;

    public BannerAdapter(Context context, ArrayList<Banner> banners) {
        this.context = context;
        this.banners = banners;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view as its key, so a page matches its key only when
        // they are the same object.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // final so the click listener below can read the banner of this page.
        final Banner banner = banners.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.item_banner, container, false);
        ((TextView) page.findViewById(R.id.tv_item_title)).setText(banner.getName());
        ItemHolder.showArt(page.findViewById(R.id.iv_item_image), banner.getImage());
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SongByCatActivity.class);
                intent.putExtra("type", context.getString(R.string.banner));
                intent.putExtra("id", banner.getId());
                intent.putExtra("name", banner.getName());
                context.startActivity(intent);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
