/*
 * Shows the activity_faq layout, makes its back view finish the activity and sets the title text;
 * nothing else is set up in code.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cmcm.multiaccount.R;

/**
 * The FAQ page: a title bar and the questions with their answers.
 */
public class FAQActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this page and returns to the screen below it in the back stack.
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.titleTextView);
        title.setText(R.string.title_faq);
    }
}
