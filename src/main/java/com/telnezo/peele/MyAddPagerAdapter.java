/*
 * Feeds a ViewPager with ad images loaded from URLs. Tapping a page opens its matching link
 * through ACTION_VIEW, and a row of dot indicators below the pager marks the page in view. images
 * sets the page count, and ad_urls is read at the same index. setPrimaryItem rebuilds the dots
 * only when the shown page changes.
 */
package com.telnezo.peele;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyAddPagerAdapter extends PagerAdapter {

    Context context;
    String[] images;
    private String[] ad_urls;
    RelativeLayout slideBox;
    LayoutInflater layoutInflater;
    ImageLoader imageLoader;
    private TextView[] dots;
    private LinearLayout dotsLayout;
    /**
     * Starts at -1, which matches no page, so the first setPrimaryItem call always draws the dots.
     */
    private int shownPage = -1;

    public MyAddPagerAdapter(Context context, String[] images, LinearLayout dots_layout, RelativeLayout slide_box, String[] ad_urls) {
        this.context = context;
        this.images = images;
        this.dotsLayout = dots_layout;
        this.slideBox = slide_box;
        this.ad_urls = ad_urls;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        // Page count follows images, so ad_urls must be at least as long or a tap on a later page
        // throws.
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The casts here and in destroyItem need the root of R.layout.item to be a LinearLayout.
        return view == ((LinearLayout) o);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View itemView = layoutInflater.inflate(R.layout.item, container, false);

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        // Each page gets a new loader built on the given context, replacing the one set in the
        // constructor.
        imageLoader = new ImageLoader(context);
        imageLoader.DisplayImage(images[position],imageView);

        container.addView(itemView);
        final LinearLayout l = (LinearLayout) itemView.findViewById(R.id.imgContainer);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is picked by the page's fixed position when tapped and handed to
                // whichever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad_urls[position]));
                context.startActivity(intent);
            }
        });
        return itemView;
    }

    // The pager also builds the pages next to the one shown, so the dots follow the page it
    // shows, and are rebuilt only when that page changes.
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (position != shownPage) {
            shownPage = position;
            addBottomDots(position);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

    private void addBottomDots(int currentPage) {
        dots = new TextView[images.length];

        // Both color arrays are indexed by the current page, so each needs at least as many
        // entries as there are pages; on page 2 of 4, all four dots take inactive color 2 and dot
        // 2 then takes active color 2.
        int[] colorsActive = context.getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = context.getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(context);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        // Guards an empty images array, where there is no dot to highlight.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }
}
