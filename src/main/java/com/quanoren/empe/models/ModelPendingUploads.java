/*
 * Holds one queued item upload as plain fields. Every field is a String except the int _id.
 * ItemUploadService reads the fields into multipart request parameters and uses _id both as the
 * notification id and to delete the queued entry. It also switches uploaded between "1" and "0"
 * around the request. image_path may hold several file paths joined by commas, while zip_path
 * names a single file. Values are stored exactly as given, with no checks or conversion.
 */
package com.quanoren.empe.models;

public class ModelPendingUploads {

    /**
     * Identifier of the queued entry; it stays 0 when the constructor without an id is used.
     * ItemUploadService passes it to deletePendingUpload and uses it as the notification id.
     */
    int _id;
    /**
     * The remaining fields, including the ids and the uploaded flag, are all text, so callers set
     * and compare strings such as "1" and "0" rather than numbers or booleans.
     */
    String user_id,
            title,
            type,
            description,
            credits,
            credit_link,
            video_id,
            type_id,
            version_id,
            zip_path,
            image_path,
            uploaded;

    /**
     * Leaves every String null and _id at 0, so the setters must supply whatever a caller later
     * reads.
     */
    public ModelPendingUploads() {
    }

    /**
     * Builds an entry that has no identifier yet; _id keeps its default 0 until set_id or the
     * other constructor supplies one.
     */
    public ModelPendingUploads(
            String user_id,
            String title,
            String type,
            String description,
            String credits,
            String credit_link,
            String video_id,
            String type_id,
            String version_id,
            String zip_path,
            String image_path,
            String uploaded
    ) {
        this.user_id = user_id;
        this.title = title;
        this.type = type;
        this.description = description;
        this.credits = credits;
        this.credit_link = credit_link;
        this.video_id = video_id;
        this.type_id = type_id;
        this.version_id = version_id;
        this.zip_path = zip_path;
        this.image_path = image_path;
        this.uploaded = uploaded;
    }

    /**
     * Same as the form above but also sets _id, for entries that already have an identifier.
     */
    public ModelPendingUploads(
            int _id,
            String user_id,
            String title,
            String type,
            String description,
            String credits,
            String credit_link,
            String video_id,
            String type_id,
            String version_id,
            String zip_path,
            String image_path,
            String uploaded
    ) {
        this._id = _id;
        this.user_id = user_id;
        this.title = title;
        this.type = type;
        this.description = description;
        this.credits = credits;
        this.credit_link = credit_link;
        this.video_id = video_id;
        this.type_id = type_id;
        this.version_id = version_id;
        this.zip_path = zip_path;
        this.image_path = image_path;
        this.uploaded = uploaded;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    public String getCredit_link() {
        return credit_link;
    }

    public void setCredit_link(String credit_link) {
        this.credit_link = credit_link;
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public String getType_id() {
        return type_id;
    }

    public void setType_id(String type_id) {
        this.type_id = type_id;
    }

    public String getVersion_id() {
        return version_id;
    }

    public void setVersion_id(String version_id) {
        this.version_id = version_id;
    }

    public String getZip_path() {
        return zip_path;
    }

    public void setZip_path(String zip_path) {
        this.zip_path = zip_path;
    }

    public String getImage_path() {
        return image_path;
    }

    /**
     * Expects comma-separated paths; ItemUploadService splits on "," without trimming, so "a.png,
     * b.png" gives a second path that starts with a space.
     */
    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public String getUploaded() {
        return uploaded;
    }

    /**
     * ItemUploadService writes "1" just before sending and "0" after a failed request, saving the
     * entry through DataBaseHandler each time.
     */
    public void setUploaded(String uploaded) {
        this.uploaded = uploaded;
    }

}
