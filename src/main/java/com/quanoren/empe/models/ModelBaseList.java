/*
 * Holds the display values of one list entry: text fields, counts and ids as strings, plus a color
 * int and a mixed_types flag. Every field is set once in the constructor and read through getters.
 * type and mixed_types have no getters, so only code in this package can read them.
 */
package com.quanoren.empe.models;

public class ModelBaseList {

    /**
     * The counts and the created time are kept exactly as they are passed in, as strings, and are
     * never parsed.
     */
    String username, excerpt, created, views, comments, likes, type, title, id;
    int color_res;
    /* true when the list mixes item types and color_res follows each item's type */
    boolean mixed_types;

    public ModelBaseList(String username, String excerpt, String created, String views, String comments,
                         String likes, String type, String title, String id, int color_res, boolean mixed_types) {
        this.username = username;
        this.excerpt = excerpt;
        this.created = created;
        this.views = views;
        this.comments = comments;
        this.likes = likes;
        this.type = type;
        this.title = title;
        this.id = id;
        this.color_res = color_res;
        this.mixed_types = mixed_types;
    }

    public String getUsername() {
        return username;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public String getCreated() {
        return created;
    }

    public String getViews() {
        return views;
    }

    public String getComments() {
        return comments;
    }

    public String getLikes() {
        return likes;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public int getColor_res() {
        return color_res;
    }
}
