/*
 * Shows a product's pages as zoomable images in a swipeable pager. Each page image is downloaded
 * from a URL built from the product id and the zero-based page index. setupUI reads the product
 * from the arguments under "document" and, when the product has pages, wires the pager, seek bar
 * and page-number field so that each one moves the others. Pager positions are zero-based, while
 * seek bar progress and typed page numbers are one-based. Tapping a loaded page toggles the header
 * and seek bar, and tapping a page that did not load retries the download.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppConstant;
import org.galnedor.galnedor.app.model.ProductModel;
import org.galnedor.galnedor.app.view.HackyViewPager;
import org.galnedor.galnedor.std.util.STDIntentUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

@EFragment(R.layout.screen_product_reading)
public class ProductReaderScreen extends FragmentScreen {
    @ViewById(R.id.linearHeader)
    LinearLayout linearHeader;
    @ViewById(R.id.linearSeekbar)
    LinearLayout linearSeekbar;
    @ViewById(R.id.pager)
    HackyViewPager pager;
    @ViewById(R.id.tvnHeaderTitle)
    TextView tvnHeaderTitle;
    @ViewById(R.id.sbnPage)
    SeekBar sbnPage;

    @ViewById(R.id.tvnPage)
    EditText edtPage;

    /**
     * If no product is found, setupUI returns early and leaves every view unbound to data.
     */
    ProductModel productModel;
    /**
     * Page count from the product; it serves as both the adapter count and the seek bar maximum.
     */
    int sizePage;
    /**
     * Display options shared by all pages; they are built in setupUI before the adapter is set, so
     * instantiateItem never sees them null.
     */
    DisplayImageOptions options;
    /**
     * Updated on each page change to the selected position, except on the last page, where it
     * becomes 0.
     */
    int curPage;

    @AfterViews
    void setupUI() {
        productModel = (ProductModel) getArguments().getSerializable("document");
        if (productModel == null)
            return;
        tvnHeaderTitle.setText(productModel.displayName);
        tvnHeaderTitle.setSelected(true);
        sizePage = productModel.numberPages;
        // A count of zero or less shows the not-updated message and goes back when the user
        // confirms.
        if (sizePage > 0) {
            // Pages are cached on disk and decoded as RGB_565, which uses two bytes per pixel
            // instead of four for ARGB_8888.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_emtry)
                    .showImageOnFail(R.drawable.ic_error)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
            MyAdapter adapter = new MyAdapter(mContext);
            pager.setAdapter(adapter);

            // Keeps up to three pages on each side of the current one alive, so swiping back to a
            // nearby page does not reload it.
            pager.setOffscreenPageLimit(3);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // For example, with 10 pages, selecting position 9 sets curPage to 0, the seek
                    // bar to 10 and the hint to "10/10".
                    if (position == sizePage - 1) {
                        curPage = 0;
                    } else {
                        curPage = position;
                    }
                    // The seek bar counts pages from 1 (progress 1 is the first page), as the
                    // page-number field does.
                    sbnPage.setProgress(position + 1);
                    updateCurrentPage(position + 1);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            sbnPage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Seek bar progress can reach 0 while pages start at 1, so 0 is shown as page
                    // 1. Dragging only updates the hint; the pager moves when the drag ends.
                    if (progress < 1) {
                        progress = 1;
                    }
                    updateCurrentPage(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    if (progress < 1) {
                        progress = 1;
                    }
                    // Maps progress 1..sizePage to pager positions 0..sizePage-1.
                    pager.setCurrentItem(progress - 1);
                }
            });
            // With the maximum equal to the page count, full progress means the last page.
            sbnPage.setMax(sizePage);
            edtPage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Reacts to a hardware Enter key or the keyboard's Done action.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                            || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        String page = edtPage.getText().toString();
                        if (page != null && !page.isEmpty()) {
                            int pageSelect;
                            try {
                                // Text that does not parse as an int, including numbers too large
                                // for one, leaves the pager where it is.
                                pageSelect = Integer.parseInt(page);
                            } catch (NumberFormatException e) {
                                return false;
                            }
                            // Clamps to the valid range; with 10 pages, typing 25 jumps to page 10
                            // (position 9) and typing 0 jumps to page 1.
                            if (pageSelect < 1) {
                                pageSelect = 1;
                            }
                            if (pageSelect > sizePage)
                                pageSelect = sizePage;
                            // If the page actually changes, onPageSelected then rewrites the hint
                            // and clears the typed text.
                            pager.setCurrentItem(pageSelect - 1);
                            sbnPage.setProgress(pageSelect);
                        }
                    }
                    // Returning false leaves the default handling of the editor action to the
                    // system.
                    return false;
                }
            });
        } else {
            showMessageBox(getString(R.string.not_update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPress();
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape hides the header and seek bar for a full-screen view; turning back to portrait
        // does not show them again, but a tap on a loaded page does.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideMenu();
        }
    }

    @Override
    public void onResume() {
        // While the reader is visible it allows rotation and disables the slide menu; onPause
        // locks portrait again and re-enables the menu.
        mContext.enableSlideMenu(false);
        mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mContext != null) {
            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mContext.enableSlideMenu(true);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the shared ImageLoader's pending display tasks when the reader is destroyed.
        ImageLoader.getInstance().stop();
        super.onDestroy();
    }

    void updateCurrentPage(int page) {
        // The current page appears as a hint such as "3/10", and the text is cleared so that
        // typing starts from an empty field.
        edtPage.setHint(page + "/" + sizePage);
        edtPage.setText("");
    }

    @Click(R.id.btnShare)
    void doShare() {
        Intent intent = STDIntentUtils.shareText(productModel.displayName, AppConstant.URL_STORE_SHARE);
        startActivity(intent);
    }

    void showMenu() {
        linearHeader.setVisibility(View.VISIBLE);
        linearSeekbar.setVisibility(View.VISIBLE);
    }

    void hideMenu() {
        linearHeader.setVisibility(View.GONE);
        linearSeekbar.setVisibility(View.GONE);
    }

    @Click(R.id.btnBack)
    void doBack() {
        onBackPress();
    }

    /**
     * Each pager item is the inflated page view itself, so isViewFromObject compares identity and
     * destroyItem removes that same view.
     */
    public class MyAdapter extends PagerAdapter {
        public MyAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return sizePage;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.page_product_reader, container, false);
            final PhotoView mImageView = (PhotoView) itemView.findViewById(R.id.imvContent);
            mImageView.setMaximumScale(5);
            mImageView.setMediumScale(3);
            final LinearLayout linearLoading = (LinearLayout) itemView.findViewById(R.id.linearLoading);
            final ProgressBar mProgressBar = (ProgressBar) itemView.findViewById(R.id.pbLoading);
            // Fills the URL template with the product id and the zero-based position, so position
            // 0 is the first page.
            final String imageUrl = String.format(AppConstant.URL_LIST_DATA_READ, productModel.id, position);
            loadImage(linearLoading, mImageView, mProgressBar, imageUrl);
            mImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    // The tag holds the load state set by loadImage: false while loading or after
                    // a failure, true after success.
                    boolean tag = (Boolean) mImageView.getTag();
                    if (tag) {
                        if (linearHeader.getVisibility() == View.VISIBLE) {
                            hideMenu();
                        } else {
                            showMenu();
                        }
                    } else {
                        loadImage(linearLoading, mImageView, mProgressBar, imageUrl);
                    }
                }
            });
            container.addView(itemView, 0);
            return itemView;
        }

        void loadImage(final LinearLayout linearLoading, final PhotoView mImageView, final ProgressBar mProgressBar, final String imageUrl) {
            // Shows the loading overlay, resets the progress bar and marks the page as not loaded
            // before each attempt, so a retry starts from a clean state.
            linearLoading.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            mProgressBar.setMax(100);
            mImageView.setTag(false);
            ImageLoader.getInstance().displayImage(imageUrl, mImageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure only the overlay is hidden; the tag stays false, so the next tap
                    // retries, and the options show the error drawable.
                    linearLoading.setVisibility(View.GONE);
                    super.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mImageView.setTag(true);
                    linearLoading.setVisibility(View.GONE);
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // The maximum follows the total reported by the loader, replacing the
                    // placeholder of 100 set before the download.
                    mProgressBar.setMax(total);
                    mProgressBar.setProgress(current);
                }
            });
        }
    }
}
