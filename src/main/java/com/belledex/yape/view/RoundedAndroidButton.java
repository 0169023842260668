/*
 * Activity that shows a four-button layout and squares the lasso, brush, inpaint and eraser
 * buttons by growing each one's shorter side to match its longer side.
 */
package com.belledex.yape.view;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.belledex.yape.R;

public class RoundedAndroidButton extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.four_buttons_interface);
        Button addButton = findViewById(R.id.lasso_button);
        fit(addButton);

        addButton = findViewById(R.id.brush_button);
        fit(addButton);

        addButton = findViewById(R.id.inpaint_button);
        fit(addButton);

        addButton = findViewById(R.id.eraser_button);
        fit(addButton);
    }

    private void fit(Button aButton){
        // Posting defers the resize until after layout; in onCreate both sizes are still 0. A
        // 120x80 button becomes 120x120.
        aButton.post(() -> {
            int dim = Math.max(aButton.getWidth(), aButton.getHeight());
            aButton.setHeight(dim);
            aButton.setWidth(dim);
        });
    }
}
