/*
 * Publishes the AspectRatioImageView styleable array from the generated R under a nested holder
 * for the views to read.
 */
package com.lanrimex.banghajimp3offline;

/** Resource ids that the views read, taken from the generated R. */
final class ResourceIds {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
