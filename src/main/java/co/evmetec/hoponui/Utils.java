package co.evmetec.hoponui;

public class Utils {

    /**
     * Joins the pieces with separator, each one preceded by prefix, e.g. (", ", "- ", "a", "b")
     * gives "- a, - b". Null pieces are skipped and a null array gives "", so server error lists
     * can be shown as a dialog message directly.
     */
    public static String implode(String separator, String prefix, String... pieces) {
        StringBuilder sb = new StringBuilder();
        if (pieces == null) {
            return "";
        }
        for (String piece : pieces) {
            if (piece == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(prefix).append(piece);
        }
        return sb.toString();
    }
}
