// Stands in for uCrop's UCropFragment (com.yalantis.ucrop): shows the input image and, on
// cropAndSaveImage, centre-crops it to the aspect ratio, scales it into the max size and writes a
// JPEG to the output uri.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropFragment extends Fragment {

    private static final String PREFIX = "com.yalantis.ucrop.";
    private static final int RESULT_ERROR = 96;

    private UCropFragmentCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UCropFragmentCallback) {
            callback = (UCropFragmentCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(inflater.getContext());
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            view.setImageBitmap(readInput());
        } catch (IOException e) {
            view.setImageDrawable(null);
        }
        return view;
    }

    private Bitmap readInput() throws IOException {
        Uri input = requireArguments().getParcelable(PREFIX + "InputUri");
        try (InputStream in = requireContext().getContentResolver().openInputStream(input)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("cannot decode " + input);
            }
            return bitmap;
        }
    }

    public void cropAndSaveImage() {
        if (callback != null) {
            callback.loadingProgress(true);
        }
        UCropResult result;
        try {
            // Only the output uri is returned, whereas uCrop also adds the aspect ratio, size and
            // offsets of the crop.
            result = new UCropResult(Activity.RESULT_OK, new Intent().putExtra(PREFIX + "OutputUri", crop()));
        } catch (IOException | RuntimeException e) {
            result = new UCropResult(RESULT_ERROR, new Intent().putExtra(PREFIX + "Error", e));
        }
        if (callback != null) {
            callback.loadingProgress(false);
            callback.onCropFinish(result);
        }
    }

    /**
     * This runs synchronously on the calling thread, unlike uCrop's background crop task, so
     * loadingProgress(true) and loadingProgress(false) arrive back to back.
     */
    private Uri crop() throws IOException {
        Bundle args = requireArguments();
        Bitmap source = readInput();
        int width = source.getWidth();
        int height = source.getHeight();
        float ratioX = args.getFloat(PREFIX + "AspectRatioX", 0f);
        float ratioY = args.getFloat(PREFIX + "AspectRatioY", 0f);
        if (ratioX > 0 && ratioY > 0) {
            if (width * ratioY > height * ratioX) {
                width = Math.round(height * ratioX / ratioY);
            } else {
                height = Math.round(width * ratioY / ratioX);
            }
        }
        // The crop is always the centred region, as no user framing exists here.
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);
        int maxX = args.getInt(PREFIX + "MaxSizeX", 0);
        int maxY = args.getInt(PREFIX + "MaxSizeY", 0);
        float scale = 1f;
        if (maxX > 0 && width > maxX) {
            scale = (float) maxX / width;
        }
        if (maxY > 0 && height * scale > maxY) {
            scale = (float) maxY / height;
        }
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        Uri output = args.getParcelable(PREFIX + "OutputUri");
        try (OutputStream out = requireContext().getContentResolver().openOutputStream(output)) {
            // The compression format and quality options in the arguments are not read, so the
            // output is always JPEG at 90.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return output;
    }

    public static class UCropResult {

        public int mResultCode;
        public Intent mResultData;

        public UCropResult(int resultCode, Intent data) {
            mResultCode = resultCode;
            mResultData = data;
        }
    }
}
