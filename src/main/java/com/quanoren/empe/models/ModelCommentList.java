/*
 * Holds one comment: its id, the author's id and name, when it was created, its text, and a base
 * color int. All fields are set once in the constructor and are only read back through getters.
 */
package com.quanoren.empe.models;

public class ModelCommentList {

    /**
     * base_color is the only non-string field; ids and the creation time are stored unparsed.
     */
    int base_color;
    String comment_id, user_id, username, created, comment;

    public ModelCommentList(int base_color, String comment_id, String user_id, String username, String created,
                            String comment) {
        this.base_color = base_color;
        this.comment_id = comment_id;
        this.user_id = user_id;
        this.username = username;
        this.created = created;
        this.comment = comment;
    }

    public int getBase_color() {
        return base_color;
    }

    public String getComment_id() {
        return comment_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUsername() {
        return username;
    }

    public String getCreated() {
        return created;
    }

    public String getComment() {
        return comment;
    }
}
