/*
 * Backs a tool-picker list. Parallel name and icon arrays, built once in the constructor, supply
 * every row, and a zero icon turns a row into a section header. Tool rows are bound in two steps:
 * ViewHolder.setToolId sets the label, the new, premium and 4K badges and the enabled state, then
 * update tints the row for selection. The selected position lives on the adapter and is changed by
 * row clicks, setSelectedPos and resetSelection. Clicks and resetSelection report the chosen tool
 * name, or an empty string, to the listener. The premium set is static, so isPremium answers from
 * whichever adapter was constructed last.
 */
package com.belledex.yape.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belledex.yape.R;

import java.util.HashSet;

public class ChooseToolAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives the tool name on a row click, or an empty string on deselection or resetSelection;
     * while it is null nobody is told.
     */
    protected ClickableItemsAdapter.Listener mCallback = null;
    /**
     * Parallel to mToolNames: entry i is the drawable for row i, and 0 marks that row as a section
     * header (see getItemViewType).
     */
    protected int[] mToolIcons;
    /**
     * Display strings for every row, headers included. Its length is the item count, so it must
     * stay the same length as mToolIcons, or getItemViewType will index past the end of that
     * array.
     */
    protected String[] mToolNames;
    /**
     * Adapter position of the highlighted row; -1, the value of RecyclerView.NO_POSITION, means no
     * row is highlighted.
     */
    protected int mSelectedPos = -1;
    /**
     * When true, tapping the row that is already selected clears the selection instead of
     * selecting it again.
     */
    protected boolean mAllowDeselect = false;
    /**
     * When true, tools in mNo4kTools are shown dimmed, disabled and with the 4K badge.
     */
    protected boolean m4kSrc = false;
    /**
     * Shared across all instances because isPremium is static; each constructor clears and refills
     * it.
     */
    protected static HashSet<String> mPremiumTools = new HashSet<>();
    /**
     * The badge sets hold localized display names, so a tool is matched by the exact string from
     * mToolNames, compared before any truncation of the shown title.
     */
    protected HashSet<String> mNewTools = new HashSet<>();
    protected HashSet<String> mNo4kTools = new HashSet<>();
    protected AppCompatActivity mContext;
    /**
     * Titles longer than this are cut to length minus 2 characters plus a dot, so a 30-character
     * name is shown as 22 characters and ".", 23 in all.
     */
    protected int mMaxTitleLength = 24;

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM = 1;

    public ChooseToolAdapter(AppCompatActivity context) {
        mContext = context;

        // New tools marker - these tools will have "NEW" marker in the list
        mNewTools.add(mContext.getString(R.string.tool_bg_blur));
        mNewTools.add(mContext.getString(R.string.tool_measure));

        // Premium tools marker - these tools will have "PREMIUM" marker in the list
        mPremiumTools.clear();
        // The set was cleared just above, so a second adapter replaces the entries rather than
        // adding to them. bg_blur is also in mNewTools, which makes its row show the second
        // premium badge.
        mPremiumTools.add(mContext.getString(R.string.tool_perspective));
        mPremiumTools.add(mContext.getString(R.string.tool_horizon));
        mPremiumTools.add(mContext.getString(R.string.tool_white_balance));
        mPremiumTools.add(mContext.getString(R.string.tool_bg_replace));
        mPremiumTools.add(mContext.getString(R.string.tool_bg_remove));
        mPremiumTools.add(mContext.getString(R.string.tool_bg_blur));

        // Tools that will be disabled when 4k source is selected - these tools will have "-4K" marker in the list
        mNo4kTools.add(mContext.getString(R.string.tool_paint));
        mNo4kTools.add(mContext.getString(R.string.tool_color_splash));
        mNo4kTools.add(mContext.getString(R.string.tool_objects_removal));
        mNo4kTools.add(mContext.getString(R.string.tool_seamless_cloning));
        mNo4kTools.add(mContext.getString(R.string.tool_double_exposure));
        mNo4kTools.add(mContext.getString(R.string.tool_text));
        mNo4kTools.add(mContext.getString(R.string.tool_stickers));

        // Row order here must match mToolNames below entry for entry: the 0 at index 0 and at each
        // header index pairs with a section_header string, and every other icon belongs to the
        // tool name at the same index.
        mToolIcons = new int[]{ 0,
                R.drawable.baseline_crop_rotate_white_36, R.drawable.baseline_crop_white_36, R.drawable.aspect_ratio_48px,
                R.drawable.account_circle_48px, R.drawable.baseline_instafill_white_48, R.drawable.ic_fisheye_white_48,
                R.drawable.ic_perspective, R.drawable.ic_horizon, 0,
                R.drawable.baseline_brightness_low_white_36, R.drawable.ic_saturation, R.drawable.invert_colors_48px,
                R.drawable.contrast_48px, R.drawable.baseline_exposure_white_48, R.drawable.ic_temperature,
                R.drawable.compare_48px, R.drawable.duotone_white_48px, R.drawable.night_sight_auto_48px,
                R.drawable.baseline_vignette_white_48, R.drawable.wb_auto_48px, 0,
                R.drawable.sharpness_white_48, R.drawable.outline_lens_blur_white_48, R.drawable.blur_circular_48px,
                R.drawable.motion_blur_48px, R.drawable.grid_view_48px, 0,
                R.drawable.inst_white_48, R.drawable.photo_camera_48px, R.drawable.ic_movie_filter_white_48,
                R.drawable.ic_decolorize, R.drawable.ic_snowman, R.drawable.sketchbook_white_48,
                R.drawable.emboss_white_48, R.drawable.watercolor_white_48, R.drawable.frosted_window_white_48px,
                R.drawable.frost_white_48, R.drawable.mirror_white_48px, R.drawable.wallpaper_48px,
                R.drawable.ic_magic_wand, R.drawable.photo_frame_white_48, R.drawable.ic_sticker,
                0,
                R.drawable.baseline_makeup_white_48, R.drawable.baseline_incognito_white_48, 0,
                R.drawable.watermark_white_48, R.drawable.ic_splatter, R.drawable.ic_eraser,
                R.drawable.baseline_layers_white_36, R.drawable.ic_double_exposure, R.drawable.background_replace_48px,
                R.drawable.background_replace_48px, R.drawable.person_remove_48px, 0,
                R.drawable.outline_text_fields_white_48, R.drawable.drawing_white_48, 0,
                R.drawable.square_foot_48px };
        mToolNames = new String[]{ mContext.getString(R.string.section_header_transform),
                mContext.getString(R.string.tool_rotate), mContext.getString(R.string.tool_crop), mContext.getString(R.string.tool_resize),
                mContext.getString(R.string.tool_circle_crop), mContext.getString(R.string.tool_insta_fill), mContext.getString(R.string.tool_fisheye),
                mContext.getString(R.string.tool_perspective), mContext.getString(R.string.tool_horizon),
                mContext.getString(R.string.section_header_correction),
                mContext.getString(R.string.tool_brightness), mContext.getString(R.string.tool_saturation), mContext.getString(R.string.tool_hue),
                mContext.getString(R.string.tool_contrast), mContext.getString(R.string.tool_exposure), mContext.getString(R.string.tool_temperature),
                mContext.getString(R.string.tool_invert), mContext.getString(R.string.tool_duotone), mContext.getString(R.string.tool_night_mode),
                mContext.getString(R.string.tool_vignette), mContext.getString(R.string.tool_white_balance),
                mContext.getString(R.string.section_header_blur),
                mContext.getString(R.string.tool_sharpness), mContext.getString(R.string.tool_blur), mContext.getString(R.string.tool_kuwahara), mContext.getString(R.string.tool_motion_blur), mContext.getString(R.string.tool_mosaic),
                mContext.getString(R.string.section_header_filters),
                mContext.getString(R.string.tool_insta_filters), mContext.getString(R.string.tool_photo_filters), mContext.getString(R.string.tool_movie_filters),
                mContext.getString(R.string.tool_decolorize_filters), mContext.getString(R.string.tool_christmas_filters), mContext.getString(R.string.tool_sketchbook),
                mContext.getString(R.string.tool_emboss), mContext.getString(R.string.tool_oil_paint),
                mContext.getString(R.string.tool_frost_glass),
                mContext.getString(R.string.snow_effect), mContext.getString(R.string.tool_mirror),
                mContext.getString(R.string.tool_effects), mContext.getString(R.string.tool_smart_effects),
                mContext.getString(R.string.tool_frames), mContext.getString(R.string.tool_stickers),
                mContext.getString(R.string.section_header_portrait),
                mContext.getString(R.string.tool_makeup), mContext.getString(R.string.face_blurring),
                mContext.getString(R.string.section_header_highlevel),
                mContext.getString(R.string.tool_watermark), mContext.getString(R.string.tool_color_splash), mContext.getString(R.string.tool_objects_removal),
                mContext.getString(R.string.tool_seamless_cloning), mContext.getString(R.string.tool_double_exposure), mContext.getString(R.string.tool_bg_blur),
                mContext.getString(R.string.tool_bg_replace), mContext.getString(R.string.tool_bg_remove),
                mContext.getString(R.string.section_header_text),
                mContext.getString(R.string.tool_text), mContext.getString(R.string.tool_paint),
                mContext.getString(R.string.section_header_service),
                mContext.getString(R.string.tool_measure) };
    }

    /**
     * Static lookup by display name against the set filled by the most recent constructor; before
     * any adapter exists the set is empty and this returns false.
     */
    public static boolean isPremium(String tool) {
        return mPremiumTools.contains(tool);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type comes from getItemViewType, so a zero icon yields the header layout and
        // any other icon a tool row.
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tool_view_item, parent, false);
            return new ViewHolder(v, this, mContext);
        } else {
            View vHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_header, parent, false);
            return new SectionHeaderViewHolder(vHeader, this, mContext);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();

        // setToolId fills the label, badges and enabled state for this position, then update tints
        // the row according to whether it is the selected one.
        if (viewType == VIEW_TYPE_ITEM) {
            ViewHolder view = (ViewHolder) holder;
            view.setToolId(position);
            view.update(mSelectedPos == position);
        } else {
            SectionHeaderViewHolder view = (SectionHeaderViewHolder) holder;
            // Headers only show their string; they carry no selection or click handling.
            view.setTitle(mToolNames[position]);
        }
    }

    @Override
    public int getItemCount() {
        return mToolNames.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 has icon 0 and so becomes the transform header; position 1 has a drawable and
        // becomes the rotate tool row.
        return mToolIcons[position] == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    public void allowDeselect(boolean yes) {
        mAllowDeselect = yes;
    }

    /**
     * No rows are redrawn here, so the new 4K state shows only as rows are bound again, for
     * example after notifyDataSetChanged.
     */
    public void set4k(boolean is4k_src) { m4kSrc = is4k_src; }

    /**
     * Only the row at pos is redrawn, and the listener is not called. mSelectedPos is set first so
     * that the rebind sees that row as selected.
     */
    public void setSelectedPos(int pos) { mSelectedPos = pos; notifyItemChanged(pos); }

    public void setListener(ClickableItemsAdapter.Listener callback) {
        this.mCallback = callback;
    }

    /**
     * Clears the highlight on every row by rebinding all of them, then tells the listener with an
     * empty name.
     */
    public void resetSelection() {
        mSelectedPos = -1;
        notifyDataSetChanged();
        if (mCallback != null) {
            mCallback.onToolSelected("");
        }
    }

    /**
     * Holder for a tool row. toolIndex is the position it was last bound to, and stays -1 until the
     * first bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout view;
        ImageView preview;
        ImageView new_logo;
        ImageView premium_logo;
        ImageView premium_logo2;
        TextView title;
        ImageView no_4k;
        private ChooseToolAdapter mAdapter;
        private AppCompatActivity mContext;
        int toolIndex = -1;

        ViewHolder(View itemView, ChooseToolAdapter adapter, AppCompatActivity context) {
            super(itemView);
            mContext = context;
            mAdapter = adapter;
            view = itemView.findViewById(R.id.view);
            title = itemView.findViewById(R.id.title);
            preview = itemView.findViewById(R.id.image);
            new_logo = itemView.findViewById(R.id.new_logo);
            premium_logo = itemView.findViewById(R.id.premium_logo);
            premium_logo2 = itemView.findViewById(R.id.premium_logo2);
            no_4k = itemView.findViewById(R.id.no4k_logo);

            // A tap first redraws the old selected row so it loses its tint, then moves the
            // selection and redraws the new row. getLayoutPosition is read at click time, so it
            // follows the row's current place in the list.
            view.setOnClickListener(v -> {
                mAdapter.notifyItemChanged(mAdapter.mSelectedPos);
                // Deselection applies only when allowed and the tapped row is already selected;
                // any other tap selects the tapped row.
                if (mAdapter.mAllowDeselect && mAdapter.mSelectedPos == getLayoutPosition()) {
                    mAdapter.mSelectedPos = RecyclerView.NO_POSITION;
                } else {
                    mAdapter.mSelectedPos = getLayoutPosition();
                }
                mAdapter.notifyItemChanged(mAdapter.mSelectedPos);

                // The listener gets the bound tool's name, or "" once the row is deselected. A row
                // never bound (toolIndex < 0) reports nothing.
                if (mAdapter.mCallback != null && toolIndex >= 0)
                    mAdapter.mCallback.onToolSelected(mAdapter.mSelectedPos != RecyclerView.NO_POSITION ? mAdapter.mToolNames[toolIndex] : "");
            });
        }

        /**
         * Records the position, then derives every visual flag from the full tool name, so badge
         * matching is unaffected by truncation of the shown title.
         */
        void setToolId(int id) {
            this.toolIndex = id;
            if (title != null && toolIndex >= 0) {
                String txt = mAdapter.mToolNames[this.toolIndex];
                // With the default limit of 24, a name of exactly 24 characters is still shown
                // whole.
                if (txt.length() <= mAdapter.mMaxTitleLength)
                    title.setText(txt);
                else
                    title.setText(txt.substring(0, mAdapter.mMaxTitleLength - 2) + ".");

                // A tool that is both new and premium shows the new badge plus the second premium
                // badge and hides the first one. For any other tool, the first premium badge alone
                // marks premium status.
                if (mAdapter.mNewTools.contains(txt)) {
                    new_logo.setVisibility(View.VISIBLE);
                    premium_logo2.setVisibility(ChooseToolAdapter.isPremium(txt)? View.VISIBLE : View.GONE);
                    premium_logo.setVisibility(View.GONE);
                } else {
                    new_logo.setVisibility(View.GONE);
                    premium_logo2.setVisibility(View.GONE);

                    premium_logo.setVisibility(ChooseToolAdapter.isPremium(txt)? View.VISIBLE : View.GONE);
                }

                // The 4K badge and the disabled state both need a 4K source and membership in
                // mNo4kTools. The alpha then follows the enabled state: 1 when enabled, 0.5 when
                // disabled.
                no_4k.setVisibility(mAdapter.mNo4kTools.contains(txt) && mAdapter.m4kSrc? View.VISIBLE : View.GONE);
                view.setEnabled(!mAdapter.m4kSrc || !mAdapter.mNo4kTools.contains(txt));
                view.setAlpha(view.isEnabled() ? 1f : 0.5f);
            }
            if (preview != null) {
                preview.setImageResource(mAdapter.mToolIcons[this.toolIndex]);
            }
        }

        /**
         * Tints both the title text and the icon. The icon uses SRC_IN, so the drawable's shape is
         * kept and its color is replaced with white or the checked color.
         */
        void update(boolean isSelected) {
            if (title != null) {
                if (isSelected) {
                    title.setTextColor(mContext.getResources().getColor(R.color.colorChecked));
                } else {
                    title.setTextColor(mContext.getResources().getColor(R.color.white));
                }
            }
            if (preview != null) {
                if (isSelected) {
                    preview.setColorFilter(mContext.getResources().getColor(R.color.colorChecked), android.graphics.PorterDuff.Mode.SRC_IN);
                } else {
                    preview.setColorFilter(mContext.getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Holder for header rows; its text is the section_header string at that position.
     */
    static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        private ChooseToolAdapter mAdapter;
        private TextView header_title;
        private AppCompatActivity mContext;

        SectionHeaderViewHolder(View itemView, ChooseToolAdapter adapter, AppCompatActivity context) {
            super(itemView);
            mContext = context;
            mAdapter = adapter;
            header_title = itemView.findViewById(R.id.header_title);
        }

        void setTitle(String name) {
            header_title.setText(name);
        }
    }
}
