/*
 * A plain holder filled through setters; the has* checks let a caller tell whether there is inline
 * text to show, a link to open, or both.
 */
package it.norbero.callforwarding_sdk.models;

/**
 * One GDPR statement of the cloud (privacy notice, terms, ...) and the user's answer to it.
 * accepted is 1 when accepted, -1 when declined and 0 while not answered.
 */
public class UCFCloudGdprStm {
    private String id;
    private boolean mandatory;
    private boolean valid;
    /**
     * An int rather than a boolean so the not-answered state 0 can be kept apart from a decline.
     */
    private int accepted;
    /**
     * Dates are kept as the text received and are never parsed here.
     */
    private String expirationDate;
    private String type;
    private String title;
    private String content;
    private String url;
    private String issueDate;
    private String approvalDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getAccepted() {
        return accepted;
    }

    public void setAccepted(int accepted) {
        this.accepted = accepted;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Null and "" give false; whitespace-only text such as " " counts as content.
     */
    public boolean hasContent() {
        return content != null && !content.isEmpty();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Same rule as hasContent: a null or empty url gives false.
     */
    public boolean hasUrl() {
        return url != null && !url.isEmpty();
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setApprovalDate(String approvalDate) {
        this.approvalDate = approvalDate;
    }
}
