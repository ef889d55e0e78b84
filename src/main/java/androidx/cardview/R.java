package androidx.cardview;

public final class R {
    private R() {}

    public static final class attr {
        /**  The background color for the card.
 May be a color value, in the form of "#rgb", "#argb",
 "#rrggbb", or "#aarrggbb", or a reference to another
 resource, in the form "@[package:]type:name" or
 "?[package:][type:]name".
         */
        public static final int cardBackgroundColor = 0x7f03006e;
        /**  The corner radius for the card. 
         */
        public static final int cardCornerRadius = 0x7f03006f;
        /**  The default elevation settings for the card. 
         */
        public static final int cardElevation = 0x7f030070;
        /**  The maximum elevation (height) for the card. 
         */
        public static final int cardMaxElevation = 0x7f030072;
        /**  Whether, on API < 21 devices, the CardView should add inner padding on platforms Lollipop and after to
 prevent intersection between the Card content and rounded corners.
 
 <p>
 The padding effect is also set on platforms Lollipop and after if {@code card_useCompatPadding} is set
 to {@code true}.
 
 <p>
 The padding amount is equal to the difference between {@code card_cornerRadius} and {@code card_maxCardElevation}
 plus {@code card_maxCardElevation} * 1.5. This is different than default padding given to the
 CardView on API 20 and older devices since they include the elevation into CardView's bounds (e.g. The
 distance between CardView edges and the shadow edges on API 20+ devices can be {@code card_maxElevation}, though
 with the same {@code card_cornerRadius} and {@code card_elevation}, API 14-20 devices will have {@code
 card_maxElevation} less padding on API 14-20 CardView).
 
<p><strong>note:</strong><br> This attribute has no effect on devices API 21 or newer.</p>
         */
        public static final int cardPreventCornerOverlap = 0x7f030073;
        /**  Enables or disables padding based on API version similar to lollipop. This helps adding padding the
 CardView suits with Lolliopop devices and after.
 
 <p>
 Default value is true so that all apps using devices API 14+ will have the same measurements unless set
 otherwise.
 
 <p>
 Each UI element should have different padding values. If CardView is used in an horizontal list, its
 horizontal padding should be different than a CardView used in a vertical list where vertical padding
 should be extra. Using different paddings also helps visual separation between views and makes it easier
 to keep margins between card edges.
 
<p><strong>note:</strong><br> This attribute has no effect on devices API 21 or newer.</p>
         */
        public static final int cardUseCompatPadding = 0x7f030074;
        /**  An attribute reference that contains a valid style resource for the card.
 May be a reference to another
 resource, in the form "@[package:]type:name" or
 "?[package:][type:]name".
         */
        public static final int cardViewStyle = 0x7f030075;
        /**  Inner padding between the edges of the Card and children of the CardView. 
         */
        public static final int contentPadding = 0x7f0300c1;
        /**  Inner padding between the bottom edge of the Card and children of the CardView.
 This will override card_contentPadding for the bottom edge. 
         */
        public static final int contentPaddingBottom = 0x7f0300c2;
        /**  Inner padding between the left edge of the Card and children of the CardView.
 This will override card_contentPadding for the left edge. 
         */
        public static final int contentPaddingLeft = 0x7f0300c3;
        /**  Inner padding between the right edge of the Card and children of the CardView.
 This will override card_contentPadding for the right edge. 
         */
        public static final int contentPaddingRight = 0x7f0300c4;
        /**  Inner padding between the top edge of the Card and children of the CardView.
 This will override card_contentPadding for the top edge. 
         */
        public static final int contentPaddingTop = 0x7f0300c5;

        private attr() {}
    }

    public static final class color {
        public static final int cardview_dark_background = 0x7f05002b;
        public static final int cardview_light_background = 0x7f05002c;
        public static final int cardview_shadow_end_color = 0x7f05002d;
        public static final int cardview_shadow_start_color = 0x7f05002e;

