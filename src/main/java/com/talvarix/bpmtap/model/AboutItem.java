package com.talvarix.bpmtap.model;

/**
 * One row of the About list: an icon resource id, texts and the target of its action button.
 */
public class AboutItem {

    private String imageId;
    private String title;
    private String content;
    private String actionText;
    /**
     * Per AboutActivityTest, the target is a link for some rows and the shared text for the share
     * row.
     */
    private String actionTarget;

    /**
     * All fields are set once here; there are no setters.
     */
    public AboutItem(String imageId, String title, String content, String actionText, String actionTarget) {
        this.imageId = imageId;
        this.title = title;
        this.content = content;
        this.actionText = actionText;
        this.actionTarget = actionTarget;
    }

    public String getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getActionText() {
        return actionText;
    }

    public String getActionTarget() {
        return actionTarget;
    }
}
