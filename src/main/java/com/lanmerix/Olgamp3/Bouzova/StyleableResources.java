package com.lanmerix.Olgamp3.Bouzova;

/**
 * The app's styleable attribute arrays, under the names that its views read them by.
 */
final class StyleableResources {
    private StyleableResources() {
    }

    static final class Styleable {
        // Indices: 0 fitOperation, 1 heightRatio, 2 targetAncestor, 3 widthRatio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
