/*
 * Gets a table number from a QR code in a camera picture or from the typed field, and returns it
 * to the caller with result code 1. onCreate starts the camera at once. takePicture first asks for
 * the camera permission, and onRequestPermissionsResult calls it again once the permission is
 * granted. onActivityResult decodes the picture with ZXing and returns its text; if that fails,
 * the screen stays open with an alert so the user can retry or type the number.
 */
package com.dalronex.android.lineskip;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dalronex.android.lineskip.util.MyAlert;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads the table number for a dine-in order: it takes a picture with the device's camera app and
 * decodes the QR code in it, or takes the number typed in. Returns result 1 with "table_num".
 * Extras: "scanner_message" (shown, and again when a picture holds no code),
 * "permission_error_message" (shown without the camera permission) and "request_code" (used for
 * the permission and camera requests).
 */
public class ScannerActivity extends AppCompatActivity {
    private TextView message;
    private EditText tableNum;
    /**
     * Used for both the permission request and the camera request, so onActivityResult can tell
     * its own picture apart; it is 0 when the extra is missing.
     */
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        message = findViewById(R.id.scanner_message);
        tableNum = findViewById(R.id.scanner_table_num);
        requestCode = getIntent().getIntExtra("request_code", 0);
        message.setText(getIntent().getStringExtra("scanner_message"));
        ((Button) findViewById(R.id.scanner_scan)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        ((Button) findViewById(R.id.scanner_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is ignored and the screen stays open; any other
                // text is returned trimmed.
                if (tableNum.getText().toString().trim().length() > 0)
                    returnTable(tableNum.getText().toString().trim());
            }
        });
        takePicture();
    }

    private void takePicture() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
            return;
        }
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // The grant array is empty when the request is interrupted, which counts as denied and
        // shows the permission message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            takePicture();
        else
            message.setText(getIntent().getStringExtra("permission_error_message"));
    }

    @Override
    protected void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);
        // Cancelled pictures, other request codes and replies without extras end here silently.
        if (code != requestCode || resultCode != RESULT_OK || data == null || data.getExtras() == null)
            return;
        // When no output location is given, the camera app returns a small thumbnail Bitmap under
        // "data".
        Bitmap picture = (Bitmap) data.getExtras().get("data");
        try {
            int width = picture.getWidth(), height = picture.getHeight();
            // One ARGB int per pixel, row after row, with a stride equal to the width, as
            // RGBLuminanceSource expects.
            int[] pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            // decode throws when the picture holds no readable QR code; that case and a missing
            // bitmap both land in the catch.
            returnTable(new QRCodeReader().decode(bitmap).getText());
        } catch (Exception e) {
            MyAlert.okAlert(this, "No Code Found", getIntent().getStringExtra("scanner_message"));
        }
    }

    private void returnTable(String table) {
        Intent result = new Intent();
        result.putExtra("table_num", table);
        // Result code 1, not RESULT_OK (-1), so the caller has to test for 1.
        setResult(1, result);
        finish();
    }
}
