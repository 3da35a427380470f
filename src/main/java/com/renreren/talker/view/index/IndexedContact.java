/*
 * Holds one contact row for an indexed list: a display name, a section key, a user id, an avatar
 * URL, a selection flag and a free tag object. Every field is a plain bean property with no
 * checks, so any of them may be null or left unset.
 */
package com.renreren.talker.view.index;

/**
 * @Description: 联系人
 */
public class IndexedContact {
    /**
     * Section key. The comparator puts "@" first and "#" last, and adjacent rows with equal values
     * share one header. Null means the row starts no header.
     */
    private String indexLetter;
    private String name;
    private boolean selected;// 联系人是否被选中
    private String userId;
    /**
     * Stored exactly as given; nothing here checks or loads it.
     */
    private String avatarUrl;
    /**
     * Opaque payload for callers; nothing in this class reads it.
     */
    private Object tag;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIndexLetter() {
        return indexLetter;
    }

    public void setIndexLetter(String indexLetter) {
        this.indexLetter = indexLetter;
    }


}
