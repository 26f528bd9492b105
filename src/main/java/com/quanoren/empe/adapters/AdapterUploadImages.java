/*
 * Adapts picked images for a grid view. getView reuses the row view when it can, then decodes the
 * image file at the model's path at a reduced resolution each time a cell is bound, so small cells
 * don't hold full-size bitmaps.
 */
package com.quanoren.empe.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quanoren.empe.R;
import com.quanoren.empe.models.ModelUploadImages;

import java.util.List;

/*
 * Custom adapter for the GridView showing the images picked for upload
 * */

public class AdapterUploadImages extends ArrayAdapter<ModelUploadImages> {

    Context mContext;

    public AdapterUploadImages(Context context, int resource, List<ModelUploadImages> objects) {
        super(context, resource, objects);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no view is offered for reuse.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_upload_image_layout, parent, false);

        ImageView ruil_iv_image = (ImageView) convertView.findViewById(R.id.ruil_iv_image);

//        Decoding a scaled down copy of the picked image file
        String path = getItem(position).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image size into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while both halved dimensions stay at 200 or more. For 1600x1200:
        // 1→2 (800x600), 2→4 (400x300), then at 4 the height check fails (150), so 4 is used and
        // about 400x300 is decoded.
        while (options.outWidth / (options.inSampleSize * 2) >= 200 && options.outHeight / (options.inSampleSize * 2) >= 200)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        // The second decode loads the real pixels at the chosen sample size.
        ruil_iv_image.setImageBitmap(BitmapFactory.decodeFile(path, options));

        return convertView;
    }
}
