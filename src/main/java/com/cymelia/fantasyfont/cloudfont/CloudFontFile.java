/*
 * Describes one downloadable font, both as a row of the xUtils table "localfontlist" and as a
 * Serializable value. FontListApi fills it from a server entry and sets two local paths. The sub
 * file is the one downloadFont checks and downloads to; the font file is the one exists, delete
 * and getFile use. Equality and hash code depend only on the font name, so two entries with the
 * same name but different URLs or versions compare equal.
 */
package com.cymelia.fantasyfont.cloudfont;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The SQL runs after the table is created and makes locale unique, so the table holds at most one
 * row per locale value.
 */
@Table(name = "localfontlist", onCreated = "CREATE UNIQUE INDEX font_index ON localfontlist(locale)") // 指定表创建后执行的sql语句
public class CloudFontFile  implements Serializable {

    private static final long serialVersionUID = -4479867031544052332L;

    //id

    @Column(isId = true, name = "id")
    private String mId;

    //name
    @Column(name = "font_name")
    private String mName;//fontName

    /**
     * FontListApi appends this name to both local paths, so it sets the final file names on disk.
     */
    @Column(name = "file_name")
    private String mFileName;//fileName

    //version
    @Column(name = "version")
    private String mVersion;//fontVersion

    //url(download url)
    @Column(name = "url" )
    private String mURL;//filePath

    //url(preview url)
    @Column(name = "sample_url")
    private String mSampleURL;//samplePath

    //md5
    @Column(name = "md5")
    private String mMD5;

    //size
    @Column(name = "size")
    private String mSize;

    //locale
    @Column(name = "locale")
    private String locale;

    //fontfile
    @Column(name = "sample_file")
    private String mSubFile;

    //fontfile
    @Column(name = "file")
    private String mFile;

    //download url(sub_url & url 若是sub_url不存在从url下载)
    @Column(name = "sub_url")
    private String mSubURL;

    //recommend
    @Column(name = "recommend")
    private String mRecommend;

    //fonthash
    private String mHashcode;


    public CloudFontFile() {

    }

    @SuppressWarnings("unused")
    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
    @SuppressWarnings("unused")
    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }
    @SuppressWarnings("unused")
    public String getVersion() {
        return mVersion;
    }
    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public String getURL() {
        return mURL;
    }

    public void setURL(String mURL) {
        // All spaces are stripped before storing, and setSampleURL does the same; setSubURL stores
        // its value unchanged, and downloadFont prefers that value.
        this.mURL = mURL.replace(" ","");
    }

    public String getSampleURL() {
        return mSampleURL;
    }

    public void setSampleURL(String mSampleURL) {
        this.mSampleURL = mSampleURL.replace(" ","");
    }

    public String getSubURL() {
        return mSubURL;
    }

    public void setSubURL(String mSubURL) {
        this.mSubURL = mSubURL;
    }

    public String getMD5() {
        return mMD5;
    }

    public void setMD5(String mMD5) {
        this.mMD5 = mMD5;
    }

    public String getSize() {
        return mSize;
    }

    public void setSize(String mSize) {
        this.mSize = mSize;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public File getSubFile() {
        // A missing file is only logged and the File is returned either way; downloadFont relies
        // on this to test exists() before queuing. An unset path makes new File throw
        // NullPointerException.
        File file = new File(mSubFile);
        if (!file.exists()) {
            CloudFontLog.logError("file(" + mName +") does not exist");
        }
        return file;
    }

    public void setSubFile(File tmpfile) {
        this.mSubFile = tmpfile.getAbsolutePath();
    }

    public File getFile() {
        // Same behaviour as getSubFile, but for the download path set by setFile.
        File file = new File(mFile);
        if (!file.exists()) {
            CloudFontLog.logError("font does not exist");
        }
        return file;
    }

    public void setFile(File file) {
        this.mFile = file.getAbsolutePath();
    }

    public boolean exists() {
        // exists and delete both look at the font file path, not at the sub file.
        return new File(mFile).exists();
    }

    public void delete() {
        if (exists()) {
            new File(mFile).delete();
        }
    }

    public String getRecommend() {
        return mRecommend;
    }

    public void setRecommend(String mRecommend) {
        this.mRecommend = mRecommend;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public String getFontHash() {
        return mHashcode;
    }

    public void setFontHash(String mHashcode) {
        this.mHashcode = mHashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof CloudFontFile) {
            CloudFontFile file = (CloudFontFile) obj;
            return TextUtils.equals(mName, file.mName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mName == null ? 0 : mName.hashCode();
    }

    @Override
    public String toString() {
        // The font hash is left out of this text.
        return "CloudFontFile{" +
                "mId='" + mId + '\'' +
                ", mName='" + mName + '\'' +
                ", mURL='" + mURL + '\'' +
                ", mVersion='" + mVersion + '\'' +
                ", mFileName='" + mFileName + '\'' +
                ", mSampleURL='" + mSampleURL + '\'' +
                ", mMD5='" + mMD5 + '\'' +
                ", mSize='" + mSize + '\'' +
                ", locale='" + locale + '\'' +
                ", mSubFile='" + mSubFile + '\'' +
                ", mFile='" + mFile + '\'' +
                ", mSubURL='" + mSubURL + '\'' +
                ", mRecommend='" + mRecommend + '\'' +
                '}';
    }
}
