package com.miritix.mercymutsvene;

/**
 * The attribute arrays the app's custom views read.
 */
final class ResourceTable {

    static final class Styleables {

        /** fit, heightRatio, ratioTarget, widthRatio, in that order. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
