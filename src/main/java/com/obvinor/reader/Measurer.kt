package com.obvinor.reader

/** Measures how tall a piece would render at the current font/size/style. */
interface Measurer {
    /**
     * The same piece can measure differently after font, size or style change.
     */
    fun heightOf(piece: Piece): Int
}
