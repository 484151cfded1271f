/*
 * Shows one image file, decoded from the path in the "filePath" extra, in a full-screen image view
 * with a back button and no function button.
 */
package hsl.p2pipcam.activity;

import android.graphics.Bitmap;
import android.os.Bundle;

import hsl.p2pipcam.component.SuperImageView;
import hsl.p2pipcam.util.FileHelper;

import security.ipcam.R;

public class PictureViewActivity extends BaseActivity {
    private SuperImageView imageView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_screen);
        initHeaderView();
        setTitleText(getResources().getString(R.string.check_localpic));
        setBackText(getResources().getString(R.string.back));
        hideFunction();
        imageView = (SuperImageView)findViewById(R.id.picture);
        // The decode runs on the main thread during onCreate.
        Bitmap bm = FileHelper.decodeImage(getIntent().getStringExtra("filePath"));
        imageView.setImageBitmap(bm);
    }
}
