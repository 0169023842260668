/*
 * Panel for choosing photo filters, made of a horizontal RecyclerView backed by a
 * BasePhotoFiltersAdapter, an opacity SeekBar from 0 to 100, a high-quality toggle and a
 * hold-to-compare control. The toggle's state is stored in the activity's preferences under
 * "HighFiltersQuality". The Context must be a MainActivity, since init casts it. initWith attaches
 * an adapter and shows the panel, and release detaches and hides it. The toggle handler and
 * release both use mAdapter, so they work only between those two calls.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.MainActivity;
import com.belledex.yape.R;
import com.belledex.yape.adapters.BasePhotoFiltersAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.opencv.core.Mat;

public class FiltersView extends RelativeLayout {

    private SeekBar mAlpha;
    private ImageView mHighQuality;
    private LinearLayout mShowOrigin;
    private MainActivity mContext;
    private RecyclerView mRecyclerView;
    private BasePhotoFiltersAdapter mAdapter = null;

    public FiltersView(Context context) {
        this(context,null);
    }

    public FiltersView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FiltersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.filters_view, this);
        mContext = (MainActivity)context;
        mHighQuality = (ImageView) findViewById(R.id.high_quality);
        // Flips the stored flag, saves it with apply and re-tints the icon. It then logs one of
        // two analytics events, and the adapter recomputes at the new quality only when canRetry
        // allows it.
        mHighQuality.setOnClickListener((v) -> {
            SharedPreferences sharedPreferences = mContext.getPreferences();
            boolean enabled = sharedPreferences.getBoolean("HighFiltersQuality",false);
            enabled = !enabled;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("HighFiltersQuality",enabled);
            editor.apply();
            setSelectedState(mHighQuality,enabled);
            if(!enabled)
                FirebaseAnalytics.getInstance(mContext).logEvent("high_filters_quality_disabled", null);
            else
                FirebaseAnalytics.getInstance(mContext).logEvent("high_filters_quality_enabled",null);
            if(mAdapter.canRetry())
                mAdapter.retry(enabled);
        });
        mAlpha = (SeekBar) findViewById(R.id.filters_alpha);
        mAlpha.setMax(100);
        mShowOrigin = (LinearLayout) findViewById(R.id.show_origin);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size.
        mRecyclerView.setHasFixedSize(true);
    }

    /**
     * Order matters here. The adapter is attached and reset to the first filter before
     * prepareForSource receives the source Mat and the SeekBar, whose progress is already set to
     * 85.
     */
    public void initWith(Mat srcImage,BasePhotoFiltersAdapter adapter) {
        mContext.mFiltersView.setVisibility(VISIBLE);
        mAdapter = adapter;
        mRecyclerView.setAdapter(mAdapter);
        mAlpha.setVisibility(VISIBLE);
        mAlpha.setProgress(85);
        mAdapter.setSelectedPos(0);
        mRecyclerView.scrollToPosition(0);
        mAdapter.prepareForSource(srcImage,mAlpha);
        SharedPreferences sharedPreferences = mContext.getPreferences();
        boolean enableHighQuality = sharedPreferences.getBoolean("HighFiltersQuality",false);
        setSelectedState(mHighQuality,enableHighQuality);
        mContext.mImageView.setMode(ImageViewWithEditableMask.Mode.StaticBackground);
        mContext.mImageView.setGesturesEnabled(true);
        // Hold to compare: down shows the source image, and up or cancel restores the filtered
        // one. Returning true consumes the down event so the up event is delivered here.
        mShowOrigin.setOnTouchListener((view,event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                mAdapter.showSrcImage();
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                mAdapter.showProcImage();
            return true;
        });
        if(mContext.shouldShowIntro("ShowAboutHighQuality"))
            mContext.showFiltersQualityDesc();
    }

    /**
     * Null is ignored. An ImageView is tinted directly; any other view must be a LinearLayout or
     * the cast throws. A disabled view's icons turn dark gray regardless of the enabled argument.
     * Otherwise icons take the checked color when enabled is true and white when false. Text
     * children follow only the container's enabled state, and only direct children are changed.
     */
    public void setSelectedState(View view,boolean enabled) {
        if(view==null)
            return;
        if(view instanceof ImageView) {
            ImageView button = (ImageView) view;
            if(view.isEnabled())
                if(enabled)
                    button.setColorFilter(mContext.getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                else
                    button.setColorFilter(mContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            else
                button.setColorFilter(mContext.getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
        }
        else {
            LinearLayout layout = (LinearLayout) view;
            for(int i = 0;i < layout.getChildCount();i++) {
                View v = layout.getChildAt(i);
                if(v instanceof ImageView) {
                    ImageView button = (ImageView)v;
                    if(view.isEnabled())
                        if(enabled)
                            button.setColorFilter(mContext.getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                        else
                            button.setColorFilter(mContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    else
                        button.setColorFilter(mContext.getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
                }
                else if(v instanceof TextView) {
                    TextView text = (TextView) v;
                    if(view.isEnabled())
                        text.setTextColor(mContext.getResources().getColor(R.color.white));
                    else
                        text.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
                }
            }
        }
    }

    public boolean isAllowConfirm() { return mAlpha.getProgress() > 0; }

    /**
     * Reverses initWith: hides the panel, removes the hold listener and detaches the adapter
     * before releasing it. A second call without a new initWith throws, because mAdapter is then
     * null.
     */
    public void release() {
        mContext.mFiltersView.setVisibility(GONE);
        mShowOrigin.setOnTouchListener(null);
        mRecyclerView.setAdapter(null);
        mAdapter.release();
        mAdapter = null;
    }

}
