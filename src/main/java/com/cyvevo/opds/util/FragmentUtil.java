/*
 * Builds HTML snippets and styled text for book detail screens. formatInfo and appendCategoryRow
 * add labelled rows or linked labels to a shared StringBuilder, putting a separator before every
 * row except the first. formatSearchTerm turns a comma-separated list into links, and
 * generateWebSource wraps a body for display in a web view. Category links get their targets from
 * LinkUtil.getSearchRequestUrl, and info labels take their colour from Util.getColorAsString.
 */
package com.cyvevo.opds.util;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.cyvevo.opds.R;

public class FragmentUtil {

    public static String generateWebSource(String backGroundColor, String body, boolean formatTags) {

        StringBuilder builder = new StringBuilder();
        builder.append("<body bgcolor='").append(backGroundColor).append("'>");
        // When formatTags is false, the body is parsed as HTML and only its text is appended, so
        // markup is stripped; when true, the raw markup is inserted for the web view to render.
        builder.append(formatTags ? body : Html.fromHtml(body)).append("</body>");
        return builder.toString();
    }

    public static CharSequence formatInfo(Context context, String language, String rights, String contributor,
            String published, String issued, String formats, String isbn, String extents) {

        StringBuilder builder = new StringBuilder();
        appendInfoRow(context, builder, context.getString(R.string.opds_language), language);
        appendInfoRow(context, builder, context.getString(R.string.opds_rights), rights);
        appendInfoRow(context, builder, context.getString(R.string.opds_contributor), contributor);
        appendInfoRow(context, builder, context.getString(R.string.opds_published), published);
        appendInfoRow(context, builder, context.getString(R.string.opds_issued), issued);
        appendInfoRow(context, builder, context.getString(R.string.opds_formats), formats);
        appendInfoRow(context, builder, context.getString(R.string.opds_isbn), isbn);
        appendInfoRow(context, builder, context.getString(R.string.opds_extents), extents);

        // Returns null rather than empty text when every value was empty, so callers can tell that
        // there is nothing to show.
        return builder.length() > 0 ? Html.fromHtml(builder.toString()) : null;
    }

    public static CharSequence formatSearchTerm(String text, boolean andFormat) {
        CharSequence result = text;
        if (!TextUtils.isEmpty(text) && andFormat) {
            try {
                // split treats the separator as a regular expression, but ", " has no special
                // characters, so it matches literally; "Fantasy, Sci-Fi" gives two terms.
                String[] terms = text.split(Consts.COMMA);
                if (terms != null) {
                    StringBuilder builder = new StringBuilder();
                    for (String term : terms) {
                        if (builder.length() > 0) {
                            builder.append(Consts.COMMA);
                        }
                        // Each trimmed term serves as both the link target and the visible text,
                        // for example <a href='Fantasy'>Fantasy</a>.
                        builder.append("<a href=").append('\'').append(term.trim()).append('\'').append('>')
                                .append(term.trim()).append("</a>");
                    }
                    result = Html.fromHtml(builder.toString());
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    private static void appendInfoRow(Context context, StringBuilder builder, String valueName, String value) {

        if (!TextUtils.isEmpty(value)) {
            // The break goes only between rows, so the text never starts with an empty line.
            if (builder.length() > 0) {
                builder.append("<br>");
            }
            builder.append("<font color='");
            builder.append(Util.getColorAsString(context, R.color.opds_book_tag_text));
            builder.append("'>");
            builder.append(valueName).append(": ");
            builder.append("</font>");
            builder.append(value);
        }
    }

    public static void appendCategoryRow(StringBuilder builder, String label, String term, String termSearch) {

        if (!TextUtils.isEmpty(label)) {
            if (builder.length() > 0) {
                builder.append(Consts.COMMA);
            }
            // The label becomes a search link only when both the search template and the term are
            // present; otherwise it is plain text.
            if (TextUtils.isEmpty(termSearch) || TextUtils.isEmpty(term)) {
                builder.append(label);
            } else {
                builder.append("<a href='").append(LinkUtil.getSearchRequestUrl(termSearch, term)).append("'>")
                        .append(label).append("</a>");
            }
        }
    }
}
