package com.zenritor.shine.extendedshare;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Additional options to define share behavior.
 */

public class ExtendedShareOptions implements Parcelable {

    /**
     * Gson builds instances through the public no-arg constructor, so these false defaults hold
     * for keys absent from the map. A getter can still return null after setX(null) or a parcel
     * that carried null. addOptions unboxes getShowOpenOption and, for a local image,
     * getShowSaveOption, so those flags must not be null there.
     */
    @SerializedName("showOpenOption")
    private Boolean showOpenOption = false;

    @SerializedName("showSaveOption")
    private Boolean showSaveOption = false;

    @SerializedName("subject")
    private String subject;

    @SerializedName("url")
    private String url;

    @SerializedName("localImagePath")
    private String localImagePath;

    @SerializedName("message")
    private String message;

    @SerializedName("hideStandardOptions")
    private Boolean hideStandardOptions = false;

    @SerializedName("overrideMimeType")
    private String overrideMimeType;

    /**
     * Show "Open In Browser" option (works with "url" option).
     */
    public Boolean getShowOpenOption() {
        return showOpenOption;
    }
    public void setShowOpenOption(Boolean showOpenOption) {
        this.showOpenOption = showOpenOption;
    }

    /**
     * Show "Save File" option.
     */
    public Boolean getShowSaveOption() {
        return showSaveOption;
    }
    public void setShowSaveOption(Boolean showSaveOption) {
        this.showSaveOption = showSaveOption;
    }

    /**
     * Subject of the shared content.
     */
    public String getSubject() {
        return subject;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * An URL to be shared.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A local path of an image to be shared.
     */
    public String getLocalImagePath() {
        return localImagePath;
    }
    public void setLocalImagePath(String localImagePath) {
        this.localImagePath = localImagePath;
    }

    /**
     * A message to be shared.
     */
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Hides the standard options, keeping only the custom ones.
     */
    public Boolean getHideStandardOptions() {
        return hideStandardOptions;
    }
    public void setHideStandardOptions(Boolean hideStandardOptions) {
        this.hideStandardOptions = hideStandardOptions;
    }

    /**
     * Overrides the default mime type used for sharing.
     */
    public String getOverrideMimeType() {
        return overrideMimeType;
    }
    public void setOverrideMimeType(String overrideMimeType) {
        this.overrideMimeType = overrideMimeType;
    }

    public static ExtendedShareOptions getFromHashMap(HashMap<String, Object> mapDetails) {
        return getGson().fromJson(getGson().toJsonTree(mapDetails), ExtendedShareOptions.class);
    }

    private static Gson getGson() {
        return GsonSingleton.getInstance().getGson();
    }

    public ExtendedShareOptions() {

    }

    /**
     * The read order must match writeToParcel exactly: three Booleans through readValue, which
     * preserves null, then five strings.
     */
    protected ExtendedShareOptions(Parcel in) {
        showOpenOption = (Boolean) in.readValue(Boolean.class.getClassLoader());
        showSaveOption = (Boolean) in.readValue(Boolean.class.getClassLoader());
        hideStandardOptions = (Boolean) in.readValue(Boolean.class.getClassLoader());
        subject = in.readString();
        url = in.readString();
        localImagePath = in.readString();
        message = in.readString();
        overrideMimeType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null Boolean as null instead of failing on unboxing.
        dest.writeValue(showOpenOption);
        dest.writeValue(showSaveOption);
        dest.writeValue(hideStandardOptions);
        dest.writeString(subject);
        dest.writeString(url);
        dest.writeString(localImagePath);
        dest.writeString(message);
        dest.writeString(overrideMimeType);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried.
        return 0;
    }

    public static final Creator<ExtendedShareOptions> CREATOR = new Creator<ExtendedShareOptions>() {
        @Override
        public ExtendedShareOptions createFromParcel(Parcel in) {
            return new ExtendedShareOptions(in);
        }

        @Override
        public ExtendedShareOptions[] newArray(int size) {
            return new ExtendedShareOptions[size];
        }
    };
}
