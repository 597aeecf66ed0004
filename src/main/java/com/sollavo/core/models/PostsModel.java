/*
 * Parses the "posts" array of one feed into PostModel objects, keeping the array's order. It is
 * Parcelable through CREATOR and the base class. Its identifier is the full text of the base
 * class's _json, so the identifier changes with any key or value, not only with the posts.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The posts of one feed (Type) of one source. Two deliveries with the same JSON are equal.
 */
public class PostsModel extends Model {
    private static final String POSTS = "posts";

    public enum Type {
        NEWSFEED, PLAYLIST, VIDEOS, PODCASTS
    }

    private ArrayList<PostModel> posts;

    public static final Parcelable.Creator<PostsModel> CREATOR = new Parcelable.Creator<PostsModel>() {
        @Override
        public PostsModel createFromParcel(Parcel source) {
            return new PostsModel(source);
        }

        @Override
        public PostsModel[] newArray(int size) {
            return new PostsModel[size];
        }
    };

    public PostsModel(JSONObject json) throws JSONException {
        super(json);
    }

    private PostsModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject postsJSONObject) throws JSONException {
        super.setJSONObject(postsJSONObject);
        JSONArray items = postsJSONObject.optJSONArray(POSTS);
        posts = new ArrayList<PostModel>();
        // A missing "posts" key leaves the list empty rather than null. An element that is not an
        // object makes getJSONObject throw, so one bad post fails the whole feed.
        for (int i = 0; items != null && i < items.length(); i++) {
            posts.add(new PostModel(items.getJSONObject(i)));
        }
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }

    public void setPosts(ArrayList<PostModel> posts) {
        this.posts = posts;
    }

    public void clearPosts() {
        // Swaps in a new empty list. A list that a caller got earlier from getPosts keeps its
        // items.
        posts = new ArrayList<PostModel>();
    }
}
