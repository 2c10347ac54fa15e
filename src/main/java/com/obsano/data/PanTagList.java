package com.obsano.data;

import com.obsano.util.Constants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Capsules all available tag data for a place.
 */
public class PanTagList implements Serializable {

    // ---------- Constants ----------

    private static final long serialVersionUID = -8987168453803581546L;

    public static final String TAG = PanTagList.class.getSimpleName();

    // ---------- Members ----------

    // the panoramio tags, key is the tag's display name, value is the tag, e.g. popular
    private Map<String, String> tagMap = new LinkedHashMap<String, String>();

    // index of the best tag
    private int idxTagBest = 0;

    // the user id the tag list belongs to
    private int mUserId = 0;

    // flag to indicate if an exception occurred while loading the tags
    private boolean isExceptionDuringLoad = false;

    // ---------- Constructor ----------

    public PanTagList() {
    }

    /**
     * The passed tagMap is used as it is, not copied, so the defaults are also written into the
     * caller's map. defaultTags must not be null. It maps tag to display name, which is the
     * reverse of tagMap.
     */
    public PanTagList(Map<String, String> tagMap, HashMap<String, String> defaultTags) {
        this.tagMap = tagMap;

        // add the defaults at the end
        if(defaultTags.containsKey(Constants.TAG_ALL)) {
            // Defaults are added in the order all, popular, best, nearby. They land after the
            // existing entries only if tagMap keeps insertion order. If a display name is already
            // a key, its value is replaced and its position is kept.
            this.tagMap.put( defaultTags.get(Constants.TAG_ALL), Constants.TAG_ALL);
        }
        if(defaultTags.containsKey(Constants.TAG_POPULAR)) {
            this.tagMap.put( defaultTags.get(Constants.TAG_POPULAR), Constants.TAG_POPULAR);
        }
        if(defaultTags.containsKey(Constants.TAG_BEST)) {
            this.tagMap.put( defaultTags.get(Constants.TAG_BEST), Constants.TAG_BEST);
        }
        if(defaultTags.containsKey(Constants.TAG_NEARBY)) {
            this.tagMap.put( defaultTags.get(Constants.TAG_NEARBY), Constants.TAG_NEARBY);
        }
    }

    // ---------- Properties ----------

    public int getIdxTagBest() {
        return idxTagBest;
    }
    public void setIdxTagBest(int idxTagBest) {
        this.idxTagBest = idxTagBest;
    }

    public Map<String, String>  getTagMap() {
        return tagMap;
    }
    public void setTagMap(Map<String, String> tagMap) {
        this.tagMap = tagMap;
    }

    // ---------- Public methods ----------

    public String[] getTagsAsArray() {
        // Holds the display names (keys) in map iteration order. An empty map gives an empty
        // array.
        String[] tagsArray = new String[tagMap.size()];
        int idx = 0;
        for(String key : tagMap.keySet()) {
            tagsArray[idx] = key;
            idx++;
        }
        return tagsArray;
    }

    public boolean isExceptionDuringLoad() {
        return isExceptionDuringLoad;
    }
    public void setExceptionDuringLoad(boolean isExceptionDuringLoad) {
        this.isExceptionDuringLoad = isExceptionDuringLoad;
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }
    public int getUserId() {
        return mUserId;
    }

}
