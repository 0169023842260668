/*
 * Shows the markdown text bundled as the private_policy raw resource in a MarkdownView with the
 * GitHub stylesheet, and the up arrow acts as back. onCreate inflates the layout and attaches the
 * stylesheet; onPostCreate, which runs after it, reads the resource and loads the text, falling
 * back to a short error message if reading throws.
 */
package com.belledex.yape;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import br.tiagohm.markdownview.MarkdownView;
import br.tiagohm.markdownview.css.styles.Github;

import java.io.InputStream;

public class PrivatePolicyActivity extends AppCompatActivity {

    private MarkdownView mMarkdownView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_policy);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // On API 35 and above, the root layout's margins are set to the system bar and display
        // cutout insets so content stays clear of them; returning CONSUMED stops the insets from
        // reaching child views.
        if (android.os.Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_pp_layout), (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.leftMargin = insets.left;
                mlp.bottomMargin = insets.bottom;
                mlp.rightMargin = insets.right;
                mlp.topMargin = insets.top;
                v.setLayoutParams(mlp);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        mMarkdownView = findViewById(R.id.markdown_view);
        // Added here so the stylesheet is in place before onPostCreate loads the text.
        mMarkdownView.addStyleSheet(new Github());
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            Resources resources = getResources();
            InputStream inputStream = resources.openRawResource(R.raw.private_policy);
            inputStream.close();
            inputStream = resources.openRawResource(R.raw.private_policy);
            // Sizes the buffer by available() and fills it with a single read call; the bytes are
            // then decoded with the platform default charset.
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            inputStream.close();
            mMarkdownView.loadMarkdown(new String(b));
        }
        catch(Exception ignored) {
            // Any exception while reading or loading is replaced by this fixed message.
            mMarkdownView.loadMarkdown("Error: can't show help.");
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves as a back press; true marks it handled.
        onBackPressed();
        return true;
    }
}
