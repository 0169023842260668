package androidx.recyclerview;

public final class R {
   private R() {}

   public static final class attr {
      public static int fastScrollEnabled = 0x7f040221;
      public static int fastScrollHorizontalThumbDrawable = 0x7f040222;
      public static int fastScrollHorizontalTrackDrawable = 0x7f040223;
      public static int fastScrollVerticalThumbDrawable = 0x7f040224;
      public static int fastScrollVerticalTrackDrawable = 0x7f040225;
      public static int layoutManager = 0x7f0402ec;
      public static int recyclerViewStyle = 0x7f04053f;
      public static int reverseLayout = 0x7f040545;
      public static int spanCount = 0x7f0405c7;
      public static int stackFromEnd = 0x7f0405d3;

      private attr() {}
   }

   public static final class dimen {

      public static int fastscroll_default_thickness = 0x7f070115;
      public static int fastscroll_margin = 0x7f070116;
      public static int fastscroll_minimum_range = 0x7f070117;
      public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f070123;
      public static int item_touch_helper_swipe_escape_max_velocity = 0x7f070124;
      public static int item_touch_helper_swipe_escape_velocity = 0x7f070125;

      private dimen() {}
   }

   public static final class id {
      public static int item_touch_helper_previous_elevation = 0x7f0a0283;

      private id() {}
   }

   public static final class styleable {
      /**
       * Attributes that can be used with a RecyclerView.
       * @see #RecyclerView_android_orientation
       * @see #RecyclerView_android_clipToPadding
       * @see #RecyclerView_android_descendantFocusability
       * @see #RecyclerView_fastScrollEnabled
       * @see #RecyclerView_fastScrollHorizontalThumbDrawable
       * @see #RecyclerView_fastScrollHorizontalTrackDrawable
       * @see #RecyclerView_fastScrollVerticalThumbDrawable
       * @see #RecyclerView_fastScrollVerticalTrackDrawable
       * @see #RecyclerView_layoutManager
       * @see #RecyclerView_reverseLayout
       * @see #RecyclerView_spanCount
       * @see #RecyclerView_stackFromEnd
       */
      public static int[] RecyclerView = {
         0x010100c4, 0x010100eb, 0x010100f1, 0x7f040221,
         0x7f040222, 0x7f040223, 0x7f040224, 0x7f040225,
         0x7f0402ec, 0x7f040545, 0x7f0405c7, 0x7f0405d3
      };
      /**
       * <p>This symbol is the offset where the {@link android.R.attr#orientation}
       * attribute's value can be found in the {@link #RecyclerView} array.
       * @attr name android:orientation
       */
      public static int RecyclerView_android_orientation = 0;
      /**
       * <p>This symbol is the offset where the {@link android.R.attr#clipToPadding}
       * attribute's value can be found in the {@link #RecyclerView} array.
       * @attr name android:clipToPadding
       */
      public static int RecyclerView_android_clipToPadding = 1;
      /**
       * <p>This symbol is the offset where the {@link android.R.attr#descendantFocusability}
       * attribute's value can be found in the {@link #RecyclerView} array.
       * @attr name android:descendantFocusability
       */
      public static int RecyclerView_android_descendantFocusability = 2;
      /**
       * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollEnabled}
       * attribute's value can be found in the {@link #RecyclerView} array.
       * @attr name androidx.recyclerview:fastScrollEnabled
       */
      public static int RecyclerView_fastScrollEnabled = 3;
      /**
       * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollHorizontalThumbDrawable}
       * attribute's value can be found in the {@link #RecyclerView} array.
       * @attr name androidx.recyclerview:fastScrollHorizontalThumbDrawable
       */
      public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
      /**
       * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollHorizontalTrackDrawable}
       * attribute's value can be found in the {@link #RecyclerView} array.
       * @attr name androidx.recyclerview:fastScrollHorizontalTrackDrawable
       */
      public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
      /**
       * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollVerticalThumbDrawable}
       * attribute's value can be found in the {@link #RecyclerView} array.
       * @attr name androidx.recyclerview:fastScrollVerticalThumbDrawable
       */
      public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
      /**
       * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollVerticalTrackDrawable}
       * attribute's value can be found in the {@link #RecyclerView} array.
       * @attr name androidx.recyclerview:fastScrollVerticalTrackDrawable
       */
      public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
      /**
       * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#layoutManager}
       * attribute's value can be found in the {@link #RecyclerView} array.
       * @attr name androidx.recyclerview:layoutManager
       */
      public static int RecyclerView_layoutManager = 8;
      /**
       * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#reverseLayout}
       * attribute's value can be found in the {@link #RecyclerView} array.
       * @attr name androidx.recyclerview:reverseLayout
       */
      public static int RecyclerView_reverseLayout = 9;
      /**
       * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#spanCount}
       * attribute's value can be found in the {@link #RecyclerView} array.
       * @attr name androidx.recyclerview:spanCount
       */
      public static int RecyclerView_spanCount = 10;
      /**
       * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#stackFromEnd}
       * attribute's value can be found in the {@link #RecyclerView} array.
       * @attr name androidx.recyclerview:stackFromEnd
       */
      public static int RecyclerView_stackFromEnd = 11;

      private styleable() {}
   }
}
