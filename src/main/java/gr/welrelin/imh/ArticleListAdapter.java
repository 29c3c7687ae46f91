/*
 * Fills a ListView with article rows mixed with up to three ad banners and, for a limited list
 * outside the front page, a trailing "more" footer. getCount adds the banner and footer rows to
 * the article count. getArticlePosition maps a list position back to an article index by skipping
 * the banner slots, which the isBanner methods fix at 4, 9 and 14. getView builds a banner,
 * footer, top-news or regular row, recycles article rows through ViewHolder tags, and fetches
 * thumbnails from the shared LoadImagesQueue.
 */
package gr.welrelin.imh;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleListAdapter extends BaseAdapter {
    private List<Article> articles;
    private LayoutInflater inflater = null;
    private Activity activity;
    /**
     * When true, no footer is added and top-news articles use the regular row layout.
     */
    private boolean inFrontPage;

    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_TOP_NEWS = 3;
    private static final int TYPE_BANNER_A = 4;
    private static final int TYPE_BANNER_B = 5;
    private static final int TYPE_BANNER_C = 6;
    private static final int TYPE_MAIN_ARTICLE = 1;

    /**
     * A banner follows every four articles, and at most three are placed.
     */
    private static final int BANNERS_STEP = 4;
    private static final int MAX_NUM_OF_BANNERS = 3;

    private boolean limited;
    /**
     * Ad views keyed by list position, so scrolling back to a banner reuses the ad already loaded
     * instead of requesting a new one.
     */
    private Map<Integer, PublisherAdView> bannerViews;

    public ArticleListAdapter(Activity context, List<Article> newArticles, boolean limitedList,
                              boolean isInFrontPage) {
        super();
        articles = newArticles;
        activity = context;
        limited = limitedList;
        inFrontPage = isInFrontPage;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bannerViews = new HashMap<Integer, PublisherAdView>();
    }

    /**
     * Caches a row's child views. which records the row type, so a recycled view is reused only
     * for the same type; banners leave it at 0, which matches no article type.
     */
    public static class ViewHolder {
        public TextView text;
        public TextView description;
        public ImageView image;
        public TextView date;
        public int which;
    }

    public boolean isFooter(Integer position) {
        Integer pos = getArticlePosition(position);
        if (pos == null)
            return false;

        // Only the article index equal to maxListItems, one past the last shown article, counts as
        // the footer.
        return (!inFrontPage && limited && (pos.intValue() == Utils.maxListItems) && (articles.size() >= Utils.maxListItems));
    }

    @Override
    public int getCount() {
        // Front-page example: 10 articles give 10 / 4 = 2 banners and 12 rows; 20 articles give 5,
        // capped to 3, so 23 rows.
        int articlesCount = !inFrontPage && limited && (articles.size() >= Utils.maxListItems) ? Utils.maxListItems : articles
                .size();
        // Add the banner ads
        int bannersCount = articlesCount / BANNERS_STEP;
        if (bannersCount > MAX_NUM_OF_BANNERS)
            bannersCount = MAX_NUM_OF_BANNERS;
        articlesCount += bannersCount;
        // One more for the footer
        if (!inFrontPage && limited && (articles.size() >= Utils.maxListItems))
            articlesCount += 1;
        return articlesCount;
    }

    @Override
    public Object getItem(int position) {
        Integer pos = getArticlePosition(position);
        if (pos == null)
            return null;
        return articles.get(pos.intValue());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type;
        View vi = convertView;
        // Banner rows ignore convertView and always inflate a fresh container, because the cached
        // ad view is moved into it.
        if (isBanner(position)) {
            vi = inflater.inflate(R.layout.fragment_ad, null);

            PublisherAdView adView = null;

            if (bannerViews.containsKey(position)) {
                adView = bannerViews.get(position);
            } else {
                adView = new PublisherAdView(activity);

                PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

                String adUnitId = null;
                AdSize adSize = null;

                // Position 4 gets unit A, 9 gets B and 14 gets C, all as medium rectangles.
                if (isBannerA(position)) {
                    adSize = AdSize.MEDIUM_RECTANGLE;
                    adUnitId = GlobalApp.getAppContext().getString(R.string.adUnitId_REP_App_A);
                } else if (isBannerB(position)) {
                    adSize = AdSize.MEDIUM_RECTANGLE;
                    adUnitId = GlobalApp.getAppContext().getString(R.string.adUnitId_REP_App_B);
                } else if (isBannerC(position)) {
                    adSize = AdSize.MEDIUM_RECTANGLE;
                    adUnitId = GlobalApp.getAppContext().getString(R.string.adUnitId_REP_App_C);
                }

                adView.setAdSizes(adSize);
                adView.setAdUnitId(adUnitId);
                adView.loadAd(adRequest);

                bannerViews.put(position, adView);
            }

            // which stays 0 here, so if this row is later recycled, the article branch below sees
            // a type mismatch and inflates a new row.
            ViewHolder holder = new ViewHolder();
            RelativeLayout adLayout = (RelativeLayout) vi.findViewById(R.id.adViewContainer);
            // prevents "java.lang.IllegalStateException: The specified child already has a parent"
            ViewGroup parentView = (ViewGroup) adView.getParent();
            if (parentView != null) {
                parentView.removeView(adView);
            }

            adLayout.addView(adView);

            vi.setTag(holder);

            return vi;

        } else if (isFooter(position)) {
            ViewHolder holder = new ViewHolder();
            // TYPE_FOOTER matches neither article type, so a recycled footer is also replaced
            // rather than reused.
            holder.which = TYPE_FOOTER;
            vi = inflater.inflate(R.layout.list_footer_more, null);
            vi.setTag(holder);
            return vi;
        }

        Article currentArticle = articles.get(getArticlePosition(position));

        // Create the view
        if (currentArticle.topNews && !inFrontPage)
            type = TYPE_TOP_NEWS;
        else
            type = TYPE_MAIN_ARTICLE;

        ViewHolder holder = null;
        // A new row is inflated when there is nothing to recycle or the old row was built for the
        // other type, since only the regular layout has a date view.
        if (convertView == null || ((ViewHolder) convertView.getTag()).which != type) {
            holder = new ViewHolder();
            holder.which = type;
            if (type == TYPE_MAIN_ARTICLE) {
                vi = inflater.inflate(R.layout.articles_row, null);
            } else {
                vi = inflater.inflate(R.layout.articles_topnews_row, null);
            }

            holder.text = (TextView) vi.findViewById(R.id.title_entry);
            holder.description = (TextView) vi.findViewById(R.id.summary_entry);
            holder.image = (ImageView) vi.findViewById(R.id.media_entry);

            if (type == TYPE_MAIN_ARTICLE)
                holder.date = (TextView) vi.findViewById(R.id.date_entry);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();

            // The image tag holds the URL last shown. The picture is reset to the placeholder when
            // the new article has no media or a different first URL, so a recycled row does not
            // keep another article's image.
            String oldUrlTag = (String) holder.image.getTag();
            if (currentArticle.media.size() == 0
                    || !oldUrlTag.equals(currentArticle.media.get(0).toString()))
                holder.image.setImageResource(R.drawable.photo_placeholder_small);
        }

        // Set the values
        holder.text.setText(currentArticle.title);

        try {
            // Keeps only the plain text of the HTML description; if parsing throws, the row keeps
            // its previous text.
            Spanned desc = Html.fromHtml(currentArticle.description);
            holder.description.setText(desc.toString());
        } catch (Exception e) {
        }

        if (type == TYPE_MAIN_ARTICLE) {
            holder.date.setText(currentArticle.dateString);
        }

        if (currentArticle.media.size() > 0) {
            // Tagging the view with the URL before loading lets the callback tell whether the row
            // has since been reused for another article.
            holder.image.setTag(currentArticle.media.get(0).toString());
            LoadImagesQueue loadImagesQueue = ((GlobalApp) activity
                    .getApplicationContext()).getImagesQueue();
            Bitmap image = null;
            try {
                final ViewHolder vHolder = holder;
                image = loadImagesQueue.loadImage(false, currentArticle.media.get(0).toString(),
                        new LoadImagesQueue.ImageLoadedListener() {

                            @Override
                            public void imageLoaded(Bitmap imageBitmap, String url) {
                                // Sets the bitmap only if the row still shows this URL, then
                                // redraws the list.
                                if (vHolder.image.getTag().equals(url)) {
                                    vHolder.image.setImageBitmap(imageBitmap);
                                    ArticleListAdapter.this.notifyDataSetChanged();
                                }
                            }
                        });
            } catch (MalformedURLException e) {
            }
            if (image != null)
                holder.image.setImageBitmap(image);
        } else {
            // With an empty tag, the recycle check above resets the picture whenever this row is
            // reused for an article that has media.
            holder.image.setTag("");
        }

        vi.getBackground().setDither(true);
        return vi;
    }

    /**
     * Example: positions 0 to 3 map to articles 0 to 3, 5 maps to 5 - 1 = 4, 10 to 10 - 2 = 8, and
     * 20 to 20 - 3 = 17, because the count of skipped banners is capped at three.
     */
    private Integer getArticlePosition(int pos) {
        if (isBannerA(pos) || isBannerB(pos) || isBannerC(pos)) {
            return null;
        }

        // Each banner ends a block of five positions (0-4, 5-9, 10-14), so pos / 5 counts the
        // banners already passed.
        int bannersCount = pos / (BANNERS_STEP + 1);

        if (bannersCount > MAX_NUM_OF_BANNERS)
            bannersCount = MAX_NUM_OF_BANNERS;

        return pos - bannersCount;
    }

    private boolean isBanner(int pos) {
        return isBannerA(pos) || isBannerB(pos) || isBannerC(pos);
    }

    /**
     * Fixed slots 4, 2 * 4 + 1 = 9 and 3 * 4 + 2 = 14, each shifted by the banners before it.
     */
    private boolean isBannerA(int pos) {
        return pos == BANNERS_STEP;
    }

    private boolean isBannerB(int pos) {
        return pos == 2 * BANNERS_STEP + 1;
    }

    private boolean isBannerC(int pos) {
        return pos == 3 * BANNERS_STEP + 2;
    }
}
