/*
 * Holds one photo's data as a serializable bean, filled through setters or by cursorToPhoto from
 * one database row. Title, owner name, coordinates and orientation start as empty strings, but
 * setters and cursorToPhoto may overwrite them with any value, null included. Coordinates stay
 * strings until getPosition turns them into a LatLng, and getPhotoUrls builds the URL set lazily
 * from the photo id.
 */
package com.obsano.data;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * Capsules all available data for a photo.
 */
public class PanPhoto implements Serializable {

    // ---------- Constants ----------

    private static final long serialVersionUID = 3468950117460318127L;

    // ---------- Members ----------

    private int photoId;
    private String title = "";
    /**
     * Not filled by cursorToPhoto.
     */
    private String url;
    private int userId;
    private String ownerName = "";
    /**
     * Made on the first getPhotoUrls call from the id at that moment; a later setPhotoId does not
     * rebuild it.
     */
    private PanPhotoUrls photoUrls;
    private boolean isFavorite;
    private boolean isLiked;
    // coordinates are kept as strings, as stored in the database; empty when not loaded yet
    private String latitude = "";
    private String longitude = "";
    /**
     * Not read from the cursor, so it stays null for photos loaded from the database.
     */
    private String uploadDateStr;
    private String orientation = "";
    private String placeId;
    private String placeName;

    // ---------- Properties ----------

    public int getPhotoId() { return photoId; }
    public void setPhotoId(int photoId) { this.photoId = photoId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }

    // the urls are made for the photo id when none were set
    public PanPhotoUrls getPhotoUrls() {
        if (photoUrls == null) {
            photoUrls = new PanPhotoUrls(photoId);
        }
        return photoUrls;
    }
    public void setPhotoUrls(PanPhotoUrls photoUrls) { this.photoUrls = photoUrls; }

    public boolean isFavorite() { return isFavorite; }
    public void setFavorite(boolean isFavorite) { this.isFavorite = isFavorite; }

    public boolean isLiked() { return isLiked; }
    public void setLiked(boolean isLiked) { this.isLiked = isLiked; }

    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }

    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }

    public String getUploadDateStr() { return uploadDateStr; }
    public void setUploadDateStr(String uploadDateStr) { this.uploadDateStr = uploadDateStr; }

    public String getOrientation() { return orientation; }
    public void setOrientation(String orientation) { this.orientation = orientation; }

    public String getPlaceId() { return placeId; }
    public void setPlaceId(String placeId) { this.placeId = placeId; }

    public String getPlaceName() { return placeName; }
    public void setPlaceName(String placeName) { this.placeName = placeName; }

    // ---------- Calculated properties ----------

    /**
     * @return the position of the photo, or null while its coordinates are unknown.
     */
    public LatLng getPosition() {
        // Either coordinate null or empty gives null; for example, latitude "48.2" with longitude
        // "" has no position.
        if (latitude == null || latitude.isEmpty() || longitude == null || longitude.isEmpty()) {
            return null;
        }
        // Text that is not a number throws NumberFormatException here.
        return new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
    }

    // ---------- Public methods ----------

    // reads the photo from the cursor's current row, columns in the order of Constants.PANPHOTO_AllCOLUMNS
    public static PanPhoto cursorToPhoto(Cursor cursor) {
        PanPhoto photo = new PanPhoto();
        // Column 0 is not read.
        photo.setPhotoId(cursor.getInt(1));
        photo.setTitle(cursor.getString(2));
        photo.setUserId(cursor.getInt(3));
        // True only when the stored int equals PanioSQLHelper.SQL_TRUE; any other value is false.
        photo.setFavorite(cursor.getInt(4) == PanioSQLHelper.SQL_TRUE);
        photo.setLiked(cursor.getInt(5) == PanioSQLHelper.SQL_TRUE);
        photo.setOwnerName(cursor.getString(6));
        // A null column leaves the coordinate null, which getPosition treats as unknown.
        photo.setLatitude(cursor.getString(7));
        photo.setLongitude(cursor.getString(8));
        photo.setOrientation(cursor.getString(9));
        photo.setPlaceId(cursor.getString(10));
        photo.setPlaceName(cursor.getString(11));
        return photo;
    }
}
