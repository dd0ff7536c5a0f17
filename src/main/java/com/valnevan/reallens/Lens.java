/*
 * Holds the text fields of one lens: name, description, preview reference, add URL, owner, owning
 * user's ID and lens ID, with a getter and setter for each. The shorter constructors fill the
 * missing fields with fixed placeholders. These are "Unknown" for the owner, "unknown" for the
 * user ID and "nil" for the lens ID. The adapters treat the preview as a URL when it contains
 * "imgur.com" and otherwise as a file name under Lenses/Previews/ in Firebase Storage.
 */
package com.valnevan.reallens;

public class Lens {

    private String lensName;
    private String lensDescription;
    private String lensPreviewPic;
    private String lensAddUrl;
    private String lensOwner;
    private String lensUserID;
    private String lensID;

    public Lens (String lensName, String lensDescription, String lensPreviewPic, String lensAddUrl) {
        this.lensName = lensName;
        this.lensDescription = lensDescription;
        this.lensPreviewPic = lensPreviewPic;
        this.lensAddUrl = lensAddUrl;
        this.lensOwner = "Unknown";
        this.lensUserID = "unknown";
        this.lensID = "nil";
    }

    /**
     * Here the owner comes second and the description third, unlike the four-argument form; all
     * are Strings, so swapped arguments still compile.
     */
    public Lens (String lensName, String lensOwner, String lensDescription, String lensPreviewPic, String lensAddUrl) {
        this.lensName = lensName;
        this.lensOwner = lensOwner;
        this.lensDescription = lensDescription;
        this.lensPreviewPic = lensPreviewPic;
        this.lensAddUrl = lensAddUrl;
        this.lensUserID = "unknown";
        this.lensID = "nil";
    }

    /**
     * Any argument may be null, since ReviewLensActivity passes null for fields missing from a
     * database entry.
     */
    public Lens (String lensName, String lensOwner, String lensDescription, String lensPreviewPic, String lensAddUrl, String lensUserID, String lensID) {
        this.lensName = lensName;
        this.lensOwner = lensOwner;
        this.lensDescription = lensDescription;
        this.lensPreviewPic = lensPreviewPic;
        this.lensAddUrl = lensAddUrl;
        this.lensUserID = lensUserID;
        this.lensID = lensID;
    }

    public String getLensAddUrl() {
        return lensAddUrl;
    }

    public void setLensAddUrl(String lensAddUrl) {
        this.lensAddUrl = lensAddUrl;
    }

    public String getLensPreviewPic() {
        return lensPreviewPic;
    }

    public void setLensPreviewPic(String lensPreviewPic) {
        this.lensPreviewPic = lensPreviewPic;
    }

    public String getLensDescription() {
        return lensDescription;
    }

    public void setLensDescription(String lensDescription) {
        this.lensDescription = lensDescription;
    }

    public String getLensOwner() {
        return lensOwner;
    }

    public void setLensOwner(String lensOwner) {
        this.lensOwner = lensOwner;
    }

    public String getLensName() {
        return lensName;
    }

    public void setLensName(String lensName) {
        this.lensName = lensName;
    }

    public String getLensUserID() {
        return lensUserID;
    }

    public void setLensUserID(String lensUserID) {
        this.lensUserID = lensUserID;
    }

    public String getLensID() {
        return lensID;
    }

    public void setLensID(String lensID) {
        this.lensID = lensID;
    }
}
