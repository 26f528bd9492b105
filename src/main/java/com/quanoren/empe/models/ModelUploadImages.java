/*
 * Wraps a single path string, which getPath returns unchanged.
 */
package com.quanoren.empe.models;

public class ModelUploadImages {

    String path;

    public ModelUploadImages(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