        private color() {}
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 0x7f060050;
        public static final int cardview_default_elevation = 0x7f060051;
        public static final int cardview_default_radius = 0x7f060052;

        private dimen() {}
    }

    public static final class style {
        public static final int Base_CardView = 0x7f0f0014;
        public static final int CardView = 0x7f0f00e7;
        public static final int CardView_Dark = 0x7f0f00e8;
        public static final int CardView_Light = 0x7f0f00e9;

        private style() {}
    }

    public static final class styleable {
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        /**  The background color for the card.
 May be a color value, in the form of "#rgb", "#argb",
 "#rrggbb", or "#aarrggbb", or a reference to another
 resource, in the form "@[package:]type:name" or
 "?[package:][type:]name".

         */
        public static final int CardView_cardBackgroundColor = 2;
        /**  The corner radius for the card. 

         */
        public static final int CardView_cardCornerRadius = 3;
        /**  The default elevation settings for the card. 

         */
        public static final int CardView_cardElevation = 4;
        /**  The maximum elevation (height) for the card. 

         */
        public static final int CardView_cardMaxElevation = 5;
        /**  Whether, on API < 21 devices, the CardView should add inner padding on platforms Lollipop and after to
 prevent intersection between the Card content and rounded corners.
 
 <p>
 The padding effect is also set on platforms Lollipop and after if {@code card_useCompatPadding} is set
 to {@code true}.
 
 <p>
 The padding amount is equal to the difference between {@code card_cornerRadius} and {@code card_maxCardElevation}
 plus {@code card_maxCardElevation} * 1.5. This is different than default padding given to the
 CardView on API 20 and older devices since they include the elevation into CardView's bounds (e.g. The
 distance between CardView edges and the shadow edges on API 20+ devices can be {@code card_maxElevation}, though
 with the same {@code card_cornerRadius} and {@code card_elevation}, API 14-20 devices will have {@code
 card_maxElevation} less padding on API 14-20 CardView).
 
<p><strong>note:</strong><br> This attribute has no effect on devices API 21 or newer.</p>

         */
        public static final int CardView_cardPreventCornerOverlap = 6;
        /**  Enables or disables padding based on API version similar to lollipop. This helps adding padding the
 CardView suits with Lolliopop devices and after.
 
 <p>
 Default value is true so that all apps using devices API 14+ will have the same measurements unless set
 otherwise.
 
 <p>
 Each UI element should have different padding values. If CardView is used in an horizontal list, its
 horizontal padding should be different than a CardView used in a vertical list where vertical padding
 should be extra. Using different paddings also helps visual separation between views and makes it easier
 to keep margins between card edges.
 
<p><strong>note:</strong><br> This attribute has no effect on devices API 21 or newer.</p>

         */
        public static final int CardView_cardUseCompatPadding = 7;
        /**  Inner padding between the edges of the Card and children of the CardView. 

         */
        public static final int CardView_contentPadding = 8;
        /**  Inner padding between the bottom edge of the Card and children of the CardView.
 This will override card_contentPadding for the bottom edge. 

         */
        public static final int CardView_contentPaddingBottom = 9;
        /**  Inner padding between the left edge of the Card and children of the CardView.
 This will override card_contentPadding for the left edge. 

         */
        public static final int CardView_contentPaddingLeft = 10;
        /**  Inner padding between the right edge of the Card and children of the CardView.
 This will override card_contentPadding for the right edge. 

         */
        public static final int CardView_contentPaddingRight = 11;
        /**  Inner padding between the top edge of the Card and children of the CardView.
 This will override card_contentPadding for the top edge. 

         */
        public static final int CardView_contentPaddingTop = 12;
        public static final int[] CardView = { 0x0101013f, 0x01010140, 0x7f03006e, 0x7f03006f, 0x7f030070, 0x7f030072, 0x7f030073, 0x7f030074, 0x7f0300c1, 0x7f0300c2, 0x7f0300c3, 0x7f0300c4, 0x7f0300c5 };

        private styleable() {}
    }
}
