/*
 * Serializable record of one font version, mapped by xUtils database annotations onto the table
 * fontlist, one field per column. It holds identifiers, the download URL, save paths and state,
 * popularity counts, image URLs and paths, and the locale. The table's creation SQL adds a unique
 * index over version_id and locale. Getters and setters only read and write fields, and equality
 * and hashing use the numeric id alone.
 */
package com.cymelia.fantasyfont.fonts.e;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * After the table is created, a unique index allows at most one row per pair of version_id and
 * locale, e.g. a second row with version v1 and locale en fails SQLite's uniqueness check. SQLite
 * treats NULLs as distinct here, so rows with a null locale never collide.
 */
@Table(name = "fontlist", onCreated = "CREATE UNIQUE INDEX download_index ON fontlist(version_id,locale)")
public class FontInfo implements Serializable {

    /**
     * Primary key column. equals and hashCode depend on it, so records that have not been given an
     * id all hold 0 and compare equal.
     */
    @Column(name = "id", isId = true)
    private long id;

    @Column(name = "version_id")
    private String version_id;

    @Column(name = "font_id")
    private String font_id;

    /**
     * New objects start as WAITING until setState is called or a stored row supplies a value.
     */
    @Column(name = "state")
    private DownloadState state = DownloadState.WAITING;      // 下载状态

    @Column(name = "file_name")
    private String file_name;

    @Column(name = "font_des")
    private String font_des;

    @Column(name = "font_url")
    private String font_url;

    /**
     * The column name is spelled in camel case, unlike most columns here, so raw SQL must use
     * fontSavePath exactly.
     */
    @Column(name = "fontSavePath")
    private String fontSavePath;

    @Column(name = "font_name")
    private String font_name;

    @Column(name = "font_path")
    private String font_path;

    @Column(name = "progress")
    private int progress;

    @Column(name = "fileLength")
    private long fileLength;

    @Column(name = "autoResume")
    private boolean autoResume;        // 断点续传

    @Column(name = "autoRename")
    private boolean autoRename;       // 命名规则

    @Column(name = "font_code")
    private String font_code;

    @Column(name = "download_count")
    private long download_count;      // 下载量

    @Column(name = "good_count")
    private long good_count;           // 点赞数

    @Column(name = "star_count")
    private int star_count;          // 星级

    @Column(name = "comment_count")
    private long comment_count;      // 评论数

    @Column(name = "version_des")
    private String version_des;      // 版本描述

    @Column(name = "cover_img_url")
    private String cover_img_url;    // 封面图URL

    @Column(name = "cover_img_path")
    private String cover_img_path;   // 封面图路径

    @Column(name = "cover_img_name")
    private String cover_img_name;   // 封面图名称

    @Column(name = "detail_img_url")
    private String detail_img_url;   // 详情图URL

    @Column(name = "detail_img_path")
    private String detail_img_path;  // 详情图路径

    @Column(name = "detail_img_name")
    private String detail_img_name;  // 详情图名称

    @Column(name = "updatelog")
    private String updatelog;        //   更新日志

    /**
     * Second half of the unique key together with version_id.
     */
    @Column(name = "locale")
    private String locale;           //   语言类型



    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getVersionId() {
        return version_id;
    }

    /**
     * Changing version_id, or the locale, on a stored record changes its unique key, and saving it
     * can then clash with another row.
     */
    public void setVersionId(String vid) {
        version_id = vid;
    }

    public String getFontId() {
        return font_id;
    }

    public void setFontId(String fid) {
        font_id = fid;
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public String getFontDes() {
        return font_des;
    }

    public void setFontDes(String font_des) {
        this.font_des = font_des;
    }

    public String getFileName() {
        return file_name;
    }

    public void setFileName(String name) {
        file_name = name;
    }


    public String getFontUrl() {
        return font_url;
    }

    public void setFontUrl(String font_url) {
        this.font_url = font_url;
    }

    public String getFontSavePath() {
        return fontSavePath;
    }

    public void setFontSavePath(String path) {
        fontSavePath = path;
    }

    public String getFontName() {
        return font_name;
    }

    public void setFontName(String font_name) {
        this.font_name = font_name;
    }

    public String getFontPath() {
        return font_path;
    }

    public void setFontPath(String font_path) {
        this.font_path = font_path;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public String getFontCode() {
        return font_code;
    }

    public void setFontCode(String code) {
        this.font_code = code;
    }

    public long getDownloadCount() {
        return download_count;
    }

    public void setDownloadCount(long count) {
        download_count = count;
    }

    public void setGoodCount(long count) {
        good_count = count;
    }

    public long getGoodCount() {
        return good_count;
    }

    public void setStarCount(int count) {
        star_count = count;
    }

    public int getStarCount() {
        return star_count;
    }

    public void setCommentCount(long count) {
        comment_count = count;
    }

    public long getCommentCount() {
        return comment_count;
    }

    public String getVersionDes() {
        return version_des;
    }

    public void setVersionDes(String des) {
        version_des = des;
    }

    public String getCoverImgUrl() {
        return cover_img_url;
    }

    public void setCoverImgUrl(String url) {
        cover_img_url = url;
    }

    public String getCoverImgPath() {
        return cover_img_path;
    }

    public void setCoverImgPath(String path) {
        cover_img_path = path;
    }

    public String getCoverImgName() {
        return cover_img_name;
    }

    public void setCoverImgName(String name) {
        cover_img_name = name;
    }

    public String getDetailImgUrl() {
        return detail_img_url;
    }

    public void setDetailImgUrl(String url) {
        detail_img_url = url;
    }

    public String getDetailImgPath() {
        return detail_img_path;
    }

    public void setDetailImgPath(String path) {
        detail_img_path = path;
    }

    public String getDetailImgName() {
        return detail_img_name;
    }

    public void setDetailImgName(String name) {
        detail_img_name = name;
    }


    public void setUpdatelog(String log) {
        updatelog = log;
    }

    public String getUpdatelog() {
        return updatelog;
    }


    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FontInfo)) return false;

        FontInfo that = (FontInfo) o;

        // Only the id is compared, so two records with different versions or locales but the same
        // id are equal; instanceof also lets subclasses match.
        if (id != that.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, the same result as
        // Long.hashCode. For example, id 4294967296 gives 1 ^ 4294967296 = 4294967297, which
        // truncates to 1, the same hash as id 1.
        return (int) (id ^ (id >>> 32));
    }

}
