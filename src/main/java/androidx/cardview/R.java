package androidx.cardview;

public final class R {
   private R() {}

   public static final class attr {

      public static int cardBackgroundColor = 0x7f0400a1;
      public static int cardCornerRadius = 0x7f0400a2;
      public static int cardElevation = 0x7f0400a3;
      public static int cardMaxElevation = 0x7f0400a5;
      public static int cardPreventCornerOverlap = 0x7f0400a6;
      public static int cardUseCompatPadding = 0x7f0400a7;
      public static int cardViewStyle = 0x7f0400a8;
      public static int contentPadding = 0x7f040154;
      public static int contentPaddingBottom = 0x7f040155;
      public static int contentPaddingLeft = 0x7f040157;
      public static int contentPaddingRight = 0x7f040158;
      public static int contentPaddingTop = 0x7f04015a;

      private attr() {}
   }

   public static final class color {

      public static int cardview_dark_background = 0x7f060033;
      public static int cardview_light_background = 0x7f060034;
      public static int cardview_shadow_end_color = 0x7f060035;
      public static int cardview_shadow_start_color = 0x7f060036;

      private color() {}
   }

   public static final class dimen {
      public static int cardview_compat_inset_shadow = 0x7f070066;
      public static int cardview_default_elevation = 0x7f070067;
      public static int cardview_default_radius = 0x7f070068;

      private dimen() {}
   }

   public static final class style {
      public static int Base_CardView = 0x7f14001d;
      public static int CardView = 0x7f140133;
      public static int CardView_Dark = 0x7f140134;
      public static int CardView_Light = 0x7f140135;

      private style() {}
   }

   public static final class styleable {

      /**
       * Attributes that can be used with a CardView.
       * @see #CardView_android_minWidth
       * @see #CardView_android_minHeight
       * @see #CardView_cardBackgroundColor
       * @see #CardView_cardCornerRadius
       * @see #CardView_cardElevation
       * @see #CardView_cardMaxElevation
       * @see #CardView_cardPreventCornerOverlap
       * @see #CardView_cardUseCompatPadding
       * @see #CardView_contentPadding
       * @see #CardView_contentPaddingBottom
       * @see #CardView_contentPaddingLeft
       * @see #CardView_contentPaddingRight
       * @see #CardView_contentPaddingTop
       */
      public static int[] CardView = {
         0x0101013f, 0x01010140, 0x7f0400a1, 0x7f0400a2,
         0x7f0400a3, 0x7f0400a5, 0x7f0400a6, 0x7f0400a7,
         0x7f040154, 0x7f040155, 0x7f040157, 0x7f040158,
         0x7f04015a
      };
      /**
       * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name android:minWidth
       */
      public static int CardView_android_minWidth = 0;
      /**
       * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name android:minHeight
       */
      public static int CardView_android_minHeight = 1;
      /**
       * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardBackgroundColor}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name androidx.cardview:cardBackgroundColor
       */
      public static int CardView_cardBackgroundColor = 2;
      /**
       * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardCornerRadius}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name androidx.cardview:cardCornerRadius
       */
      public static int CardView_cardCornerRadius = 3;
      /**
       * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardElevation}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name androidx.cardview:cardElevation
       */
      public static int CardView_cardElevation = 4;
      /**
       * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardMaxElevation}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name androidx.cardview:cardMaxElevation
       */
      public static int CardView_cardMaxElevation = 5;
      /**
       * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardPreventCornerOverlap}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name androidx.cardview:cardPreventCornerOverlap
       */
      public static int CardView_cardPreventCornerOverlap = 6;
      /**
       * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardUseCompatPadding}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name androidx.cardview:cardUseCompatPadding
       */
      public static int CardView_cardUseCompatPadding = 7;
      /**
       * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPadding}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name androidx.cardview:contentPadding
       */
      public static int CardView_contentPadding = 8;
      /**
       * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingBottom}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name androidx.cardview:contentPaddingBottom
       */
      public static int CardView_contentPaddingBottom = 9;
      /**
       * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingLeft}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name androidx.cardview:contentPaddingLeft
       */
      public static int CardView_contentPaddingLeft = 10;
      /**
       * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingRight}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name androidx.cardview:contentPaddingRight
       */
      public static int CardView_contentPaddingRight = 11;
      /**
       * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingTop}
       * attribute's value can be found in the {@link #CardView} array.
       * @attr name androidx.cardview:contentPaddingTop
       */
      public static int CardView_contentPaddingTop = 12;

      private styleable() {}
   }
}
