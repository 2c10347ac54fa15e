package com.obsano.data;

import com.obsano.util.Constants;

import java.io.Serializable;

/**
 * Helper class to get the urls for all types of Panoramio photos.
 */
public class PanPhotoUrls implements Serializable {

    private static final long serialVersionUID = 2616890758212115175L;

    /**
     * Base URLs are read once from PanUrlsEnum when this class is initialized.
     */
    private static final String STATIC_URL = PanUrlsEnum.STATIC_PANORAMIO_PHOTOS.toString();
    private static final String M2_URL = PanUrlsEnum.M2_PANORAMIO_PHOTOS.toString();
    private static final String AVATAR_URL = PanUrlsEnum.USERS_AVATAR.toString();

    private int photoId;

    public PanPhotoUrls(int photoId) {
        this.photoId = photoId;
    }

    /**
     * Gets a URL for a certain photo type.
     *
     * @param photoType the photo type
     * @return The URL for the particular photo and type: the type's base URL, the photo id and the file type,
     * or for an avatar its URL template filled with the id.
     */
    public String getUrl(PanPhotoTypeEnum photoType) {
        return photoType.getUrl().contains("%s") ? String.format(photoType.getUrl(), photoId) :
                photoType.getUrl() + photoId + "." + photoType.getFileType();
    }

    /**
     * Enum for each photo type used in Panoramio information.
     */
    public static enum PanPhotoTypeEnum  implements Serializable {

        /**
         * The constructor takes height before width, so the LAND entries have the smaller height.
         * For example, LARGE_LAND is 768 high and 1024 wide. VERY_LARGE_LAND and VERY_LARGE_PORT
         * share the path "1920x1280/", so only the height and width fields tell them apart.
         */
        AVATAR_SMALL("AVATAR_SMALL", Constants.AVATAR_SIZE_SMALL, Constants.AVATAR_SIZE_SMALL, PanPhotoUrls.AVATAR_URL, "jpg", false),
        AVATAR_LARGE("AVATAR_LARGE", Constants.AVATAR_SIZE_LARGE, Constants.AVATAR_SIZE_LARGE, PanPhotoUrls.AVATAR_URL, "jpg", false),
        VERY_LARGE_LAND("VERY_LARGE_LAND", 1280, 1920, PanPhotoUrls.STATIC_URL + "1920x1280/", "jpg", false),
        VERY_LARGE_PORT("VERY_LARGE_PORT", 1920, 1280, PanPhotoUrls.STATIC_URL + "1920x1280/", "jpg", false),
        LARGE_LAND("LARGE_LAND", 768, 1024, PanPhotoUrls.STATIC_URL + "large/", "jpg", false),
        LARGE_PORT("LARGE_PORT", 1024, 768, PanPhotoUrls.STATIC_URL + "large/", "jpg", false),
        MEDIUM_LAND("MEDIUM_LAND", 375, 500, PanPhotoUrls.M2_URL + "medium/", "jpg", false),
        MEDIUM_PORT("MEDIUM_PORT", 500, 375, PanPhotoUrls.M2_URL + "medium/", "jpg", false),
        THUMBNAIL_LAND("THUMBNAIL_LAND", 75, 100, PanPhotoUrls.M2_URL + "thumbnail/", "jpg", false),
        /**
         * Only SQUARE and MINI_SQUARE are marked as cropped, and both have equal height and width.
         */
        SQUARE("SQUARE", 60, 60, PanPhotoUrls.M2_URL + "square/", "jpg", true),
        SMALL_LAND("SMALL_LAND", 180, 240, PanPhotoUrls.M2_URL + "small/", "jpg", false),
        SMALL_PORT("SMALL_PORT", 240, 180, PanPhotoUrls.M2_URL + "small/", "jpg", false),
        MINI_SQUARE("MINI_SQUARE", 32, 32, PanPhotoUrls.STATIC_URL + "mini_square/", "jpg", true),
        ;

        /**
         * These fields are set only by the constructor.
         */
        private String type = null;
        private int height = 0;
        private int width = 0;
        private String url = null;
        private String fileType = null;
        private boolean cropped = false;

        PanPhotoTypeEnum(String type, int height, int width, String url, String fileType, boolean cropped) {
            this.type = type;
            this.height = height;
            this.width = width;
            this.url = url;
            this.fileType = fileType;
            this.cropped = cropped;
        }

        public int getHeight() { return height; }
        public int getWidth() { return width; }
        public String getUrl() { return url; }
        public String getFileType() { return fileType; }
        public boolean isCropped() { return cropped; }
        public String getType() { return type; }

        /**
         * Each type string equals its constant's name, so toString gives the same text as name().
         */
        @Override
        public String toString() { return type; }
    }

}
