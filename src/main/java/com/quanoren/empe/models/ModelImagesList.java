/*
 * Pairs an image string with its description, both returned unchanged.
 */
package com.quanoren.empe.models;

public class ModelImagesList {

    String image, desc;

    public ModelImagesList(String image, String desc) {
        this.image = image;
        this.desc = desc;
    }

    public String getImage() {
        return image;
    }

    public String getDesc() {
        return desc;
    }
}
