/*
 * A saved search phrase, read from one JSON object with Gson's streaming reader. The constructor
 * reads at once, so the reader must stand at the start of an object. Unknown fields are skipped,
 * and equals and hashCode cover every field.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.util.ObjectUtils;

import java.io.IOException;

public class TmgsPhrase {

    protected boolean active;
    protected String phrase;
    protected String cleanPhrase;
    protected String appId;
    protected String ssoId;
    protected String id;
    protected long idHash;
    protected long created;

    public TmgsPhrase(JsonReader reader) throws IOException{
        readFrom(reader);
    }

    public String getCleanPhrase() {
        return cleanPhrase;
    }

    public String getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Fields may come in any order. Each value is consumed exactly once: a present value by its
     * branch, a JSON null by nextNull at the end of the loop. A known field that is null gets its
     * default: null, active true, created 0.
     */
    public void readFrom(final JsonReader jreader) throws IOException {
        jreader.beginObject();

        while (jreader.hasNext()) {
            final String name = jreader.nextName();
            // Peeked once, before any branch, so that a null value is left for the nextNull below.
            final boolean isNull = jreader.peek() == JsonToken.NULL;
            if (name.equals("id")) {
                final String val = jreader.peek() == JsonToken.NULL ? null : jreader.nextString();
                id = val;
                // idHash is 0 when the id is missing.
                idHash = val == null ? 0 : val.hashCode();
            } else if (name.equals("appId")) {
                appId = isNull ? null : jreader.nextString();
            } else if (name.equals("ssoId")) {
                ssoId = isNull ? null : jreader.nextString();
            } else if (name.equals("phrase")) {
                phrase = isNull ? null : jreader.nextString();
            } else if (name.equals("cleanPhrase")) {
                cleanPhrase = isNull ? null : jreader.nextString();
            } else if (name.equals("active")) {
                active = isNull ? true : jreader.nextBoolean();
            } else if (name.equals("created")) {
                created = isNull ? 0 : jreader.nextLong();
            } else if (!isNull) {
                // null values are consumed below
                jreader.skipValue();
            }
            if(isNull)
                jreader.nextNull();
        }
        jreader.endObject();
    }


    @Override
    public boolean equals(Object o) {

        if(this == o) return true;
        if(o == null || TmgsPhrase.class != o.getClass()) return false;

        TmgsPhrase that = (TmgsPhrase) o;

        if(active != that.active) return false;
        // idHash is only compared before id; id still decides, since different ids can share a
        // hash.
        if(idHash != that.idHash) return false;
        if(created != that.created) return false;
        if(!ObjectUtils.equal(phrase, that.phrase)) return false;
        if(!ObjectUtils.equal(cleanPhrase, that.cleanPhrase)) return false;
        if(!ObjectUtils.equal(appId, that.appId)) return false;
        if(!ObjectUtils.equal(ssoId, that.ssoId)) return false;

        return ObjectUtils.equal(id, that.id);

    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal phrases get equal hashes.
        return ObjectUtils.hash(active, phrase, cleanPhrase, appId, ssoId, id , idHash, created);
    }
}
