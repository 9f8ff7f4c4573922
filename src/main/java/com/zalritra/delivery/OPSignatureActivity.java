/*
 * Shows a signature pad and keeps its save button in step with whether the pad holds a signature.
 * Save writes the pad's bitmap as a JPEG at quality 90 into the app's private files directory,
 * sets the file's absolute path as the OK result and closes the screen. Clear empties the pad.
 */
package com.zalritra.delivery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The recipient signs a proof of delivery (extras "recipient_name", "update_count"). Save keeps the
 * signature as a JPEG and returns its path as "extra_signature_file_path".
 */
public class OPSignatureActivity extends AppCompatActivity {

    private SignaturePad signaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pod_signature);
        ((TextView) findViewById(R.id.pod_signature_name_label)).setText(
                getIntent().getStringExtra("recipient_name") + " (" + getIntent().getIntExtra("update_count", 0) + ")");
        // The save button's starting state comes from the layout; the listener below changes it
        // only when the pad reports a signature or a clear.
        signaturePad = (SignaturePad) findViewById(R.id.pod_signature_pad);
        final Button saveButton = (Button) findViewById(R.id.pod_signature_save_button);
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                // A stroke on the pad makes the signature savable.
                saveButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                // An empty pad cannot be saved.
                saveButton.setEnabled(false);
            }
        });
        findViewById(R.id.pod_signature_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap is taken at the moment of the tap, so it holds every stroke drawn so
                // far.
                save(signaturePad.getSignatureBitmap());
            }
        });
    }

    private void save(Bitmap signature) {
        // The millisecond time in the name gives each save its own file rather than overwriting an
        // earlier signature.
        File file = new File(getFilesDir(), "signature_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            signature.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // RESULT_OK is set only after compress has run inside the try; if opening or writing
            // the file throws IOException, no result is set and the caller gets the default
            // canceled result.
            setResult(RESULT_OK, new Intent().putExtra("extra_signature_file_path", file.getAbsolutePath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The screen closes whether or not the save worked.
        finish();
    }
}
