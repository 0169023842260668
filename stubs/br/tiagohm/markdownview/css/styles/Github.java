// Stand-in for MarkdownView: the GitHub look (dark grey text, blue links, grey code background).
package br.tiagohm.markdownview.css.styles;

import br.tiagohm.markdownview.css.StyleSheet;

public class Github extends StyleSheet {
    public Github() {
        textColor = 0xFF24292E;
        headingColor = 0xFF24292E;
        linkColor = 0xFF0366D6;
        codeBackgroundColor = 0x141B1F23;
    }
}
