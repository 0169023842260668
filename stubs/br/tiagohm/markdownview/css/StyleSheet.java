// Stand-in for MarkdownView: the colours a MarkdownView renders with. The stand-in draws into a
// TextView instead of a WebView, so a style sheet is a set of colours, not CSS.
package br.tiagohm.markdownview.css;

public class StyleSheet {
    protected int textColor = 0xFF333333;
    protected int headingColor = 0xFF333333;
    protected int linkColor = 0xFF0366D6;
    protected int codeBackgroundColor = 0x1A000000;

    public int getTextColor() {
        return textColor;
    }

    public int getHeadingColor() {
        return headingColor;
    }

    public int getLinkColor() {
        return linkColor;
    }

    public int getCodeBackgroundColor() {
        return codeBackgroundColor;
    }
}
