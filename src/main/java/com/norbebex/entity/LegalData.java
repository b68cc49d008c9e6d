/*
 * Records one party's legal consent as an Objectify entity keyed by a parent key string. It holds
 * whether terms and distribution were accepted, when the terms were accepted, and references to a
 * scanned privacy document and a signature document. Both references are @Load fields, so
 * Objectify fetches the referenced Document entities together with this one, and the get*Document
 * methods return those loaded entities. getJSON, which toString also uses, exposes the flags, the
 * acceptance time in epoch milliseconds, the privacy document's key and the signature's serving
 * URL.
 */
package com.norbebex.entity;

import com.googlecode.objectify.Key;
import com.googlecode.objectify.Ref;
import com.googlecode.objectify.annotation.Entity;
import com.googlecode.objectify.annotation.Id;
import com.googlecode.objectify.annotation.Index;
import com.googlecode.objectify.annotation.Load;
import com.norbebex.interfaces.Keyable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objeto de datos legales
 */
@Entity()
public class LegalData implements Keyable<LegalData> {

    /**
     * The parent key string is the entity's name id, so each parent has at most one LegalData.
     */
    @Id
    private String parentKey;

    @Index
    private boolean acceptTerms;

    @Index
    private boolean acceptDistribution = true;

    @Index
    private Date acceptance;

    @Load
    private Ref<Document> scanPrivacity;

    @Load
    private Ref<Document> signature;

    public LegalData() {
    }

    public LegalData(String parent) {
        this();
        this.parentKey = parent;
    }

    /**
     * The reference is built from the document's key, so the document needs its id set.
     */
    public void setSignatureDocument(Document sign) {
        signature = Ref.create(sign);
    }

    public Document getSignatureDocument() {
        return signature.get();
    }

    public void setScanPrivacityDocument(Document scan) {
        scanPrivacity = Ref.create(scan);
    }

    public Document getScanPrivacityDocument() {
        return scanPrivacity.get();
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public boolean isAcceptTerms() {
        return acceptTerms;
    }

    /**
     * Accepting stamps the acceptance time with the current time; passing false leaves any earlier
     * time in place.
     */
    public void setAcceptTerms(boolean acceptTerms) {
        this.acceptTerms = acceptTerms;
        if (acceptTerms) {
            this.acceptance = new Date();
        }
    }

    public boolean isAcceptDistribution() {
        return acceptDistribution;
    }

    public void setAcceptDistribution(boolean acceptDistribution) {
        this.acceptDistribution = acceptDistribution;
    }

    public Date getAcceptance() {
        return acceptance;
    }

    public void setAcceptance(Date acceptance) {
        this.acceptance = acceptance;
    }

    public Ref<Document> getScanPrivacity() {
        return scanPrivacity;
    }

    public void setScanPrivacity(Ref<Document> scanPrivacity) {
        this.scanPrivacity = scanPrivacity;
    }

    public Ref<Document> getSignature() {
        return signature;
    }

    public void setSignature(Ref<Document> signature) {
        this.signature = signature;
    }

    @Override
    public Key<LegalData> getKey() {
        return Key.create(LegalData.class, parentKey);
    }

    @Override
    public String toString() {
        return getJSON().toString();
    }

    /**
     * A JSONException is swallowed, and whatever was put before it is returned.
     */
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", parentKey);
            json.put("acceptTerms", acceptTerms);
            json.put("acceptDistribution", acceptDistribution);
            if (acceptance != null) {
                json.put("acceptance", acceptance.getTime());
            }
            if (scanPrivacity != null) {
                json.put("scanPrivacity", scanPrivacity.getKey());
            }
            if (signature != null) {
                // Reads through the loaded signature Document, whose getServingUrl may compute and
                // cache a URL.
                json.put("signature", signature.get().getServingUrl());
            }
        } catch (JSONException ex) {
        }
        return json;
    }
}
