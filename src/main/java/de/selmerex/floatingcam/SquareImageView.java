package de.selmerex.floatingcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * An ImageView as high as it is wide, which loads its picture off the main thread.
 */
public class SquareImageView extends ImageView {

    private static final int SAMPLE_SIZE = 4;

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    /**
     * Decodes the file scaled down, then shows it, grows it to full size and opacity and fades
     * out the background view held in the tag.
     */
    public void setImageFile(final File file) {
        new Thread() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = SAMPLE_SIZE;
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(bitmap);
                        animate().scaleX(1f).scaleY(1f).alpha(1f);
                        ((View) getTag()).animate().alpha(0f);
                    }
                });
            }
        }.start();
    }
}
