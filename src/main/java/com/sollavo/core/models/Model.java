package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every model parsed from the server's JSON. The raw JSON is kept in _json; subclasses
 * parse it in their setJSONObject override. A parcel carries the JSON text, which is parsed again
 * on the way back. Two models of one class are equal when their identifiers are equal and not
 * empty.
 */
public abstract class Model implements Parcelable {
    protected JSONObject _json;

    public Model() {
    }

    public Model(JSONObject json) throws JSONException {
        // This runs the subclass's setJSONObject override before the subclass's field initializers
        // and constructor body. Subclass fields must therefore have no initializers.
        setJSONObject(json);
    }

    protected Model(Parcel in) {
        String json = in.readString();
        // A null string, as written for a model with no JSON, leaves _json null and nothing
        // parsed.
        if (json != null) {
            try {
                setJSONObject(new JSONObject(json));
            } catch (JSONException e) {
                // Text that is not JSON fails here instead of giving an unparsed model.
                throw new IllegalStateException(e);
            }
        }
    }

    public void setJSONObject(JSONObject json) throws JSONException {
        _json = json;
    }

    /**
     * The JSON the model was parsed from (null for a model made otherwise).
     */
    public JSONObject getJSONObject() {
        return _json;
    }

    protected abstract String generateIdentifier();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_json != null ? _json.toString() : null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The classes must match exactly, so a subclass instance never equals a base instance.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        String identifier = generateIdentifier();
        return !TextUtils.isEmpty(identifier) && identifier.equals(((Model) o).generateIdentifier());
    }

    @Override
    public int hashCode() {
        String identifier = generateIdentifier();
        // An empty identifier makes equals hold only for the same object, so identity hashing
        // keeps hashCode consistent with it.
        return TextUtils.isEmpty(identifier) ? System.identityHashCode(this) : identifier.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + generateIdentifier() + "]";
    }
}
