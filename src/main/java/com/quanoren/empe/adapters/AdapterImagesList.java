/*
 * Binds image models into row_image_layout rows, pairing each description with an image. The image
 * loads asynchronously from imageBaseURL followed by the model's path. The constructor sets up the
 * shared ImageLoader singleton with the default configuration only if it is not set up yet. The
 * first adapter created therefore fixes the loader configuration that later adapters reuse.
 */
package com.quanoren.empe.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quanoren.empe.R;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.models.ModelImagesList;

import java.util.List;

/*
 * Custom adapter for RecyclerView for showing the images of an item
 * */

public class AdapterImagesList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<ModelImagesList> modelImagesList;
    Context mContext;
    ImageLoader imageLoader;

    public AdapterImagesList(Context context, List<ModelImagesList> modelImagesList) {
        this.modelImagesList = modelImagesList;
        this.mContext = context;
        // ImageLoader is a process-wide singleton, so the default configuration is applied only
        // when no earlier code has initialised it.
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited())
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImagesListHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.row_image_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ImagesListHolder) {
            ModelImagesList singleModelImagesList = modelImagesList.get(position);
            ImagesListHolder imagesListHolder = (ImagesListHolder) holder;

            imagesListHolder.ril_tv_desc.setText(singleModelImagesList.getDesc());
            // The stored path must be relative to imageBaseURL, because the two are simply
            // concatenated.
            imageLoader.displayImage(EMPERestClient.imageBaseURL + singleModelImagesList.getImage(),
                    imagesListHolder.ril_iv_image);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows.
        return modelImagesList != null && modelImagesList.size() > 0 ? modelImagesList.size() : 0;
    }

    public class ImagesListHolder extends RecyclerView.ViewHolder {

        protected ImageView ril_iv_image;
        protected TextView ril_tv_desc;

        public ImagesListHolder(View convertView) {
            super(convertView);

            this.ril_iv_image = (ImageView) convertView.findViewById(R.id.ril_iv_image);
            this.ril_tv_desc = (TextView) convertView.findViewById(R.id.ril_tv_desc);
        }
    }
}
