// Stand-in for MarkdownView: a ScrollView holding a TextView that renders markdown as styled
// text. Handled: # headings, paragraphs, - / * / + and numbered lists, > quotes, --- rules,
// **bold**, *italic* / _italic_, `code` and [links](url), which are clickable.
package br.tiagohm.markdownview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.tiagohm.markdownview.css.StyleSheet;

/**
 * Unlike the library's MarkdownView, a WebView that renders markdown to HTML, this stub is a
 * ScrollView whose TextView shows spans from a small line parser. Syntax the parser does not
 * match, such as tables, images or HTML, appears as plain text.
 */
public class MarkdownView extends ScrollView {
    private static final float[] HEADING_SIZES = {2f, 1.5f, 1.25f, 1.1f, 1f, 0.9f};
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*\\s*$");
    private static final Pattern BULLET = Pattern.compile("^\\s*[-*+]\\s+(.*)$");
    private static final Pattern NUMBERED = Pattern.compile("^\\s*(\\d+)[.)]\\s+(.*)$");
    private static final Pattern QUOTE = Pattern.compile("^\\s*>\\s?(.*)$");
    private static final Pattern RULE = Pattern.compile("^\\s*([-*_])(\\s*\\1){2,}\\s*$");
    private static final Pattern INLINE = Pattern.compile(
            "\\[([^\\]]+)\\]\\(([^)\\s]+)\\)|`([^`]+)`|\\*\\*(.+?)\\*\\*|__(.+?)__|\\*(.+?)\\*|\\b_(.+?)_\\b");

    private final TextView mTextView;
    private final float mDensity;
    private StyleSheet mStyle = new StyleSheet();
    private String mMarkdown;

    public MarkdownView(Context context) {
        this(context, null);
    }

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTextView = new TextView(context);
        int pad = Math.round(16 * mDensity);
        mTextView.setPadding(pad, pad, pad, pad);
        mTextView.setTextSize(15);
        mTextView.setLineSpacing(0, 1.2f);
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        applyStyle();
    }

    /**
     * This stub keeps only the last sheet given and re-renders already loaded text at once. The
     * library instead adds each sheet to a list.
     */
    public MarkdownView addStyleSheet(StyleSheet s) {
        if (s != null) {
            mStyle = s;
            applyStyle();
            if (mMarkdown != null) {
                loadMarkdown(mMarkdown);
            }
        }
        return this;
    }

    private void applyStyle() {
        mTextView.setTextColor(mStyle.getTextColor());
        mTextView.setLinkTextColor(mStyle.getLinkColor());
    }

    public void loadMarkdown(String text) {
        mMarkdown = text;
        mTextView.setText(render(text == null ? "" : text));
    }

    private CharSequence render(String markdown) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        StringBuilder paragraph = new StringBuilder();
        String[] lines = markdown.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        boolean inCode = false;
        int indent = Math.round(16 * mDensity);
        for (String line : lines) {
            if (line.trim().startsWith("```")) {
                flushParagraph(out, paragraph);
                inCode = !inCode;
                continue;
            }
            if (inCode) {
                int start = out.length();
                out.append(line).append('\n');
                out.setSpan(new TypefaceSpan("monospace"), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new BackgroundColorSpan(mStyle.getCodeBackgroundColor()), start, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                continue;
            }
            if (line.trim().isEmpty()) {
                flushParagraph(out, paragraph);
                separateBlock(out);
                continue;
            }
            Matcher m;
            if ((m = HEADING.matcher(line)).matches()) {
                flushParagraph(out, paragraph);
                separateBlock(out);
                int start = out.length();
                appendInline(out, m.group(2));
                int level = m.group(1).length();
                out.setSpan(new RelativeSizeSpan(HEADING_SIZES[level - 1]), start, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new ForegroundColorSpan(mStyle.getHeadingColor()), start, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.append("\n\n");
            } else if (RULE.matcher(line).matches()) {
                flushParagraph(out, paragraph);
                separateBlock(out);
                int start = out.length();
                out.append("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
                out.setSpan(new ForegroundColorSpan(0x55000000), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.append("\n\n");
            } else if ((m = BULLET.matcher(line)).matches()) {
                flushParagraph(out, paragraph);
                int start = out.length();
                appendInline(out, m.group(1));
                out.append('\n');
                out.setSpan(new BulletSpan(indent), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if ((m = NUMBERED.matcher(line)).matches()) {
                flushParagraph(out, paragraph);
                int start = out.length();
                out.append(m.group(1)).append(". ");
                appendInline(out, m.group(2));
                out.append('\n');
                out.setSpan(new LeadingMarginSpan.Standard(indent / 2), start, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if ((m = QUOTE.matcher(line)).matches()) {
                flushParagraph(out, paragraph);
                int start = out.length();
                appendInline(out, m.group(1));
                out.append('\n');
                out.setSpan(new QuoteSpan(0x33000000), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // A plain line joins the current paragraph; lines are separated by spaces.
                if (paragraph.length() > 0) {
                    paragraph.append(' ');
                }
                paragraph.append(line.trim());
            }
        }
        flushParagraph(out, paragraph);
        // No trailing blank lines.
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == '\n') {
            end--;
        }
        out.delete(end, out.length());
        return out;
    }

    /** Ends a list or quote with a blank line before the next block. */
    private static void separateBlock(SpannableStringBuilder out) {
        int n = out.length();
        if (n > 0 && out.charAt(n - 1) == '\n' && (n < 2 || out.charAt(n - 2) != '\n')) {
            out.append('\n');
        }
    }

    private void flushParagraph(SpannableStringBuilder out, StringBuilder paragraph) {
        if (paragraph.length() == 0) {
            return;
        }
        separateBlock(out);
        appendInline(out, paragraph.toString());
        out.append("\n\n");
        paragraph.setLength(0);
    }

    private void appendInline(SpannableStringBuilder out, String text) {
        Matcher m = INLINE.matcher(text);
        int pos = 0;
        while (m.find()) {
            out.append(text, pos, m.start());
            int start = out.length();
            if (m.group(1) != null) {
                appendInline(out, m.group(1));
                out.setSpan(new URLSpan(m.group(2)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (m.group(3) != null) {
                out.append(m.group(3));
                out.setSpan(new TypefaceSpan("monospace"), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new BackgroundColorSpan(mStyle.getCodeBackgroundColor()), start, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (m.group(4) != null || m.group(5) != null) {
                appendInline(out, m.group(4) != null ? m.group(4) : m.group(5));
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                appendInline(out, m.group(6) != null ? m.group(6) : m.group(7));
                out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            pos = m.end();
        }
        out.append(text, pos, text.length());
    }
}
