/*
 * Fixed int tables, one array per styleable, plus int position constants; within each array the
 * entries are in ascending order.
 */
package ui.resources;

public final class StyleableAttrs {
    /**
     * These are plain positions not tied to any one array here, so each must stay below the length
     * of the array it indexes; for example, INDEX_SECOND needs at least two entries.
     */
    public static final int INDEX_FIRST = 0;
    public static final int INDEX_SECOND = 1;

    public static final int[] colorStateListItemAttrs = {
            0x010101a5,
            0x0101031f,
            0x01010647,
            0x7f030030,
            0x7f030261
    };

    public static final int[] fontFamilyAttrs = {
            0x7f0301fa,
            0x7f0301fb,
            0x7f0301fc,
            0x7f0301fd,
            0x7f0301fe,
            0x7f0301ff,
            0x7f030200
    };

    public static final int[] fontFamilyFontAttrs = {
            0x01010532,
            0x01010533,
            0x0101053f,
            0x0101056f,
            0x01010570,
            0x7f0301f8,
            0x7f030201,
            0x7f030202,
            0x7f030203,
            0x7f0304af
    };

    public static final int TYPE_FIRST = 0;
    public static final int TYPE_SECOND = 1;
    public static final int TYPE_THIRD = 2;

    /**
     * Three entries, so the valid positions are 0 to 2, the range that TYPE_FIRST to TYPE_THIRD
     * covers.
     */
    public static final int[] fragmentAttrs = {
            0x01010003,
            0x010100d0,
            0x010100d1
    };

    /**
     * Holds the first and last entries of fragmentAttrs, in the same order.
     */
    public static final int[] fragmentContainerViewAttrs = {
            0x01010003,
            0x010100d1
    };

    /**
     * Twelve entries, so the valid positions run from 0 to 11.
     */
    public static final int[] gradientColorAttrs = {
            0x0101019d,
            0x0101019e,
            0x010101a1,
            0x010101a2,
            0x010101a3,
            0x010101a4,
            0x01010201,
            0x0101020b,
            0x01010510,
            0x01010511,
            0x01010512,
            0x01010513
    };

    public static final int[] gradientColorItemAttrs = {
            0x010101a5,
            0x01010514
    };
}
