package hu.privavio.android;

public final class R {
   public static final class attr {
        public static final int customFont=0x7f010000;
    }
   public static final class drawable {
        public static final int ic_action_search=0x7f020024;
        public static final int ic_launcher=0x7f020033;
    }
   public static final class string {
        public static final int app_name=0x7f040000;
        public static final int none=0x7f040001;
    }
   public static final class style {
        public static final int AppTheme=0x7f050000;
    }
   public static final class styleable {
        /**
         Attributes that can be used with a FontPlus.
          @see #FontPlus_customFont
         */
        public static final int[] FontPlus={
            0x7f010000
        };
        /**
          <p>This symbol is the offset where the {@link hu.privavio.android.R.attr#customFont}
          attribute's value can be found in the {@link #FontPlus} array.
        */
        public static final int FontPlus_customFont=0;
    }
}
