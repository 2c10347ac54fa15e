/*
 * Holds a Panoramio user's profile values and two flags, each set through a plain setter.
 * cursorToUser builds a user from a database row. The cursor must already sit on a row whose nine
 * columns follow the fixed order it reads, and the two flag columns count as true only when they
 * equal PanioSQLHelper.SQL_TRUE. internalId can be set but has no getter here.
 */
package com.obsano.data;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Capsules all available data for a user.
 */
public class PanUser implements Serializable {

    // ---------- Constants ----------

    private static final long serialVersionUID = -7404800576464029201L;

    // ---------- Members ----------

    private long internalId;
    private int userId;
    private String userName;
    private int photoCount;
    private String homepage;
    private int favPhotoCount;
    private int favUserCount;
    private boolean isMyUser;
    private boolean isFavorite;

    // ---------- Constructor ----------

    public PanUser() {

    }

    /**
     * Sets only userId; the other fields keep Java defaults (0, false, null).
     */
    public PanUser(int userId) {
        this.userId = userId;
    }

    // ---------- Properties ----------

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public int getPhotoCount() { return photoCount; }
    public void setPhotoCount(int photoCount) { this.photoCount = photoCount; }

    public String getHomepage() { return homepage; }
    public void setHomepage(String homepage) { this.homepage = homepage; }

    public void setInternalId(long internalId) { this.internalId = internalId; }

    public boolean isMyUser() { return isMyUser; }
    public void setMyUser(boolean isMyUser) { this.isMyUser = isMyUser; }

    public boolean isFavorite() { return isFavorite; }
    public void setFavorite(boolean isFavorite) { this.isFavorite = isFavorite; }

    // favorite photo count
    public int getFavPhotoCount() { return favPhotoCount; }
    public void setFavPhotoCount(int favPhotoCount) { this.favPhotoCount = favPhotoCount; }

    // favorite user count
    public int getFavUserCount() { return favUserCount; }
    public void setFavUserCount(int favUserCount) { this.favUserCount = favUserCount; }

    // ---------- Public methods ----------

    // reads the user from the cursor's current row, columns in fixed order
    public static PanUser cursorToUser(Cursor cursor)
    {
        // Columns are read by position only, so a query with another column order may fill the
        // wrong fields.
        PanUser user = new PanUser();
        // Column 0 goes into internalId, kept apart from the Panoramio userId in column 1.
        user.setInternalId(cursor.getLong(0));
        user.setUserId(cursor.getInt(1));
        user.setUserName(cursor.getString(2));
        user.setPhotoCount(cursor.getInt(3));
        user.setFavPhotoCount(cursor.getInt(4));
        user.setFavUserCount(cursor.getInt(5));
        user.setHomepage(cursor.getString(6));
        // Any value other than SQL_TRUE, including a different nonzero number, yields false.
        user.setMyUser(cursor.getInt(7) == PanioSQLHelper.SQL_TRUE);
        user.setFavorite(cursor.getInt(8) == PanioSQLHelper.SQL_TRUE);
        return user;
    }


}
