/*
 * Builds a text-styling toolbar from a layout and turns taps and slider moves into calls on a
 * single EventListener, while tracking which buttons look selected. The constructor creates the
 * font collections, then init inflates the layout, looks up every control, attaches click
 * handlers, fills the font map and finally calls prepare to reset defaults. Every handler skips
 * the listener call while none is set, so taps made before setListener only change local state.
 * The bold and italic flags are shared by the style buttons, the Arial entry and setFrameSelected,
 * which shows those buttons only when Arial is the highlighted font.
 */
package com.belledex.yape.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.belledex.yape.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The class for changing styling of text objects.
 */
public class TextToolsView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    /**
     * Exposed publicly; prepare sets it to progress 10 and registers this view as its change
     * listener.
     */
    public SeekBar mLineSpacing;
    /**
     * Container of the line spacing controls; prepare hides it, so the line spacing slider is not
     * shown after prepare.
     */
    public View mLineSpacingV;
    public SeekBar mFrameWidth;
    public View mStyleDivider;
    /**
     * Allocated in the constructor but never filled or read by the code here.
     */
    protected ArrayList<TextView> mAllFonts;
    // Font TextViews keyed by their font resource id
    protected TreeMap<Integer, TextView> mFonts;
    /**
     * mArial is kept out of mFonts because Arial is created by family name with style flags, while
     * map entries are loaded from font resources.
     */
    protected TextView mAboutTextEdit, mArial;
    protected ImageView mPickColor, mDecText, mIncText, mItalic, mBold, mLeft, mRight, mCenter;
    protected ImageView mPickBkgColor, mPickBorderColor;
    /**
     * Null until setListener is called; each callback site checks it first.
     */
    protected EventListener mListener = null;
    /**
     * Style flags that persist across font selections and are combined into the Arial typeface;
     * prepare does not reset them.
     */
    protected boolean mItalicFont = false;
    protected boolean mBoldFont = false;

    /**
     * Constructor.
     * @param context Parent context.
     * @param attrs Layout file attribute.
     * @param defStyleAttr Style attribute.
     */
    public TextToolsView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The collections must exist before init runs, because init fills mFonts and prepare
        // iterates it.
        super(context, attrs, defStyleAttr);

        mAllFonts = new ArrayList<>();
        mFonts = new TreeMap<>();
        init(context);
    }

    public TextToolsView(Context context) {
        // Both shorter constructors chain into the three-argument one, so init runs once whichever
        // is used.
        this(context, null);
    }

    public TextToolsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Initialize the class.
     * @param context Parent context.
     */
    protected void init(Context context) {
        // Attaches the layout as children of this view; every findViewById below depends on this
        // having happened first.
        inflate(getContext(), R.layout.text_tools_view, this);

        mAboutTextEdit = (TextView)findViewById(R.id.about_double_tap);
        mLineSpacing = (SeekBar)findViewById(R.id.line_spacing);
        mLineSpacingV = findViewById(R.id.line_spacing_v);
        mFrameWidth = (SeekBar)findViewById(R.id.frame_spacing);
        mPickColor = (ImageView)findViewById(R.id.pick_color);
        mPickBkgColor = (ImageView)findViewById(R.id.pick_bkg_color);
        mPickBorderColor = (ImageView)findViewById(R.id.pick_border_color);
        mIncText = (ImageView)findViewById(R.id.inc_text_size);
        mDecText = (ImageView)findViewById(R.id.dec_text_size);
        mItalic = (ImageView)findViewById(R.id.italic_text);
        mBold = (ImageView)findViewById(R.id.bold_text);
        mStyleDivider = (View)findViewById(R.id.style_divider);
        mLeft = (ImageView)findViewById(R.id.left_aligned);
        mRight = (ImageView)findViewById(R.id.right_aligned);
        mCenter = (ImageView)findViewById(R.id.center_aligned);
        mPickColor.setOnClickListener(v -> {
            if(mListener != null)
                mListener.changeColor();
        });
        mPickBkgColor.setOnClickListener(v -> {
            if(mListener != null)
                mListener.changeBackgroundColor();
        });
        mPickBorderColor.setOnClickListener(v -> {
            if(mListener != null)
                mListener.changeBorderColor();
        });
        mIncText.setOnClickListener(v -> {
            if(mListener != null)
                mListener.incTextSize();
        });
        mDecText.setOnClickListener(v -> {
            if(mListener != null)
                mListener.decTextSize();
        });
        // Toggles italic, recolors the button, then rebuilds Arial from both flags: with bold
        // already on, BOLD (1) OR ITALIC (2) gives 3, the bold-italic style.
        mItalic.setOnClickListener(v -> {
            mItalicFont = !mItalicFont;
            setSelectedState(mItalic, mItalicFont);
            if(mListener != null)
                mListener.setFontFamily("Arial", Typeface.create("Arial",
                        (mBoldFont ? Typeface.BOLD : Typeface.NORMAL) |
                                (mItalicFont ? Typeface.ITALIC : Typeface.NORMAL)));
        });
        // Same scheme as italic: toggling bold with italic off gives BOLD (1) OR NORMAL (0) = 1.
        mBold.setOnClickListener(v -> {
            mBoldFont = !mBoldFont;
            setSelectedState(mBold, mBoldFont);
            if(mListener != null)
                mListener.setFontFamily("Arial", Typeface.create("Arial",
                        (mBoldFont ? Typeface.BOLD : Typeface.NORMAL) |
                                (mItalicFont ? Typeface.ITALIC : Typeface.NORMAL)));
        });
        // The three alignment buttons act as a radio group: the tapped one is highlighted and the
        // other two are cleared before the listener hears the new alignment.
        mLeft.setOnClickListener(v -> {
            setSelectedState(mLeft, true);
            setSelectedState(mRight, false);
            setSelectedState(mCenter, false);
            if(mListener != null)
                mListener.setAlignment(Paint.Align.LEFT);
        });
        mRight.setOnClickListener(v -> {
            setSelectedState(mLeft, false);
            setSelectedState(mRight, true);
            setSelectedState(mCenter, false);
            if(mListener != null)
                mListener.setAlignment(Paint.Align.RIGHT);
        });
        mCenter.setOnClickListener(v -> {
            setSelectedState(mLeft, false);
            setSelectedState(mRight, false);
            setSelectedState(mCenter, true);
            if(mListener != null)
                mListener.setAlignment(Paint.Align.CENTER);
        });
        mArial = (TextView)findViewById(R.id.font_arial);
        // The TreeMap orders entries by resource id value, not by insertion; a repeated id would
        // replace the earlier TextView and leave that view without a click handler.
        mFonts.put(R.font.alumni_sans_collegiate, (TextView)findViewById(R.id.font_alumni_sans));
        mFonts.put(R.font.ambidexter_regular, (TextView)findViewById(R.id.font_ambidexter));
        mFonts.put(R.font.campus_outline, (TextView)findViewById(R.id.font_campus));
        mFonts.put(R.font.mr_hanginglettersg, (TextView)findViewById(R.id.font_hanging_letters));
        mFonts.put(R.font.snowcapcyr, (TextView)findViewById(R.id.font_snow_cap));
        mFonts.put(R.font.grenouille_cyr, (TextView)findViewById(R.id.font_grenouille));
        mFonts.put(R.font.penguinattackcyrillic, (TextView)findViewById(R.id.font_panguin_attack));
        mFonts.put(R.font.swanky_and_moo_moo, (TextView)findViewById(R.id.font_swanky));
        mFonts.put(R.font.finlandica, (TextView)findViewById(R.id.font_finlandica));
        mFonts.put(R.font.gill_sans_nova, (TextView)findViewById(R.id.font_gill_sans));
        mFonts.put(R.font.hellas_dust_cyrillic, (TextView)findViewById(R.id.font_hellas_dust));
        mFonts.put(R.font.they_call_me_lazy_thinbold, (TextView)findViewById(R.id.font_lazy_thinbold));
        mFonts.put(R.font.a_machinaortogr, (TextView)findViewById(R.id.font_machinaortogr));
        mFonts.put(R.font.nord_star_deco, (TextView)findViewById(R.id.font_nord_star));
        mFonts.put(R.font.montserrat_regular, (TextView)findViewById(R.id.font_monserrat));
        mFonts.put(R.font.tupo_vyaz, (TextView)findViewById(R.id.font_tupo_vyaz));
        mFonts.put(R.font.super_webcomic_bros, (TextView)findViewById(R.id.font_webcomic));
        mFonts.put(R.font.theater_atlas_deco, (TextView)findViewById(R.id.font_theater_atlas));
        mFonts.put(R.font.blogger_sans, (TextView)findViewById(R.id.font_blogger_sans));
        mFonts.put(R.font.brody, (TextView)findViewById(R.id.font_brody));
        mFonts.put(R.font.ben_krush, (TextView)findViewById(R.id.font_ben_krush));
        mFonts.put(R.font.steamy, (TextView)findViewById(R.id.font_steamy));
        mFonts.put(R.font.crystal, (TextView)findViewById(R.id.font_crystal));
        mFonts.put(R.font.sport_express, (TextView)findViewById(R.id.font_sport_express));
        mFonts.put(R.font.gloria, (TextView)findViewById(R.id.font_gloria));
        mFonts.put(R.font.datcub, (TextView)findViewById(R.id.font_datcub));
        mFonts.put(R.font.zombie, (TextView)findViewById(R.id.font_zombie));
        mFonts.put(R.font.grunge, (TextView)findViewById(R.id.font_grunge));
        mFonts.put(R.font.belissimo, (TextView)findViewById(R.id.font_belissimo));
        mFonts.put(R.font.kommersant, (TextView)findViewById(R.id.font_kommersant));
        mFonts.put(R.font.mr_charbbg, (TextView)findViewById(R.id.font_mr_charbbg));
        mFonts.put(R.font.los_angeles, (TextView)findViewById(R.id.font_los_angeles));
        mFonts.put(R.font.vampire_95, (TextView)findViewById(R.id.font_vampire));
        mFonts.put(R.font.izhitsa, (TextView)findViewById(R.id.font_izhitsa));
        mFonts.put(R.font.ustroke, (TextView)findViewById(R.id.font_ustroke));
        mFonts.put(R.font.amapola_modern, (TextView)findViewById(R.id.font_amapola));
        mFonts.put(R.font.pf_playskool_pro_3d, (TextView)findViewById(R.id.font_playskool_pro));
        mFonts.put(R.font.concepto, (TextView)findViewById(R.id.font_concepto));
        mFonts.put(R.font.inform, (TextView)findViewById(R.id.font_inform));
        mFonts.put(R.font.olietta_lyrica, (TextView)findViewById(R.id.font_olietta));
        mFonts.put(R.font.majestic, (TextView)findViewById(R.id.font_majestic));
        mFonts.put(R.font.lightning_strike, (TextView)findViewById(R.id.font_lightning));
        mFonts.put(R.font.milverton_victoriana, (TextView)findViewById(R.id.font_milverton));
        mFonts.put(R.font.broadway_neon, (TextView)findViewById(R.id.font_broadway));
        mFonts.put(R.font.lobster, (TextView)findViewById(R.id.font_lobster));
        mFonts.put(R.font.arabic_cyr, (TextView)findViewById(R.id.font_arabic));
        mFonts.put(R.font.pacifico, (TextView)findViewById(R.id.font_pacifico));
        mFonts.put(R.font.stamper, (TextView)findViewById(R.id.font_stamper));
        mFonts.put(R.font.wind, (TextView)findViewById(R.id.font_wind));
        mFonts.put(R.font.western, (TextView)findViewById(R.id.font_western));
        mFonts.put(R.font.malahit, (TextView)findViewById(R.id.font_malahit));
        mFonts.put(R.font.mr_dopestyleg, (TextView)findViewById(R.id.font_dopestyleg));
        mFonts.put(R.font.bondi, (TextView)findViewById(R.id.font_bondi));
        mFonts.put(R.font.papamarkou, (TextView)findViewById(R.id.font_papamarkou));
        mFonts.put(R.font.hi_melody_cyrillic, (TextView)findViewById(R.id.font_hi_melody));
        mFonts.put(R.font.arco_cyrillic, (TextView)findViewById(R.id.font_arco));
        mFonts.put(R.font.fascinate_cyrillic, (TextView)findViewById(R.id.font_fascinate));
        mFonts.put(R.font.rum_raisin_cyrillic, (TextView)findViewById(R.id.font_rum_raisin));

        // Reapplies the current bold and italic flags, so a style chosen earlier returns when
        // Arial is picked again.
        findViewById(R.id.font_arial).setOnClickListener(v -> {
            setFrameSelected(v);
            if(mListener != null)
                mListener.setFontFamily("Arial", Typeface.create("Arial",
                        (mBoldFont ? Typeface.BOLD : Typeface.NORMAL) |
                                (mItalicFont ? Typeface.ITALIC : Typeface.NORMAL)));
        });
        // Each handler captures its own resource id and TextView; the name sent is the label's
        // displayed text, and the loaded font gets no bold or italic flags.
        mFonts.forEach((id, TF) -> {
            TF.setOnClickListener(v -> {
                setFrameSelected(TF);
                if(mListener != null) {
                    mListener.setFontFamily(TF.getText().toString(), ResourcesCompat.getFont(context, id));
                }
            });
        });

        // Runs last because it needs the looked-up views and the filled font map.
        prepare();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Slider progress is scaled by 0.1, so progress 10 gives 1.0 and 25 gives 2.5; the
        // fromUser flag is ignored, so programmatic changes also notify the listener once it is
        // attached.
        if(seekBar == mLineSpacing) {
            if (mListener != null)
                mListener.setLineSpacing((float)i * 0.1f);
        } else if(seekBar == mFrameWidth) {
            if (mListener != null)
                mListener.setFrameWidth((float)i * 0.1f);
        }
    }

    /**
     * Returns if the font style controls are visible
     *
     * @return True if the control is visible, false otherwise.
     */
    public boolean isVisibleTypeface() {
        // Bold and italic visibility are always switched together in setFrameSelected, so checking
        // the italic button alone is enough.
        return mItalic.getVisibility() == VISIBLE;
    }

    /**
     * Default settings to prepare this class for use.
     */
    public void prepare() {

        // Set defaults according to the settings of default
        //  - font family
        //  - text color
        setSelectedState(mBold, false);
        // On a repeated prepare these two settings are overwritten by setFrameSelected below,
        // which recolors bold and italic from the retained flags.
        setSelectedState(mItalic, false);
        // Left alignment is shown as selected, but no alignment call is made to the listener here.
        setSelectedState(mLeft, true);
        setSelectedState(mRight, false);
        setSelectedState(mCenter, false);
        // Highlights Arial and, because it is the selected frame, makes bold, italic and the
        // divider visible.
        setFrameSelected(mArial);
        // Both color calls tint their picker icons white.
        setBackgroundColor(Color.WHITE);
        setColor(Color.WHITE);

        // Line spacing.
        float progress = 10.0f;
        // Set before the listener is attached, so this initial value of 10 (spacing 1.0) produces
        // no callback.
        mLineSpacing.setProgress((int)progress);
        mLineSpacing.setOnSeekBarChangeListener(this);
        mLineSpacingV.setVisibility(GONE);

        // Frame width
        progress = 10.0f;
        // Also set before attaching the listener, so the default frame width of 1.0 is not
        // reported.
        mFrameWidth.setProgress((int)progress);
        mFrameWidth.setVisibility(VISIBLE);
        mFrameWidth.setOnSeekBarChangeListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to true, so the tip shows until hideTipAboutTextEdit has stored false.
        boolean show = prefs.getBoolean("ShowTipAboutTextEdit", true);
        if(show)
            mAboutTextEdit.setVisibility(VISIBLE);
        else
            mAboutTextEdit.setVisibility(GONE);
    }

    /**
     * Tint the text color picker button white; the given color is not used.
     *
     * @param color RGBA data of the color.
     */
    public void setColor(int color) {
        mPickColor.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Overrides the View method: it only tints the background color picker icon white and
        // leaves this layout's own background unchanged.
        mPickBkgColor.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    /**
     * When the object selected in the list, call this function.
     *
     * @param frame TextView of selected object.
     */
    public void setFrameSelected(View frame) {
        // Clears the highlight on every font entry and on Arial so that exactly one frame ends up
        // marked, namely the one passed in.
        mFonts.forEach((id, TF) -> {
            TF.setBackground(null);
        });
        findViewById(R.id.font_arial).setBackground(null);
        // Style controls apply only to Arial, so they are hidden for any resource font.
        mBold.setVisibility((frame == mArial) ? VISIBLE : GONE);
        mItalic.setVisibility((frame == mArial) ? VISIBLE : GONE);
        mStyleDivider.setVisibility((frame == mArial) ? VISIBLE : GONE);
        // Recolors from the stored flags, since hidden buttons may have been toggled before
        // another font was picked.
        setSelectedState(mBold, mBoldFont);
        setSelectedState(mItalic, mItalicFont);
        // The frame is highlighted even if it is not one of the font entries.
        frame.setBackgroundResource(R.drawable.frame);
    }

    /**
     * A null view is ignored; the cast means only ImageView buttons may be passed. A disabled
     * button is always gray whatever the checked value, otherwise checked uses colorChecked and
     * unchecked uses white.
     */
    private void setSelectedState(View btn, boolean checked) {
        if(btn != null) {
            ImageView button = (ImageView) btn;
            if(button.isEnabled()) {
                if (checked)
                    button.setColorFilter(getResources().getColor(R.color.colorChecked), PorterDuff.Mode.SRC_IN);
                else
                    button.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            } else
                button.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set a listener of events.
     *
     * @param listener The listener.
     */
    public void setListener(EventListener listener) {
        // Replaces any earlier listener; passing null stops all callbacks while local state keeps
        // updating.
        mListener = listener;
    }

    /**
     * Remember the answer that the tip window should not be displayed
     */
    public void hideTipAboutTextEdit() {
        // apply stores the value in the background, and the tip is hidden at once; later prepare
        // calls read false and keep it hidden.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        prefs.putBoolean("ShowTipAboutTextEdit", false);
        prefs.apply();
        mAboutTextEdit.setVisibility(GONE);
    }

    /**
     * Empty because only progress values are forwarded to the listener.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Listener of text editing tool events.
     */
    public interface EventListener {
        void changeColor();

        /**
         * Receives "Arial" with a styled system typeface, or a font label's text with the typeface
         * loaded from its resource.
         */
        void setFontFamily(String fontName, Typeface font);

        void setAlignment(Paint.Align align);

        void changeBackgroundColor();

        void changeBorderColor();

        /**
         * Receives slider progress multiplied by 0.1; the same scaling applies to setFrameWidth.
         */
        void setLineSpacing(float spacing);

        void setFrameWidth(float width);

        /**
         * Called with no amount; the step size is left to the implementation, as for decTextSize.
         */
        void incTextSize();

        void decTextSize();
    }
}
