package androidx.coordinatorlayout;

public final class R {
   private R() {}

   public static final class attr {

      public static int coordinatorLayoutStyle = 0x7f04015f;
      public static int keylines = 0x7f0402e1;
      public static int layout_anchor = 0x7f0402ed;
      public static int layout_anchorGravity = 0x7f0402ee;
      public static int layout_behavior = 0x7f0402ef;
      public static int layout_dodgeInsetEdges = 0x7f040320;
      public static int layout_insetEdge = 0x7f04032a;
      public static int layout_keyline = 0x7f04032b;
      public static int statusBarBackground = 0x7f0405e6;

      private attr() {}
   }

   public static final class id {

      public static int bottom = 0x7f0a00b8;
      public static int end = 0x7f0a01a0;
      public static int left = 0x7f0a0291;
      public static int none = 0x7f0a0335;
      public static int right = 0x7f0a03b4;
      public static int start = 0x7f0a0439;
      public static int top = 0x7f0a048c;

      private id() {}
   }

   public static final class style {
      public static int Widget_Support_CoordinatorLayout = 0x7f1404ab;

      private style() {}
   }

   public static final class styleable {

      /**
       * Attributes that can be used with a CoordinatorLayout.
       * @see #CoordinatorLayout_keylines
       * @see #CoordinatorLayout_statusBarBackground
       */
      public static int[] CoordinatorLayout = {
         0x7f0402e1, 0x7f0405e6
      };
      /**
       * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#keylines}
       * attribute's value can be found in the {@link #CoordinatorLayout} array.
       * @attr name androidx.coordinatorlayout:keylines
       */
      public static int CoordinatorLayout_keylines = 0;
      /**
       * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#statusBarBackground}
       * attribute's value can be found in the {@link #CoordinatorLayout} array.
       * @attr name androidx.coordinatorlayout:statusBarBackground
       */
      public static int CoordinatorLayout_statusBarBackground = 1;
      /**
       * Per-child-view layout parameters.
       * @see #CoordinatorLayout_Layout_android_layout_gravity
       * @see #CoordinatorLayout_Layout_layout_anchor
       * @see #CoordinatorLayout_Layout_layout_anchorGravity
       * @see #CoordinatorLayout_Layout_layout_behavior
       * @see #CoordinatorLayout_Layout_layout_dodgeInsetEdges
       * @see #CoordinatorLayout_Layout_layout_insetEdge
       * @see #CoordinatorLayout_Layout_layout_keyline
       */
      public static int[] CoordinatorLayout_Layout = {
         0x010100b3, 0x7f0402ed, 0x7f0402ee, 0x7f0402ef,
         0x7f040320, 0x7f04032a, 0x7f04032b
      };
      /**
       * <p>This symbol is the offset where the {@link android.R.attr#layout_gravity}
       * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
       * @attr name android:layout_gravity
       */
      public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
      /**
       * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_anchor}
       * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
       * @attr name androidx.coordinatorlayout:layout_anchor
       */
      public static int CoordinatorLayout_Layout_layout_anchor = 1;
      /**
       * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_anchorGravity}
       * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
       * @attr name androidx.coordinatorlayout:layout_anchorGravity
       */
      public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
      /**
       * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_behavior}
       * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
       * @attr name androidx.coordinatorlayout:layout_behavior
       */
      public static int CoordinatorLayout_Layout_layout_behavior = 3;
      /**
       * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_dodgeInsetEdges}
       * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
       * @attr name androidx.coordinatorlayout:layout_dodgeInsetEdges
       */
      public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
      /**
       * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_insetEdge}
       * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
       * @attr name androidx.coordinatorlayout:layout_insetEdge
       */
      public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
      /**
       * <p>This symbol is the offset where the {@link androidx.coordinatorlayout.R.attr#layout_keyline}
       * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
       * @attr name androidx.coordinatorlayout:layout_keyline
       */
      public static int CoordinatorLayout_Layout_layout_keyline = 6;

      private styleable() {}
   }
}
