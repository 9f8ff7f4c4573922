package com.zalritra.delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalritra.lang.OPLanguageHandler;

/**
 * Asks for a comment on the document photo just taken; returns it as "extra_document_comment".
 */
public class DocumentCommentDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_comment_dialog);
        OPLanguageHandler labels = OPLanguageHandler.getInstance(getApplicationContext());
        ((TextView) findViewById(R.id.document_comment_title)).setText(labels.getStringValue("document_comment_title", "Comment on the document"));
        final EditText comment = (EditText) findViewById(R.id.document_comment_field);
        Button done = (Button) findViewById(R.id.document_comment_button);
        done.setText(labels.getStringValue("submit_button", "Submit"));
        done.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("extra_document_comment", comment.getText().toString().trim()));
            finish();
        });
    }
}
