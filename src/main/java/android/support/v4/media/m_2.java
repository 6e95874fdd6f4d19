/*
 * Joins two or three strings in order; under Java concatenation a null part becomes the text
 * "null".
 */
package android.support.v4.media;

/** String joins used to build messages and Firestore field paths. */
public final class m_2 {
    public static String o(String first, String second, String third) {
        return first + second + third;
    }

    public static String z(String first, String second) {
        return first + second;
    }
}
