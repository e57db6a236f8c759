/*
 * Previews the photo named by the "photoPath" extra, turned upright from its EXIF orientation, and
 * returns the user's choice to the activity that started it. savePhoto answers RESULT_OK, while
 * cancelPhoto and back answer RESULT_CANCELED, each with an empty Intent, and every one of them
 * then finishes.
 */
package com.garretra.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.timestampcamera.trial.R;

import java.io.IOException;

public class SavePhotoActivity extends AppCompatActivity
{

    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_photo);
        getSupportActionBar().hide();
        imageView = (ImageView)findViewById(R.id.imageViewPhoto);

        // Extras are read without a null check, so the starting intent has to carry "photoPath".
        Bundle extras = getIntent().getExtras();
        String photoPath = extras.getString("photoPath");
        showPhoto(photoPath);
    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancel, giving the same result as cancelPhoto.
        setResult(RESULT_CANCELED, new Intent());
        finish();

    }

    public void savePhoto(View view)
    {

        setResult(RESULT_OK, new Intent());
        finish();
    }

    public void cancelPhoto(View view)
    {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Unreadable EXIF or a mirrored code leaves the bitmap as decoded; 90, 180 or 270 degrees go
     * through BitmapUtils.rotateBitmap.
     */
    private void showPhoto(String photoPath) {
        int orientation = 0;
        Bitmap bm = BitmapFactory.decodeFile(photoPath);
        try {
            ExifInterface ei = new ExifInterface(photoPath);
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                orientation = 0;
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;

            default:
                orientation = 0;
                break;
        }
        if (orientation!=0)
            bm = BitmapUtils.rotateBitmap(bm,orientation,true);

        imageView.setImageBitmap(bm);
    }
}
