/*
 * A screen element that shows one image, described by the "image" object of its settings, in a
 * Fresco drawee view. show creates the view and must run before updateData. Each update reloads
 * the same image and ignores the screen data passed in.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;

public class MagicImage extends MagicElement {
    private static final String assetPrefix = "asset:///";

    private SimpleDraweeView imageView = null;
    private JSONObject imageObject = null;

    public MagicImage(Context context, JSONObject jSettings, double screenScale, double flexScale) {
        super(context, jSettings, screenScale, flexScale);
        imageObject = jSettings.optJSONObject("image");
    }

    @Override
    public void show(FrameLayout container) {
        imageView = new SimpleDraweeView(this.mContext);

        mView = imageView;
        super.show(container, imageView);
        setImage(imageObject);
    }

    private void setImage(JSONObject jImage) {
        if (jImage == null)
            return;

        imageView.setImageURI(toUri(jImage));
    }

    @Override
    public void updateData(JSONObject screenData) {
        if (imageObject == null)
            return;

        imageView.setImageURI(toUri(imageObject));
    }

    private Uri toUri(JSONObject jImage) {
        return Uri.parse(buildImageUrl(jImage));
    }

    private String buildImageUrl(JSONObject jImage) {
        String sUrl = jImage.optString("imageNormal");
        String prefix = "";

        // does it need asset prefix?
        if (sUrl.length() > 4) {
            String start = sUrl.substring(0, 4);
            if (!start.matches("http")) {
                prefix = assetPrefix;
            }
        } else {
            prefix = assetPrefix;
        }
        return prefix + sUrl;
    }
}
